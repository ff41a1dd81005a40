/*
 * Checks that a new activity has both recorded and opened the launch page, and that each plug-in
 * feature name resolves to its class.
 */
package com.calmeNia.BApp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.example.udp.tcptlsplugin.TcpWithTLS;
import com.valrobex.plugin.bapp.Calculation;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startsOnTheLaunchPageWithBothPlugins() {
        Bridge bridge = new Bridge();
        String page = "file:///android_asset/www/index.html";
        assertEquals(page, ReflectionHelpers.getField(bridge.activity, "launchUrl"));
        assertEquals(page, bridge.appView().getUrl());
        // getPlugin builds a plug-in on first request; an unknown feature gives null, which fails
        // instanceof.
        assertTrue(bridge.plugin("Calculation") instanceof Calculation);
        assertTrue(bridge.plugin("TcpWithTLS") instanceof TcpWithTLS);
    }
}
