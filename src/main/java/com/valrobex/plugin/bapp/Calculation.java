/*
 * Exposes a Cordova plugin whose execute method routes five action names to handlers that each
 * parse one JSON string argument, fill missing fields with defaults, feed the values through
 * native formula_* routines and return a JSONObject through the callback. The filter-cartridge
 * path does the most work. It calls auxilliary, which parses the same message again and evaluates
 * per-temperature coefficients for the mean, max and min cases. It then computes three lifetimes
 * and optional B-mode extensions, writing "out of range" when inputs fall outside fixed or
 * caller-given bounds. The filling-time, condensate and flow-rate paths are straight chains where
 * each native result feeds the next call, and every native method runs against the library loaded
 * in the static initializer.
 */
package com.valrobex.plugin.bapp;

import java.math.BigDecimal;
import java.math.RoundingMode;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no fields, so nothing is shared between calls. Each handler reports through
 * callbackContext once: error for a null or empty message, otherwise success with a JSONObject. A
 * JSONException from malformed input is thrown out of execute instead of being reported through
 * the callback.
 */
public class Calculation extends CordovaPlugin {


  /**
   * Single-temperature native coefficient routines; auxilliary calls each of these eight three
   * times, for the mean, max and min temperatures, and rounds every result to two decimals.
   */
  public native double formula_bei(double mean_temperature);

  public native double formula_fco(double mean_temperature);

  public native double formula_td4soll(double mean_temperature);

  public native double formula_fabstd4(double mean_temperature);

  public native double formula_fabs15(double mean_temperature);

  public native double formula_fabs30(double mean_temperature);

  public native double formula_fakges(double mean_temperature);

  public native double formula_tak(double mean_temperature);

  /**
   * Returns the raw lifetime for one bei value; filterCartridgeLiefetime calls it three times with
   * the same pressures and flow rate, only bei changing, and does the rounding itself.
   */
  public native double formula_lifetime(double pfe, double paverage, double bei, double flowrate);


