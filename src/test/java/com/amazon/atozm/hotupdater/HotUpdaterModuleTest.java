/*
 * Checks how HotUpdaterModule's constants derive the base URL, channel and launch flag from the
 * package's manifest metadata. Each check edits the metadata in place and then calls getConstants
 * again. The tests therefore rely on the values being read at that call rather than cached.
 */
package com.amazon.atozm.hotupdater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;

import com.amazon.atozm.AppModules;
import com.facebook.react.bridge.NativeModule;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HotUpdaterModuleTest {
    private static Bundle metaData() {
        return shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.amazon.atozm").applicationInfo.metaData;
    }

    private static Map<String, Object> constants() {
        NativeModule module = AppModules.module("HotUpdaterModule");
        return ((HotUpdaterModule) module).getConstants();
    }

    @Test
    public void constantsShowTheManifestSettings() {
        Map<String, Object> constants = constants();
        // The values the test manifest supplies by default.
        assertEquals("https://localhost:8443", constants.get("baseUrl"));
        assertEquals("rt-1.0.0", constants.get("channel"));
        assertEquals(true, constants.get("hotUpdaterEnabledForLaunch")); // both settings given, no crash loop
    }

    @Test
    public void baseUrlIsNormalisedOrRejected() {
        // Surrounding spaces and trailing slashes are stripped, while the port and path are kept.
        metaData().putString("com.amazon.atozm.HOT_UPDATER_BASE_URL", " https://updates.example:443/path// ");
        assertEquals("https://updates.example:443/path", constants().get("baseUrl"));
        // The rejected inputs are plain http, a URL with user info, a port above 65535, and a host
        // ending in a dot.
        for (String rejected : new String[] {"http://updates.example", "https://user@updates.example",
                "https://updates.example:70000", "https://updates.example./x"}) {
            metaData().putString("com.amazon.atozm.HOT_UPDATER_BASE_URL", rejected);
            assertNull(rejected, constants().get("baseUrl"));
        }
        // A non-string value under the key gives null rather than an error.
        metaData().putInt("com.amazon.atozm.HOT_UPDATER_BASE_URL", 5);
        assertNull(constants().get("baseUrl"));
        // A whitespace-only runtime version yields no channel.
        metaData().putString("expo.modules.updates.EXPO_RUNTIME_VERSION", "   ");
        assertNull(constants().get("channel"));
    }
}
