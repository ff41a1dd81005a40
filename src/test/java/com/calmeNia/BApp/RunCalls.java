/*
 * Replays a call script against a freshly started app and prints each result or exception. It
 * keeps one latch per call still unanswered, so slow calls are waited on again after later lines.
 */
package com.calmeNia.BApp;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

/**
 * The example: does the host's part, since no JavaScript runs here. It starts the app and makes
 * each call of the file named by -Dcalls, one a line: {@code <Feature> <action> <JSON array of args>}.
 * Run as {@code mvn -q test -Dtest=RunCalls -Dcalls=FILE}. After each line it waits, 5 s at most,
 * until that call and every earlier call that had no result yet have had one.
 */
@RunWith(RobolectricTestRunner.class)
public class RunCalls {

    @Test
    public void run() throws Exception {
        Bridge bridge = new Bridge();
        System.out.println("started " + ReflectionHelpers.getField(bridge.activity, "launchUrl"));
        List<CountDownLatch> unanswered = new ArrayList<>();
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            // The limit of 3 keeps spaces inside the JSON arguments; a line of one word makes
            // words[1] throw outside the try and ends the run.
            String[] words = line.split("\\s+", 3);
            String call = words[0] + "." + words[1];
            CountDownLatch answered = new CountDownLatch(1);
            CallbackContext callback = new CallbackContext(call, bridge.appView()) {
                @Override
                public void sendPluginResult(PluginResult result) {
                    // getStatus is a PluginResult.Status ordinal, and values() maps it back to a
                    // name, e.g. 1 to OK.
                    System.out.println(call + " -> " + PluginResult.Status.values()[result.getStatus()]
                            + " " + result.getMessage());
                    answered.countDown();
                }
            };
            try {
                bridge.plugin(words[0]).execute(words[1], words.length > 2 ? words[2] : "[]", callback);
            } catch (Throwable e) {
                System.out.println(call + " -> " + e.getClass().getName() + " " + e.getMessage());
                continue;
            }
            unanswered.add(answered);
            // There is one deadline per line, so all these waits together take 5 s at most.
            long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5);
            for (CountDownLatch earlier : unanswered) {
                earlier.await(deadline - System.nanoTime(), TimeUnit.NANOSECONDS);
            }
            unanswered.removeIf(earlier -> earlier.getCount() == 0);
        }
        // Gives results that arrive after the last wait 2 s to print before the test ends.
        Thread.sleep(2000);
    }
}
