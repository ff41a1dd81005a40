/*
 * Runs the Calculation plug-in's five actions through a fresh activity per test. It checks
 * hand-worked outputs, the markers for unused or out-of-range cases, and the error for an empty
 * argument. Every reply is expected as OK with a JSON object whose values are read back as strings
 * or numbers.
 */
package com.valrobex.plugin.bapp;

import static org.junit.Assert.assertEquals;

import com.calmeNia.BApp.Bridge;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Expected values are worked out by hand from the model in src/main/jni/MyLibrary.c. */
@RunWith(RobolectricTestRunner.class)
public class CalculationTest {

    /**
     * These are the six outputs that depend on operation_mode_B and running_time_B; the range
     * tests expect them to change together.
     */
    private static final String[] B_FIELDS = {"mean_lifetime_extemsion_B", "mean_lifetime_B",
            "max_lifetime_extemsion_B", "max_lifetime_B", "min_lifetime_extemsion_B", "min_lifetime_B"};

    private final Bridge bridge = new Bridge();

    private PluginResult call(String action, String message) throws Exception {
        // The input object travels as a JSON string inside a one-element array, not as a nested
        // object.
        return bridge.call("Calculation", action, new JSONArray().put(message).toString()).next();
    }

    private JSONObject result(String action, JSONObject message) throws Exception {
        PluginResult result = call(action, message.toString());
        assertEquals(PluginResult.Status.OK.ordinal(), result.getStatus());
        return new JSONObject(result.getMessage());
    }

    /** Mean 20 C, max 30 C, min 10 C; a 1000 m3 cartridge at 300 bar and 300 l/min, mode 1 for 8 h. */
    private static JSONObject cartridge() throws Exception {
        return new JSONObject().put("mean_temperature", 20).put("max_temperature", 30).put("min_temperature", 10)
                .put("p_filter", 1000).put("average_pressure", 300).put("final_pressure", 300)
                .put("pressure_max", 330).put("flow_rate", 300).put("flow_min", 200).put("flow_max", 700)
                .put("operation_mode_B", "1").put("running_time_B", "8");
    }

    /**
     * filling_pressure 300 and remaining 50 are the 300 and 50 in the formulas below. Ambient 20
     * plus the rise of 10 gives the 303.15 K in fk2.
     */
    private static JSONObject vessels() throws Exception {
        return new JSONObject().put("filling_pressure", 300).put("no_pressure_vessels", 2)
                .put("volume_pressure_vessels", 50).put("remaining_pressure_vessels", 50)
                .put("ambient_temperature", 20).put("increasing_temperature", 10);
    }

    @Test
    public void filterCartridgeLifetimeWithExtension() throws Exception {
        JSONObject out = result("filterCartridgeLiefetime", cartridge());
        // bei(35) = 1: 1000 * 1.5 / 18 = 83.3 h; Fabs_TD4(20) = 1.87, tak(20) = 24: 1 + 0.87 * 8 / 32
        assertEquals("83", out.getString("mean_lifetime"));
        assertEquals("1.2", out.getString("mean_lifetime_extemsion_B"));
        // 101 is 83.33 × 1.2175, not 83 × 1.2 (99.6), so the lifetime is multiplied before either
        // figure is rounded.
        assertEquals("101", out.getString("mean_lifetime_B"));
        assertEquals("50", out.getString("max_lifetime"));
        assertEquals("1.3", out.getString("max_lifetime_extemsion_B"));
        assertEquals("64", out.getString("max_lifetime_B"));
        assertEquals("143", out.getString("min_lifetime"));
        assertEquals("1.1", out.getString("min_lifetime_extemsion_B"));
        assertEquals("164", out.getString("min_lifetime_B"));
    }

