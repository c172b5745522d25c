/*
 * Checks several small bridge modules on a Robolectric application: locale, work profile and demo
 * mode, managed configuration restrictions, anonymous device and session ids, and the installed
 * app version. The call helper runs one method with a fresh TestPromise and requires it to settle,
 * so each test can read the value or the rejection code and message. Where a module depends on the
 * system, the test configures the shadowed package or restrictions manager. Otherwise it wraps the
 * application in a ContextWrapper that hides a service or reports another package.
 */
package com.amazon.atozm.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.RestrictionsManager;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.os.Bundle;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsModulesTest {
    private static TestPromise call(java.util.function.Consumer<TestPromise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        assertTrue(promise.settled);
        return promise;
    }

    @Test
    public void localeModuleAnswersFromTheDefaultLocale() {
        // Sets the process default locale, so the module answers language fr and country FR.
        Locale.setDefault(Locale.FRANCE);
        LocaleModule module = new LocaleModule(AppModules.context());
        assertEquals("fr", call(module::getLanguage).value);
        assertEquals("FR", call(module::getCountry).value);
    }

    @Test
    public void applicationStateModuleChecksTheWorkProfile() {
        ApplicationStateModule module = AppModules.module("ApplicationStateModule");
        // Until a resolver exists for the work profile detection intent, hasWorkProfile rejects,
        // while the demo mode and inside-profile checks answer false.
        assertEquals("WORK_PROFILE_CHECK_ERROR", call(module::hasWorkProfile).code);
        assertEquals(false, call(module::isDemoModeEnabled).value);
        assertEquals(false, call(module::isInsideWorkProfile).value);

        // Registers a resolver that looks like the system's intent forwarder to a managed profile,
        // after which hasWorkProfile resolves true.
        ResolveInfo forwarder = new ResolveInfo();
        forwarder.activityInfo = new ActivityInfo();
        forwarder.activityInfo.packageName = "android";
        forwarder.activityInfo.name = "com.android.internal.app.ForwardIntentToManagedProfile";
        forwarder.activityInfo.targetActivity = "com.android.internal.app.IntentForwarderActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent("com.google.android.apps.work.clouddpc.ACTION_DETECT_WORK_PROFILE"), forwarder);
        assertEquals(true, call(module::hasWorkProfile).value);
    }

    @Test
    public void managedConfigurationsModuleReadsARestriction() {
        ManagedConfigurationsModule module = AppModules.module("ManagedConfigurationsModule");
        // With no restrictions set, the lookup rejects with ERR_APP_RESTRICTIONS.
        assertEquals("ERR_APP_RESTRICTIONS",
                call(p -> module.getManagedConfigurationPropertyValue("someKey", p)).code);

        Bundle restrictions = new Bundle();
        restrictions.putString("someKey", "someValue");
        restrictions.putInt("number", 3);
        RestrictionsManager manager = (RestrictionsManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.RESTRICTIONS_SERVICE);
        shadowOf(manager).setApplicationRestrictions(restrictions);
        assertEquals("someValue", call(p -> module.getManagedConfigurationPropertyValue("someKey", p)).value);
        // number is stored as an int and is reported as not found, so a non-string value does not
        // come back.
        TestPromise missing = call(p -> module.getManagedConfigurationPropertyValue("number", p));
        assertEquals("ERR_PROPERTY_NOT_FOUND", missing.code);
        assertEquals("Property number was not found in managed configurations", missing.message);
    }

    @Test
    public void managedConfigurationsModuleRejectsWithoutRestrictionsManager() {
        // A context whose restrictions service is null makes the module reject with
        // ERR_RESTRICTIONS_MANAGER.
        ReactApplicationContext context = new ReactApplicationContext(new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public Object getSystemService(String name) {
                return Context.RESTRICTIONS_SERVICE.equals(name) ? null : super.getSystemService(name);
            }
        });
        ManagedConfigurationsModule module = new ManagedConfigurationsModule(context);
        assertEquals("ERR_RESTRICTIONS_MANAGER",
                call(p -> module.getManagedConfigurationPropertyValue("someKey", p)).code);
    }

    @Test
    public void deviceInfoProviderKeepsOneAnonymousIdAndDerivesTheSessionId() {
        DeviceInformationProvider module = AppModules.module("DeviceInfoProvider");
        // The anonymous id is 29 characters, and a repeat call returns the same one. The session
        // id is three, seven and seven digits joined by hyphens, and the synchronous overload
        // returns the same value. With no ANDROID_ID, getAndroidId falls back to the anonymous id.
        String id = (String) call(module::getAnonymousDeviceId).value;
        assertEquals(29, id.length());
        assertEquals(id, call(module::getAnonymousDeviceId).value);
        String sessionId = (String) call(module::getWeblabSessionId).value;
        assertTrue(sessionId, sessionId.matches("\\d{3}-\\d{7}-\\d{7}"));
        assertEquals(sessionId, module.getWeblabSessionId());
        assertEquals(id, DeviceInformationProvider.getAndroidId()); // no ANDROID_ID on this device
    }

    @Test
    public void appVersionReadsTheInstalledPackage() {
        // The test package reads as version 1.0.0, code 1; for a package name the package manager
        // does not know, fromInstalledPackage returns null.
        AppVersion version = AppVersion.fromInstalledPackage(RuntimeEnvironment.getApplication());
        assertEquals("1.0.0", version.versionName);
        assertEquals(1, version.versionCode);
        Context unknown = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public String getPackageName() {
                return "com.example.missing";
            }
        };
        assertEquals(null, AppVersion.fromInstalledPackage(unknown));
    }
}
