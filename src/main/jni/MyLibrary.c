/*
 * MyLibrary: the formulas behind com.valrobex.plugin.bapp.Calculation.
 * Temperatures in degrees C, pressures in bar unless a comment says otherwise.
 * Every function returns a finite number: where a divisor is 0 the result is 0, since Calculation
 * puts the results into BigDecimal and JSON, which refuse infinity and NaN.
 */
#include <jni.h>
#include <math.h>
#include <string.h>

/* num / den, or 0 where den is 0 */
static double ratio(double num, double den)
{
    return den == 0 ? 0 : num / den;
}

/* saturation vapour pressure over water in hPa (Magnus) */
static double ps(double t)
{
    return 6.112 * exp(ratio(17.62 * t, 243.12 + t));
}

/* saturation humidity in g/m3 */
static double rho(double t)
{
    return ratio(216.7 * ps(t), 273.15 + t);
}

/* real-gas factor of air near 20 C at p bar */
static double z(double p)
{
    return 1 - 2.15e-4 * p + 1.95e-6 * p * p;
}

/* correction of a vessel's content at t C and p bar to 20 C and an ideal gas */
static double k(double t, double p)
{
    return ratio(293.15, (273.15 + t) * z(p));
}

/* water load of the air at t relative to 20 C */
static double fco(double t)
{
    return ratio(rho(20), rho(t));
}

/* absorption factor for drying the air at t down to a dew point `drop` C below it */
static double fabs_below(double t, double drop)
{
    return ratio(rho(t), rho(t - drop));
}

/* ---- filter cartridge lifetime ---- */

/* cartridge capacity factor at the final separator's temperature t (1 at 35 C) */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1bei(JNIEnv *env, jobject self, jdouble t)
{
    return ratio(rho(35), rho(t));
}

/* water load of the air at t relative to 20 C */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fco(JNIEnv *env, jobject self, jdouble t)
{
    return fco(t);
}

/* target pressure dew point in C for the ambient temperature t */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1td4soll(JNIEnv *env, jobject self, jdouble t)
{
    return t - 10;
}

/* absorption factor for drying from t down to the target pressure dew point */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fabstd4(JNIEnv *env, jobject self, jdouble t)
{
    return fabs_below(t, 10);
}

/* absorption factor for a dew point 15 C below t */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fabs15(JNIEnv *env, jobject self, jdouble t)
{
    return fabs_below(t, 15);
}

/* absorption factor for a dew point 30 C below t */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fabs30(JNIEnv *env, jobject self, jdouble t)
{
    return fabs_below(t, 30);
}

/* whole correction factor: water load times absorption to the target dew point */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fakges(JNIEnv *env, jobject self, jdouble t)
{
    return fco(t) * fabs_below(t, 10);
}

/* time in hours over which the adsorber takes up a day's water at t */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1tak(JNIEnv *env, jobject self, jdouble t)
{
    return 24 * fco(t);
}

/* lifetime in h: pfe m3 of free air at 200 bar and 35 C, mean pressure in bar, flow rate q in l/min */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1lifetime(JNIEnv *env, jobject self,
        jdouble pfe, jdouble paverage, jdouble bei, jdouble q)
{
    return ratio(pfe * bei * (paverage / 200), q * 0.06);
}

/* lifetime extension factor of operation mode "1" to "4" over a running time t_i in h; 1 for any other mode */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1lifetime_1extension(JNIEnv *env, jobject self,
        jstring operation_mode, jdouble f_co, jdouble fabs_td4, jdouble fabs_15, jdouble fabs_30, jdouble fak_ges,
        jdouble tak, jdouble t_i)
{
    const char *mode = (*env)->GetStringUTFChars(env, operation_mode, NULL);
    double f = 1;
    if (strcmp(mode, "1") == 0) {
        f = fabs_td4;
    } else if (strcmp(mode, "2") == 0) {
        f = fabs_15;
    } else if (strcmp(mode, "3") == 0) {
        f = fabs_30;
    } else if (strcmp(mode, "4") == 0) {
        f = fak_ges;
    }
    (*env)->ReleaseStringUTFChars(env, operation_mode, mode);
    return 1 + (f - 1) * ratio(t_i, t_i + tak);
}