  @Override
  public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
    // Action names are matched exactly and case-sensitively. Returning true means handled even
    // when the handler then reports an error through the callback.
    if (action.equals("filterCartridgeLiefetime")) {
      // args.getString throws JSONException when the array has no element at index 0, so a call
      // without arguments never reaches the handler.
      String message = args.getString(0);
      this.filterCartridgeLiefetime(message, callbackContext);
      return true;
    } else if (action.equals("fillingtimeFlowrate")){
	String message = args.getString(0);
	this.fillingtimeFlowrate(message, callbackContext);
	return true;
    } else if (action.equals("fillingtimeSpeed")){
	String message = args.getString(0);
	this.fillingtimeSpeed(message, callbackContext);
	return true;
    } else if (action.equals("condensate")){
	String message = args.getString(0);
	this.condensate(message, callbackContext);
	return true;
    } else if (action.equals("svfrFad")){
	String message = args.getString(0);
	this.svfrFad(message, callbackContext);
	return true;
    }
    // Unmatched actions return false so the Cordova bridge treats the action as unhandled; no
    // callback is invoked on this path.
    return false;
  }


  /**
   * Computes mean, max and min cartridge lifetimes and, unless operation_mode_B is "5", the B-mode
   * extension factors and extended lifetimes. The order of checks matters: mode "5" returns before
   * the flow and pressure checks, so those checks can only mark results out of range for other
   * modes.
   */
  private void filterCartridgeLiefetime(String message, CallbackContext callbackContext) throws JSONException {
    // Whitespace-only text passes this check and then fails in the JSONObject constructor with
    // JSONException.
    if (message == null || message .length() <= 0) {
      callbackContext.error("Expected one non-empty String argument.");
      return;
    }

    JSONObject jsonObject = new JSONObject(message);
    // Absent keys keep these defaults: 0 for numbers and empty text for the mode and running time.
    // A missing temperature therefore falls below 5 and reports out of range, and flow_min and
    // flow_max both left at 0 reject every flow rate that passed the 200 to 700 check.
    double mean_temperature = 0d;
    double max_temperature = 0d;
    double min_temperature = 0d;
    double p_filter = 0d;
    double average_pressure = 0d;
    double final_pressure = 0d;
    double flow_rate = 0d;
    String operation_mode_B= "";
    String running_time_B = "";
    double flow_min= 0d;
    double flow_max= 0d;
    double pressure_max= 0d;

    if(jsonObject.has("mean_temperature") ){
      mean_temperature = jsonObject.getDouble("mean_temperature");
    }
    if(jsonObject.has("max_temperature")){
      max_temperature = jsonObject.getDouble("max_temperature");
    }
    if(jsonObject.has("min_temperature")){
      min_temperature = jsonObject.getDouble("min_temperature");
    }
    if(jsonObject.has("p_filter")){
      p_filter = jsonObject.getDouble("p_filter");
    }
    if(jsonObject.has("average_pressure")){
      average_pressure = jsonObject.getDouble("average_pressure");
    }
    if(jsonObject.has("final_pressure")){
      final_pressure = jsonObject.getDouble("final_pressure");
    }
    if(jsonObject.has("flow_rate")){
      flow_rate = jsonObject.getDouble("flow_rate");
    }
    if(jsonObject.has("operation_mode_B")){
      operation_mode_B = jsonObject.getString("operation_mode_B");
    }
    if(jsonObject.has("running_time_B")){
      running_time_B = jsonObject.getString("running_time_B");
    }
    if(jsonObject.has("flow_min")){
      flow_min = jsonObject.getDouble("flow_min");
    }
    if(jsonObject.has("flow_max")){
      flow_max = jsonObject.getDouble("flow_max");
    }
    if(jsonObject.has("pressure_max")){
      pressure_max = jsonObject.getDouble("pressure_max");
    }

    // Reparses the same message to get the rounded coefficient table; the bei keys read below are
    // present whenever auxilliary returns, because it puts all 24 keys unconditionally.
    JSONObject  jsonObject_auxilliary =  auxilliary(message);

    double mean_bei  = jsonObject_auxilliary.getDouble("mean_bei");
    double max_bei = jsonObject_auxilliary.getDouble("max_bei");
    double min_bei = jsonObject_auxilliary.getDouble("min_bei");

    // Only the bei argument differs between the three calls, so the lifetimes differ only through
    // their temperature.
    double lifetime_mean = formula_lifetime(p_filter,average_pressure, mean_bei,flow_rate);
    double lifetime_max = formula_lifetime(p_filter, average_pressure, max_bei,flow_rate);
    double lifetime_min = formula_lifetime(p_filter,average_pressure, min_bei,flow_rate);

    // new BigDecimal(double) takes the exact binary value of each lifetime. The rounded copies
    // become the base lifetimes, while the unrounded Origin copies are kept for multiplying by the
    // extension factor, so the extended lifetime is not built on an already rounded base.
    BigDecimal double_MeanChangeInterval = new BigDecimal(lifetime_mean);
    BigDecimal double_MaxChangeInterval = new BigDecimal(lifetime_max);
    BigDecimal double_MinChangeInterval = new BigDecimal(lifetime_min);

    BigDecimal double_MeanChangeIntervalOrigin = new BigDecimal(lifetime_mean);
    BigDecimal double_MaxChangeIntervalOrigin = new BigDecimal(lifetime_max);
    BigDecimal double_MinChangeIntervalOrigin = new BigDecimal(lifetime_min);

    // Half-up rounding to whole numbers: 1234.5 becomes 1235 and 1234.25 becomes 1234.
    double_MeanChangeInterval = double_MeanChangeInterval.setScale(0, BigDecimal.ROUND_HALF_UP);
    double_MaxChangeInterval = double_MaxChangeInterval.setScale(0, BigDecimal.ROUND_HALF_UP);
    double_MinChangeInterval = double_MinChangeInterval.setScale(0, BigDecimal.ROUND_HALF_UP);

    JSONObject jsonObject_returnData = new JSONObject();
    // Bounds are inclusive: 5 and 45 pass, and only strictly smaller or larger temperatures are
    // reported out of range.
    if((mean_temperature<5)||(mean_temperature>45)) {
      jsonObject_returnData.put("mean_lifetime","out of range");
    } else {
      jsonObject_returnData.put("mean_lifetime",double_MeanChangeInterval.toString());
    }
    if((max_temperature<5)||(max_temperature>45)) {
      jsonObject_returnData.put("max_lifetime","out of range");
    } else {
      jsonObject_returnData.put("max_lifetime",double_MaxChangeInterval.toString());
    }
    if((min_temperature<5)||(min_temperature>45)){
      jsonObject_returnData.put("min_lifetime","out of range");
    } else {
      jsonObject_returnData.put("min_lifetime",double_MinChangeInterval.toString());
    }
    // Mode "5" returns at once with "-" in all six B fields and the base lifetimes set above,
    // skipping every flow and pressure check below.
    if ("5".equals(operation_mode_B)) {
      jsonObject_returnData.put("mean_lifetime_extemsion_B","-");
      jsonObject_returnData.put("mean_lifetime_B", "-");
      jsonObject_returnData.put("max_lifetime_extemsion_B","-");
      jsonObject_returnData.put("max_lifetime_B", "-");
      jsonObject_returnData.put("min_lifetime_extemsion_B","-");
      jsonObject_returnData.put("min_lifetime_B", "-");
      callbackContext.success(jsonObject_returnData);
      return;
    }
    // A flow rate outside 200 to 700 overwrites all nine fields, including the base lifetimes
    // already written, and returns.
    if ((flow_rate<200)||(flow_rate>700)){
      jsonObject_returnData.put("mean_lifetime", "out of range");
      jsonObject_returnData.put("mean_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("mean_lifetime_B", "out of range");

      jsonObject_returnData.put("max_lifetime", "out of range");
      jsonObject_returnData.put("max_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("max_lifetime_B", "out of range");

      jsonObject_returnData.put("min_lifetime", "out of range");
      jsonObject_returnData.put("min_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("min_lifetime_B", "out of range");
      callbackContext.success(jsonObject_returnData);
      return;
    }

    // Only a strictly greater final pressure fails, so equal values pass; with pressure_max absent
    // it is 0, and any positive final_pressure is rejected.
    if (final_pressure > pressure_max) {
      jsonObject_returnData.put("mean_lifetime", "out of range");
      jsonObject_returnData.put("mean_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("mean_lifetime_B", "out of range");

      jsonObject_returnData.put("max_lifetime", "out of range");
      jsonObject_returnData.put("max_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("max_lifetime_B", "out of range");

      jsonObject_returnData.put("min_lifetime", "out of range");
      jsonObject_returnData.put("min_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("min_lifetime_B", "out of range");
      callbackContext.success(jsonObject_returnData);
      return;
    }

    // Caller-given limits, inclusive at both ends; because the fixed 200 to 700 check ran first, a
    // flow rate must satisfy both ranges to continue.
    if (flow_rate < flow_min  || flow_rate >  flow_max) {
      jsonObject_returnData.put("mean_lifetime", "out of range");
      jsonObject_returnData.put("mean_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("mean_lifetime_B", "out of range");

      jsonObject_returnData.put("max_lifetime", "out of range");
      jsonObject_returnData.put("max_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("max_lifetime_B", "out of range");

      jsonObject_returnData.put("min_lifetime", "out of range");
      jsonObject_returnData.put("min_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("min_lifetime_B", "out of range");
      callbackContext.success(jsonObject_returnData);
      return;
    }

    // running time defaults to 10 when not given
    double t_i = 10;
    // A non-empty running_time_B must be numeric text; Double.valueOf trims surrounding whitespace
    // but throws NumberFormatException for anything else, and execute does not catch it.
    if (!"".equals(running_time_B)) {
      t_i = Double.valueOf(running_time_B);
    }


    // Repeats the 5 to 45 rule so the B fields match the base lifetime; an out-of-range
    // temperature skips the native extension call entirely.
    if((mean_temperature<5)||(mean_temperature>45)) {
      jsonObject_returnData.put("mean_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("mean_lifetime_B", "out of range");
      jsonObject_returnData.put("mean_lifetime","out of range");
    } else {
      // Passes the mode text and the six mean-temperature coefficients as rounded by auxilliary;
      // getDouble converts each stored BigDecimal back to a double.
      double mean_lifetime_extension1 = formula_lifetime_extension(operation_mode_B,
              jsonObject_auxilliary.getDouble("mean_f_co"),
              jsonObject_auxilliary.getDouble("mean_Fabs_TD4"),
              jsonObject_auxilliary.getDouble("mean_Fabs_15"),
              jsonObject_auxilliary.getDouble("mean_Fabs_30"),
              jsonObject_auxilliary.getDouble("mean_Fak_ges"),
              jsonObject_auxilliary.getDouble("mean_tak"),
              t_i);
      String mean_lifetime_extension = "-";
      // A factor of exactly 1.0 is shown as "-" in both B fields; Double.equals compares bit
      // patterns, so 1.0000001 counts as a real factor. Any other value, including 0 or a
      // negative, becomes decimal text via String.valueOf and is used as a multiplier.
      if(Double.valueOf("1").equals(mean_lifetime_extension1)){
        mean_lifetime_extension = "-";
      } else {
        mean_lifetime_extension = String.valueOf(mean_lifetime_extension1);
      }

      if(mean_lifetime_extension != "-" && mean_lifetime_extension != ""){
        // Example: factor 1.25 and unrounded lifetime 1000.5 give 1250.625, stored as 1251. The
        // displayed factor is rounded to one decimal, 1.3, only after the multiplication, so the
        // extended lifetime uses the full factor.
        BigDecimal Factor_mean = new BigDecimal(mean_lifetime_extension);
        BigDecimal MeanChangeInterval1 = Factor_mean.multiply(double_MeanChangeIntervalOrigin);
        Factor_mean = Factor_mean.setScale(1, BigDecimal.ROUND_HALF_UP);
        MeanChangeInterval1 = MeanChangeInterval1.setScale(0, BigDecimal.ROUND_HALF_UP);
        jsonObject_returnData.put("mean_lifetime_extemsion_B",Factor_mean.toString());
        jsonObject_returnData.put("mean_lifetime_B", MeanChangeInterval1.toString());

      }else {
        // Reached when the factor was exactly 1, so both B fields hold "-".
        jsonObject_returnData.put("mean_lifetime_extemsion_B",mean_lifetime_extension);
        jsonObject_returnData.put("mean_lifetime_B", mean_lifetime_extension);
      }
    }

    // Same rule and steps as the mean block, using the max_ coefficients and the unrounded max
    // lifetime.
    if((max_temperature<5)||(max_temperature>45)) {
      jsonObject_returnData.put("max_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("max_lifetime_B", "out of range");
      jsonObject_returnData.put("max_lifetime","out of range");

    } else {
      double max_lifetime_extension1 = formula_lifetime_extension(operation_mode_B,
              jsonObject_auxilliary.getDouble("max_f_co"),
              jsonObject_auxilliary.getDouble("max_Fabs_TD4"),
              jsonObject_auxilliary.getDouble("max_Fabs_15"),
              jsonObject_auxilliary.getDouble("max_Fabs_30"),
              jsonObject_auxilliary.getDouble("max_Fak_ges"),
              jsonObject_auxilliary.getDouble("max_tak"),
              t_i);
      String max_lifetime_extension = "0";
      // As in the mean case, exactly 1.0 maps to "-"; the string's starting value is replaced on
      // both branches before it is read.
      if(Double.valueOf("1").equals(max_lifetime_extension1)){
        max_lifetime_extension = "-";
      } else {
        max_lifetime_extension = String.valueOf(max_lifetime_extension1);
      }
      if(max_lifetime_extension != "-" && max_lifetime_extension != ""){
        BigDecimal Factor_max = new BigDecimal(max_lifetime_extension);
        BigDecimal MaxChangeInterval1 = Factor_max.multiply(double_MaxChangeIntervalOrigin);
        Factor_max = Factor_max.setScale(1, BigDecimal.ROUND_HALF_UP);
        MaxChangeInterval1 = MaxChangeInterval1.setScale(0, BigDecimal.ROUND_HALF_UP);
        jsonObject_returnData.put("max_lifetime_extemsion_B",Factor_max.toString());
        jsonObject_returnData.put("max_lifetime_B", MaxChangeInterval1.toString());

      }else {
        jsonObject_returnData.put("max_lifetime_extemsion_B",max_lifetime_extension);
        jsonObject_returnData.put("max_lifetime_B", max_lifetime_extension);

      }
    }
    // Same as the mean block for the min temperature; once it finishes, all nine result fields
    // have been written on this path.
    if((min_temperature<5)||(min_temperature>45)) {
      jsonObject_returnData.put("min_lifetime_extemsion_B","out of range");
      jsonObject_returnData.put("min_lifetime_B", "out of range");
      jsonObject_returnData.put("min_lifetime","out of range");

    } else {
      double min_lifetime_extension1 = formula_lifetime_extension(operation_mode_B,
              jsonObject_auxilliary.getDouble("min_f_co"),
              jsonObject_auxilliary.getDouble("min_Fabs_TD4"),
              jsonObject_auxilliary.getDouble("min_Fabs_15"),
              jsonObject_auxilliary.getDouble("min_Fabs_30"),
              jsonObject_auxilliary.getDouble("min_Fak_ges"),
              jsonObject_auxilliary.getDouble("min_tak"),
              t_i);
      String min_lifetime_extension = "";
      if(Double.valueOf("1").equals(min_lifetime_extension1)){
        min_lifetime_extension = "-";
      } else {
        min_lifetime_extension = String.valueOf(min_lifetime_extension1);
      }
      if(min_lifetime_extension != "-" && min_lifetime_extension != ""){
        BigDecimal Factor_min = new BigDecimal(min_lifetime_extension);
        BigDecimal MinChangeInterval1 = Factor_min.multiply(double_MinChangeIntervalOrigin);
        Factor_min = Factor_min.setScale(1, BigDecimal.ROUND_HALF_UP);
        MinChangeInterval1 = MinChangeInterval1.setScale(0, BigDecimal.ROUND_HALF_UP);

        jsonObject_returnData.put("min_lifetime_extemsion_B",Factor_min.toString());
        jsonObject_returnData.put("min_lifetime_B", MinChangeInterval1.toString());

      }else {
        jsonObject_returnData.put("min_lifetime_extemsion_B",min_lifetime_extension);
        jsonObject_returnData.put("min_lifetime_B", min_lifetime_extension);

      }
    }
    // Success for the full path; each earlier return already sent its own success.
    callbackContext.success(jsonObject_returnData);
  }

  /**
   * Adds the exact binary values of both doubles and converts back to the nearest double; 20.0
   * plus the default 15.0 gives 35.0.
   */
  private double doubleAdd(double v1,double v2){
    BigDecimal b1 = new BigDecimal(v1);
    BigDecimal b2 = new BigDecimal(v2);
    return b1.add(b2).doubleValue();
  }

  /**
   * Builds the coefficient table for filterCartridgeLiefetime: eight native formulas, each
   * evaluated at the mean, max and min temperature and stored as a two-decimal BigDecimal under
   * keys such as mean_bei or min_tak. Missing temperatures default to 0.
   */
  private JSONObject auxilliary(String message) throws JSONException {
    JSONObject jsonObject = new JSONObject(message);
    double mean_temperature = 0d;
    double max_temperature = 0d;
    double min_temperature = 0d;
    // Defaults to 15 and is added only to the temperatures passed to formula_bei; the other seven
    // formulas get the raw temperatures.
    double separator_temperature = 15d;
    if(jsonObject.has("mean_temperature")){
      mean_temperature = jsonObject.getDouble("mean_temperature");
    }
    if(jsonObject.has("max_temperature")){
      max_temperature = jsonObject.getDouble("max_temperature");
    }
    if(jsonObject.has("min_temperature")){
      min_temperature = jsonObject.getDouble("min_temperature");
    }
    if(jsonObject.has("separator_temperature")){
      separator_temperature = jsonObject.getDouble("separator_temperature");
    }
    // The native methods are instance methods, so a separate Calculation is created to call them.
    Calculation calculation = new Calculation();
    // With mean_temperature 20 and the default offset, formula_bei is evaluated at 35 while
    // formula_fco and the rest use 20.
    double MeanTemperature =  doubleAdd(mean_temperature, separator_temperature);
    double MaxTemperature =  doubleAdd(max_temperature, separator_temperature);
    double MinTemperature =  doubleAdd(min_temperature, separator_temperature);
    BigDecimal Bei1 = new BigDecimal(calculation.formula_bei(MeanTemperature));
    BigDecimal Bei2 = new BigDecimal(calculation.formula_bei(MaxTemperature));
    BigDecimal Bei3 = new BigDecimal(calculation.formula_bei(MinTemperature));

    BigDecimal F_co1 = new BigDecimal(calculation.formula_fco(mean_temperature));
    BigDecimal F_co2 = new BigDecimal(calculation.formula_fco(max_temperature));
    BigDecimal F_co3 = new BigDecimal(calculation.formula_fco(min_temperature));

    BigDecimal tD4Soll1 = new BigDecimal(calculation.formula_td4soll(mean_temperature));
    BigDecimal tD4Soll2 = new BigDecimal(calculation.formula_td4soll(max_temperature));
    BigDecimal tD4Soll3 = new BigDecimal(calculation.formula_td4soll(min_temperature));

    BigDecimal Fabstd41 = new BigDecimal(calculation.formula_fabstd4(mean_temperature));
    BigDecimal Fabstd42 = new BigDecimal(calculation.formula_fabstd4(max_temperature));
    BigDecimal Fabstd43 = new BigDecimal(calculation.formula_fabstd4(min_temperature));

    BigDecimal Fabs151 = new BigDecimal(calculation.formula_fabs15(mean_temperature));
    BigDecimal Fabs152 = new BigDecimal(calculation.formula_fabs15(max_temperature));
    BigDecimal Fabs153 = new BigDecimal(calculation.formula_fabs15(min_temperature));

    BigDecimal Fabs301 = new BigDecimal(calculation.formula_fabs30(mean_temperature));
    BigDecimal Fabs302 = new BigDecimal(calculation.formula_fabs30(max_temperature));
    BigDecimal Fabs303 = new BigDecimal(calculation.formula_fabs30(min_temperature));

    BigDecimal Fakges1 = new BigDecimal(calculation.formula_fakges(mean_temperature));
    BigDecimal Fakges2 = new BigDecimal(calculation.formula_fakges(max_temperature));
    BigDecimal Fakges3 = new BigDecimal(calculation.formula_fakges(min_temperature));

    BigDecimal tak1 = new BigDecimal(calculation.formula_tak(mean_temperature));
    BigDecimal tak2 = new BigDecimal(calculation.formula_tak(max_temperature));
    BigDecimal tak3 = new BigDecimal(calculation.formula_tak(min_temperature));



    // Half-up to two decimals on the exact binary value: 0.125, exact in binary, becomes 0.13.
    // These rounded values, not the raw ones, are what formula_lifetime and
    // formula_lifetime_extension receive.
    Bei1 = Bei1.setScale(2, RoundingMode.HALF_UP);
    Bei2 = Bei2.setScale(2, RoundingMode.HALF_UP);
    Bei3 = Bei3.setScale(2, RoundingMode.HALF_UP);

    F_co1 = F_co1.setScale(2, RoundingMode.HALF_UP);
    F_co2 = F_co2.setScale(2, RoundingMode.HALF_UP);
    F_co3 = F_co3.setScale(2, RoundingMode.HALF_UP);

    tD4Soll1 = tD4Soll1.setScale(2, RoundingMode.HALF_UP);
    tD4Soll2 = tD4Soll2.setScale(2, RoundingMode.HALF_UP);
    tD4Soll3 = tD4Soll3.setScale(2, RoundingMode.HALF_UP);

    Fabstd41 = Fabstd41.setScale(2, RoundingMode.HALF_UP);
    Fabstd42 = Fabstd42.setScale(2, RoundingMode.HALF_UP);
    Fabstd43 = Fabstd43.setScale(2, RoundingMode.HALF_UP);

    Fabs151 = Fabs151.setScale(2, RoundingMode.HALF_UP);
    Fabs152 = Fabs152.setScale(2, RoundingMode.HALF_UP);
    Fabs153 = Fabs153.setScale(2, RoundingMode.HALF_UP);

    Fabs301 = Fabs301.setScale(2, RoundingMode.HALF_UP);
    Fabs302 = Fabs302.setScale(2, RoundingMode.HALF_UP);
    Fabs303 = Fabs303.setScale(2, RoundingMode.HALF_UP);

    Fakges1 = Fakges1.setScale(2, RoundingMode.HALF_UP);
    Fakges2 = Fakges2.setScale(2, RoundingMode.HALF_UP);
    Fakges3 = Fakges3.setScale(2, RoundingMode.HALF_UP);

    tak1 = tak1.setScale(2, RoundingMode.HALF_UP);
    tak2 = tak2.setScale(2, RoundingMode.HALF_UP);
    tak3 = tak3.setScale(2, RoundingMode.HALF_UP);

    JSONObject result = new JSONObject();
    result.put("mean_bei",Bei1);
    result.put("max_bei",Bei2);
    result.put("min_bei",Bei3);

    result.put("mean_f_co",F_co1);
    result.put("max_f_co",F_co2);
    result.put("min_f_co",F_co3);

    result.put("mean_TD4_Soll",tD4Soll1);
    result.put("max_TD4_Soll",tD4Soll2);
    result.put("min_TD4_Soll",tD4Soll3);

    result.put("mean_Fabs_TD4",Fabstd41);
    result.put("max_Fabs_TD4",Fabstd42);
    result.put("min_Fabs_TD4",Fabstd43);

    result.put("mean_Fabs_15",Fabs151);
    result.put("max_Fabs_15",Fabs152);
    result.put("min_Fabs_15",Fabs153);

    result.put("mean_Fabs_30",Fabs301);
    result.put("max_Fabs_30",Fabs302);
    result.put("min_Fabs_30",Fabs303);

    result.put("mean_Fak_ges",Fakges1);
    result.put("max_Fak_ges",Fakges2);
    result.put("min_Fak_ges",Fakges3);

    result.put("mean_tak",tak1);
    result.put("max_tak",tak2);
    result.put("min_tak",tak3);

    return result;
  }

  /**
   * Native routine returning the B-mode extension factor from the mode text, six rounded
   * coefficients and the running time; the caller treats a return of exactly 1.0 as no extension.
   */
  public native double formula_lifetime_extension(String operation_mode, double mean_f_co,double mean_Fabs_TD4,
                                                   double mean_Fabs_15, double mean_Fabs_30, double mean_Fak_ges, double mean_tak,double t_i);

  /**
   * Filling-time variant in which formula_tf1 takes the full vessel and temperature inputs plus
   * fk1 and fk2, and formula_fillingtime1 then needs only the two pressures and tf. Absent inputs
   * are 0 and no range checks are made.
   */
  private void fillingtimeFlowrate(String message, CallbackContext callbackContext) throws JSONException {
    if (message == null || message .length() <= 0) {
      callbackContext.error("Expected one non-empty String argument.");
      return;
    }

    JSONObject jsonObject = new JSONObject(message);
    double compressor_flow_rate = 0d;
    double filling_pressure = 0d;
    double no_pressure_vessels = 0d;
    double volume_pressure_vessels = 0d;
    double remaining_pressure_vessels = 0d;
    double ambient_temperature = 0d;
    double increasing_temperature = 0d;

    if(jsonObject.has("compressor_flow_rate") ){
      compressor_flow_rate = jsonObject.getDouble("compressor_flow_rate");
    }
    if(jsonObject.has("filling_pressure")){
      filling_pressure = jsonObject.getDouble("filling_pressure");
    }
    if(jsonObject.has("no_pressure_vessels")){
      no_pressure_vessels = jsonObject.getDouble("no_pressure_vessels");
    }
    if(jsonObject.has("volume_pressure_vessels")){
      volume_pressure_vessels = jsonObject.getDouble("volume_pressure_vessels");
    }
    if(jsonObject.has("remaining_pressure_vessels")){
      remaining_pressure_vessels = jsonObject.getDouble("remaining_pressure_vessels");
    }
    if(jsonObject.has("ambient_temperature")){
      ambient_temperature = jsonObject.getDouble("ambient_temperature");
    }
    if(jsonObject.has("increasing_temperature")){
      increasing_temperature = jsonObject.getDouble("increasing_temperature");
    }

    JSONObject returnData = new JSONObject();

    // fk1 and fk2 are computed first because formula_tf1 depends on both.
    double fk1 = formula_fk1(ambient_temperature,remaining_pressure_vessels);
    double fk2 = formula_fk2(ambient_temperature,increasing_temperature,filling_pressure);
    double tf = formula_tf1(filling_pressure,no_pressure_vessels,volume_pressure_vessels,ambient_temperature,increasing_temperature,remaining_pressure_vessels,compressor_flow_rate,fk1,fk2);
    double filling_time = formula_fillingtime1(filling_pressure,remaining_pressure_vessels,tf);
    // JSONObject.put with a NaN or infinite double throws JSONException, here and in the other
    // handlers, so a non-finite native result ends the call with an exception instead of a
    // callback.
    returnData.put("fk1",fk1);
    returnData.put("fk2",fk2);
    returnData.put("tf",tf);
    returnData.put("filling_time",filling_time);
    callbackContext.success(returnData);
  }

  /**
   * Mirror of fillingtimeFlowrate with the roles swapped: formula_tf2 uses only the pressures and
   * compressor flow rate, and formula_fillingtime2 takes the full vessel and temperature set
   * together with tf, fk1 and fk2.
   */
  private void fillingtimeSpeed(String message, CallbackContext callbackContext) throws JSONException {
    if (message == null || message .length() <= 0) {
      callbackContext.error("Expected one non-empty String argument.");
      return;
    }

    JSONObject jsonObject = new JSONObject(message);
    double compressor_flow_rate = 0d;
    double filling_pressure = 0d;
    double no_pressure_vessels = 0d;
    double volume_pressure_vessels = 0d;
    double remaining_pressure_vessels = 0d;
    double ambient_temperature = 0d;
    double increasing_temperature = 0d;

    if(jsonObject.has("compressor_flow_rate") ){
      compressor_flow_rate = jsonObject.getDouble("compressor_flow_rate");
    }
    if(jsonObject.has("filling_pressure")){
      filling_pressure = jsonObject.getDouble("filling_pressure");
    }
    if(jsonObject.has("no_pressure_vessels")){
      no_pressure_vessels = jsonObject.getDouble("no_pressure_vessels");
    }
    if(jsonObject.has("volume_pressure_vessels")){
      volume_pressure_vessels = jsonObject.getDouble("volume_pressure_vessels");
    }
    if(jsonObject.has("remaining_pressure_vessels")){
      remaining_pressure_vessels = jsonObject.getDouble("remaining_pressure_vessels");
    }
    if(jsonObject.has("ambient_temperature")){
      ambient_temperature = jsonObject.getDouble("ambient_temperature");
    }
    if(jsonObject.has("increasing_temperature")){
      increasing_temperature = jsonObject.getDouble("increasing_temperature");
    }
    JSONObject returnData = new JSONObject();

    // fk1 and fk2 are not passed to formula_tf2 but must exist before formula_fillingtime2 runs.
    double fk1 = formula_fk1(ambient_temperature,remaining_pressure_vessels);
    double fk2 = formula_fk2(ambient_temperature,increasing_temperature,filling_pressure);
    double tf = formula_tf2(filling_pressure,remaining_pressure_vessels,compressor_flow_rate);
    double filling_time = formula_fillingtime2(filling_pressure,no_pressure_vessels,volume_pressure_vessels,ambient_temperature,increasing_temperature,remaining_pressure_vessels,tf,fk1,fk2);
    returnData.put("fk1",fk1);
    returnData.put("fk2",fk2);
    returnData.put("tf",tf);
    returnData.put("filling_time",filling_time);
    callbackContext.success(returnData);
  }

  /**
   * Runs a four-step chain from ambient temperature and relative humidity to the condensate
   * estimate and returns each intermediate value as well; absent keys default to 0.
   */
  private void condensate(String message, CallbackContext callbackContext) throws JSONException {
    if (message == null || message .length() <= 0) {
      callbackContext.error("Expected one non-empty String argument.");
      return;
    }
    JSONObject jsonObject = new JSONObject(message);
    double air_quantity = 0d;
    double ambient_temperature = 0d;
    double relative_humidity = 0d;

    if(jsonObject.has("air_quantity") ){
      air_quantity = jsonObject.getDouble("air_quantity");
    }
    if(jsonObject.has("ambient_temperature") ){
      ambient_temperature = jsonObject.getDouble("ambient_temperature");
    }
    if(jsonObject.has("relative_humidity")){
      relative_humidity = jsonObject.getDouble("relative_humidity");
    }

    JSONObject returnData = new JSONObject();

    // Each result feeds the next call, so the order is fixed: pressure from temperature,
    // saturation from pressure and temperature, humidity from saturation and relative_humidity,
    // then approx from air_quantity and humidity.
    double pressure = formula_condensate_pressure(ambient_temperature);

    double absolute_saturation = formula_condensate_absolute_saturation(pressure,ambient_temperature);

    double absolute_humidity = formula_condensate_absolute_humidity(absolute_saturation,relative_humidity);

    double approx = formula_condensate_approx(air_quantity,absolute_humidity);

    returnData.put("pressure",pressure);
    returnData.put("absolute_saturation",absolute_saturation);
    returnData.put("absolute_humidity",absolute_humidity);
    returnData.put("approx",approx);
    callbackContext.success(returnData);
  }

  /**
   * Computes vapour pressure from ambient temperature, then a flow rate through one of two native
   * variants chosen by the flag text.
   */
  private void svfrFad(String message, CallbackContext callbackContext) throws JSONException {
    if (message == null || message .length() <= 0) {
      callbackContext.error("Expected one non-empty String argument.");
      return;
    }

    JSONObject jsonObject = new JSONObject(message);
    double standard_volume_flow_rate = 0d;
    double ambient_temperature = 0d;
    double ambient_air_pressure = 0d;
    double relative_humidity = 0d;
    String flag = "";

    if(jsonObject.has("standard_volume_flow_rate") ){
      standard_volume_flow_rate = jsonObject.getDouble("standard_volume_flow_rate");
    }
    if(jsonObject.has("ambient_temperature") ){
      ambient_temperature = jsonObject.getDouble("ambient_temperature");
    }
    if(jsonObject.has("ambient_air_pressure")){
      ambient_air_pressure = jsonObject.getDouble("ambient_air_pressure");
    }
    if(jsonObject.has("relative_humidity")){
      relative_humidity = jsonObject.getDouble("relative_humidity");
    }
    if(jsonObject.has("flag")){
      flag = jsonObject.getString("flag");
    }

    JSONObject returnData = new JSONObject();

    double vapour_pressure = formula_svfr_pressure(ambient_temperature);
    // Stays 0.0 when flag is absent or is any text other than "0" or "1", and that 0.0 is still
    // returned through success.
    double flow_rate_FAD = 0.0;

    // Both variants receive the same five inputs, including the vapour pressure computed above.
    if ("0".equals(flag)) {
      flow_rate_FAD = formula_svfr_flow_rate1(standard_volume_flow_rate, ambient_temperature , ambient_air_pressure ,  relative_humidity ,  vapour_pressure );
    }else  if ("1".equals(flag)) {
      flow_rate_FAD = formula_svfr_flow_rate2(standard_volume_flow_rate, ambient_temperature , ambient_air_pressure ,  relative_humidity ,  vapour_pressure );
    }
    returnData.put("vapour_pressure",vapour_pressure);
    returnData.put("flow_rate_FAD",flow_rate_FAD);
    callbackContext.success(returnData);
  }


  /**
   * Native routines for the filling-time, condensate and flow-rate handlers; each is called once
   * per request and its result is returned unrounded.
   */
  public native double formula_fk1(double ambientTemperature,double remainingPressure);
  public native double formula_fk2(double ambientTemperature,double increasingTemperature,double fillingPressure);
  public native double formula_tf1(double fillingPressure,double no_pressure_vessels,double volume_pressure_vessels,double ambientTemperature,double increasingTemperature,double remainingPressure,double compressorFlowRate,double fk1,double fk2);
  public native double formula_fillingtime1(double fillingPressure,double remainingPressure,double tf);
  public native double formula_tf2(double fillingPressure,double remainingPressure,double compressorFlowRate);
  public native double formula_fillingtime2(double fillingPressure,double no_pressure_vessels,double volume_pressure_vessels,double ambientTemperature,double increasingTemperature,double remainingPressure,double tf,double fk1,double fk2);
  public native double formula_condensate_pressure(double ambientTemperature);
  public native double formula_condensate_absolute_saturation(double pressure,double temperature);
  public native double formula_condensate_absolute_humidity(double absolute_saturation,double relative_humidity);
  public native double formula_condensate_approx(double air_quantity,double absolute_humidity);
  public native double formula_svfr_pressure(double ambient_temperature);
  public native double formula_svfr_flow_rate1(double standard_volume_flow_rate,double ambient_temperature ,double ambient_air_pressure ,double  relative_humidity ,  double vapour_pressure );
  public native double formula_svfr_flow_rate2(double standard_volume_flow_rate,double ambient_temperature ,double ambient_air_pressure ,double  relative_humidity ,  double vapour_pressure );

  // the formula_* methods are implemented in this native library
  static {
    // Runs when the class is initialized, before any native method can be called; if the library
    // is not found the runtime throws UnsatisfiedLinkError. On Android the name maps to
    // libMyLibrary.so.
    System.loadLibrary("MyLibrary");
  }

}
