/*
 * Lets tests reach plug-ins without JavaScript: each Bridge starts its own activity, looks
 * plug-ins up through that activity's plugin manager and passes them raw JSON arguments with a
 * callback that queues every reply.
 */
package com.calmeNia.BApp;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONException;
import org.robolectric.Robolectric;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test helper in the host's place: starts MainActivity under Robolectric and calls its plug-ins
 * as Cordova's bridge does, keeping every result that comes back.
 */
public class Bridge {

    /**
     * setup() takes the activity through create, start and resume, so the launch URL has already
     * been loaded once a Bridge exists.
     */
    public final MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();

    public CordovaWebView appView() {
        // appView is protected in CordovaActivity and this class is not a subclass, so it is read
        // by reflection.
        return ReflectionHelpers.getField(activity, "appView");
    }

    public CordovaPlugin plugin(String feature) {
        return appView().getPluginManager().getPlugin(feature);
    }

    /** Calls the plug-in with the arguments as the JSON text that JavaScript sent. */
    public Results call(String feature, String action, String rawArgs) throws JSONException {
        Results results = new Results(feature + "." + action, appView());
        // The boolean that execute returns is not checked, so an unknown action leaves the queue
        // empty and next() gives null.
        plugin(feature).execute(action, rawArgs, results);
        return results;
    }

    /** A callback that keeps each result it is sent, kept callbacks too. */
    public static class Results extends CallbackContext {
        private final BlockingQueue<PluginResult> results = new LinkedBlockingQueue<>();

        public Results(String callbackId, CordovaWebView webView) {
            super(callbackId, webView);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            // Only queues the result; nothing is forwarded to the web view.
            results.add(result);
        }

        /** The next result, or null when none comes within 5 s. */
        public PluginResult next() throws InterruptedException {
            return results.poll(5, TimeUnit.SECONDS);
        }
    }
}