/* ---- filling time ---- */

/* correction factor of the remaining content at the ambient temperature */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fk1(JNIEnv *env, jobject self,
        jdouble ambient_temperature, jdouble remaining_pressure)
{
    return k(ambient_temperature, remaining_pressure);
}

/* correction factor of the filled content, warmed by increasing_temperature */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fk2(JNIEnv *env, jobject self,
        jdouble ambient_temperature, jdouble increasing_temperature, jdouble filling_pressure)
{
    return k(ambient_temperature + increasing_temperature, filling_pressure);
}

/* minutes per bar of filling n vessels of v litres with a compressor of q l/min free air */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1tf1(JNIEnv *env, jobject self,
        jdouble filling_pressure, jdouble n, jdouble v, jdouble ambient_temperature, jdouble increasing_temperature,
        jdouble remaining_pressure, jdouble q, jdouble fk1, jdouble fk2)
{
    return ratio(n * v * (filling_pressure * fk2 - remaining_pressure * fk1),
                 q * (filling_pressure - remaining_pressure));
}

/* filling time in min from tf in min/bar */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fillingtime1(JNIEnv *env, jobject self,
        jdouble filling_pressure, jdouble remaining_pressure, jdouble tf)
{
    return tf * (filling_pressure - remaining_pressure);
}

/* minutes to fill one vessel at the filling speed s in bar/min */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1tf2(JNIEnv *env, jobject self,
        jdouble filling_pressure, jdouble remaining_pressure, jdouble s)
{
    return ratio(filling_pressure - remaining_pressure, s);
}

/* filling time in min of n vessels one after another, corrected for heating and real gas */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1fillingtime2(JNIEnv *env, jobject self,
        jdouble filling_pressure, jdouble n, jdouble v, jdouble ambient_temperature, jdouble increasing_temperature,
        jdouble remaining_pressure, jdouble tf, jdouble fk1, jdouble fk2)
{
    return ratio(tf * n * (filling_pressure * fk2 - remaining_pressure * fk1), filling_pressure - remaining_pressure);
}

/* ---- condensate ---- */

/* saturation vapour pressure in hPa at t */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1condensate_1pressure(JNIEnv *env, jobject self,
        jdouble t)
{
    return ps(t);
}

/* saturation humidity in g/m3 at the vapour pressure p in hPa and t */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1condensate_1absolute_1saturation(JNIEnv *env,
        jobject self, jdouble p, jdouble t)
{
    return ratio(216.7 * p, 273.15 + t);
}

/* absolute humidity in g/m3 at the relative humidity rh in % */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1condensate_1absolute_1humidity(JNIEnv *env,
        jobject self, jdouble absolute_saturation, jdouble rh)
{
    return absolute_saturation * rh / 100;
}

/* condensate in l/h from q m3/h of air: compressed to high pressure, nearly all the water falls out */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1condensate_1approx(JNIEnv *env, jobject self,
        jdouble q, jdouble absolute_humidity)
{
    return q * absolute_humidity / 1000;
}

/* ---- standard volume flow rate to FAD ---- */

/* saturation vapour pressure in bar at t */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1svfr_1pressure(JNIEnv *env, jobject self,
        jdouble t)
{
    return ps(t) / 1000;
}

/* free air delivery from vn by DIN 1343 (0 C, 1.01325 bar, dry) at t, pa bar, rh % and vapour pressure pv bar */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1svfr_1flow_1rate1(JNIEnv *env, jobject self,
        jdouble vn, jdouble t, jdouble pa, jdouble rh, jdouble pv)
{
    return ratio(vn * 1.01325, pa - rh / 100 * pv) * (273.15 + t) / 273.15;
}

/* free air delivery from vn by ISO 1217 (20 C, 1 bar, dry) at t, pa bar, rh % and vapour pressure pv bar */
JNIEXPORT jdouble JNICALL Java_com_valrobex_plugin_bapp_Calculation_formula_1svfr_1flow_1rate2(JNIEnv *env, jobject self,
        jdouble vn, jdouble t, jdouble pa, jdouble rh, jdouble pv)
{
    return ratio(vn * 1.0, pa - rh / 100 * pv) * (273.15 + t) / 293.15;
}