    @Test
    public void filterCartridgeLifetimeRanges() throws Exception {
        // Mode 5 keeps mean_lifetime at 83 but sets every extension output to -.
        JSONObject mode5 = result("filterCartridgeLiefetime", cartridge().put("operation_mode_B", "5"));
        assertEquals("83", mode5.getString("mean_lifetime"));
        for (String field : B_FIELDS) {
            assertEquals(field, "-", mode5.getString(field));
        }

        // no flow rate at all: below the 200..700 band, and no division by zero reaches JSON
        JSONObject noFlow = result("filterCartridgeLiefetime", cartridge().put("flow_rate", null));
        // Nine keys are the three plain lifetimes plus the six above, so no extra key appears.
        assertEquals(9, noFlow.length());
        for (String field : B_FIELDS) {
            assertEquals(field, "out of range", noFlow.getString(field));
        }
        assertEquals("out of range", noFlow.getString("mean_lifetime"));

        // 46 C pushes the max outputs out of range, while mean_lifetime_B stays 101 as in the
        // first test.
        JSONObject hot = result("filterCartridgeLiefetime", cartridge().put("max_temperature", 46));
        assertEquals("out of range", hot.getString("max_lifetime"));
        assertEquals("out of range", hot.getString("max_lifetime_B"));
        assertEquals("out of range", hot.getString("max_lifetime_extemsion_B"));
        assertEquals("101", hot.getString("mean_lifetime_B"));
    }

    @Test
    public void fillingtimeFlowrate() throws Exception {
        JSONObject out = result("fillingtimeFlowrate", vessels().put("compressor_flow_rate", 300));
        // fk1 = 293.15 / (293.15 * Z(50)), fk2 = 293.15 / (303.15 * Z(300))
        assertEquals(1.00591, out.getDouble("fk1"), 1e-5);
        assertEquals(0.87040, out.getDouble("fk2"), 1e-5);
        // 2 * 50 * (300 * fk2 - 50 * fk1) / (300 * 250)
        assertEquals(0.281099, out.getDouble("tf"), 1e-6);
        // filling_time is tf × 250 here: 0.281099 × 250 = 70.27.
        assertEquals(70.2747, out.getDouble("filling_time"), 1e-4);
    }

    @Test
    public void fillingtimeSpeed() throws Exception {
        JSONObject out = result("fillingtimeSpeed", vessels().put("compressor_flow_rate", 10));
        assertEquals(25, out.getDouble("tf"), 1e-9);
        // 25 * 2 * (300 * fk2 - 50 * fk1) / 250
        assertEquals(42.1648, out.getDouble("filling_time"), 1e-4);
    }

    @Test
    public void condensate() throws Exception {
        JSONObject out = result("condensate", new JSONObject().put("air_quantity", 100)
                .put("ambient_temperature", 20).put("relative_humidity", 60));
        assertEquals(23.326, out.getDouble("pressure"), 1e-3);
        assertEquals(17.243, out.getDouble("absolute_saturation"), 1e-3);
        // 60 % of 17.243 gives 10.346, and approx is that times air_quantity 100 divided by 1000.
        assertEquals(10.3457, out.getDouble("absolute_humidity"), 1e-4);
        assertEquals(1.03457, out.getDouble("approx"), 1e-5);
    }

    @Test
    public void svfrFadByFlag() throws Exception {
        // The same object is reused: each put replaces flag, and the last put removes it.
        JSONObject in = new JSONObject().put("standard_volume_flow_rate", 100).put("ambient_temperature", 20)
                .put("ambient_air_pressure", 1).put("relative_humidity", 60);
        // 100 * 1.01325 / (1 - 0.6 * 0.023326) * 293.15 / 273.15
        assertEquals(110.2875, result("svfrFad", in.put("flag", "0")).getDouble("flow_rate_FAD"), 1e-4);
        // 100 / (1 - 0.6 * 0.023326)
        assertEquals(101.4194, result("svfrFad", in.put("flag", "1")).getDouble("flow_rate_FAD"), 1e-4);
        JSONObject none = result("svfrFad", in.put("flag", null));
        // Without a flag no flow is computed, yet vapour_pressure still is: it equals the 23.326
        // of the condensate test divided by 1000.
        assertEquals(0.0, none.getDouble("flow_rate_FAD"), 0);
        assertEquals(0.023326, none.getDouble("vapour_pressure"), 1e-6);
    }

    @Test
    public void emptyMessageIsAnError() throws Exception {
        for (String action : new String[] {"filterCartridgeLiefetime", "fillingtimeFlowrate", "fillingtimeSpeed",
                "condensate", "svfrFad"}) {
            // The empty string still goes inside the array, so the plug-in gets one argument that
            // is empty.
            PluginResult result = call(action, "");
            assertEquals(action, PluginResult.Status.ERROR.ordinal(), result.getStatus());
            // getMessage JSON-quotes a string reply, hence the escaped quotes.
            assertEquals("\"Expected one non-empty String argument.\"", result.getMessage());
        }
    }
}
