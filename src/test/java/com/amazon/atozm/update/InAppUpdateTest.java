/*
 * Tests the in-app update path against the Play Core fake update manager, which the shadowed
 * factory hands out and setUp picks up. The module is checked for reporting availability and
 * version code. The success listeners are fed the fake's current update info directly and judged
 * by whether the immediate flow opens and which metrics land in the cache file.
 */
package com.amazon.atozm.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.IntentSender;
import android.os.Looper;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.MainActivity;
import com.amazon.atozm.TestPromise;
import com.facebook.react.bridge.WritableNativeMap;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.testing.FakeAppUpdateManager;
import com.google.android.play.core.install.model.AppUpdateType;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

import playstore.ShadowAppUpdateManagerFactory;

@RunWith(RobolectricTestRunner.class)
public class InAppUpdateTest {
    private MainActivity activity;
    private FakeAppUpdateManager store;

    @Before
    public void setUp() throws Exception {
        AppModules.startMetricsManager();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Reads the fake kept by the shadowed factory, so the test can set what the store offers.
        store = ShadowAppUpdateManagerFactory.fakeAppUpdateManager;
    }

    private AppUpdateInfo info() {
        // Reads the current update info from the fake's task.
        return store.getAppUpdateInfo().getResult();
    }

    @Test
    public void theModuleReportsWhatTheStoreOffers() {
        AppUpdateModule module = AppModules.module("AppUpdateModule");
        TestPromise none = new TestPromise();
        // The answer comes through a task listener, so the main looper is idled before reading the
        // promise. With nothing offered, availability is 1 (not available); after offering version
        // 7 it is 2 (available), with that version code.
        module.getUpdateAvailability(none);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ((WritableNativeMap) none.value).toHashMap().get("updateAvailability"));

        store.setUpdateAvailable(7);
        TestPromise offered = new TestPromise();
        module.getUpdateAvailability(offered);
        shadowOf(Looper.getMainLooper()).idle();
        Map<String, Object> result = ((WritableNativeMap) offered.value).toHashMap();
        assertEquals(2, result.get("updateAvailability"));
        assertEquals(7, result.get("availableVersionCode"));
    }

    @Test
    public void anImmediateUpdateStartsOnlyWhenAvailableUrgentAndAllowed() throws Exception {
        InAppUpdateOnSuccessListener listener = new InAppUpdateOnSuccessListener(activity, store);
        // An immediate update at priority 3 does not start the flow.
        store.setUpdateAvailable(7, AppUpdateType.IMMEDIATE);
        store.setUpdatePriority(3);
        listener.onSuccess(info());
        assertFalse(store.isImmediateFlowVisible());

        // Priority 5 with only a flexible update allowed does not start it either.
        store.setUpdateAvailable(7, AppUpdateType.FLEXIBLE);
        store.setUpdatePriority(5);
        listener.onSuccess(info());
        assertFalse(store.isImmediateFlowVisible());

        // Immediate allowed and priority 5 together start the immediate flow and record
        // IN_APP_UPDATE_SUCCESS.
        store.setUpdateAvailable(7, AppUpdateType.IMMEDIATE);
        listener.onSuccess(info());
        assertTrue(store.isImmediateFlowVisible());
        assertTrue(AppModules.metricsFile("metrics-cache.jsonl").contains("\"IN_APP_UPDATE_SUCCESS\""));

        // The resume listener requests nothing while no update is in progress. Once the user
        // accepts and the download starts, availability becomes 3 (developer-triggered update in
        // progress), and the resume request is recorded.
        new ResumeInAppUpdateOnSuccessListener(activity, store).onSuccess(info());
        assertFalse(AppModules.metricsFile("metrics-cache.jsonl").contains("IN_APP_UPDATE_RESUME_REQUEST"));
        store.userAcceptsUpdate();
        store.downloadStarts();
        assertEquals(3, info().updateAvailability());
        new ResumeInAppUpdateOnSuccessListener(activity, store).onSuccess(info());
        assertTrue(AppModules.metricsFile("metrics-cache.jsonl").contains("\"IN_APP_UPDATE_RESUME_REQUEST\""));
    }

    /**
     * Lets a checked exception leave a method that declares none: E is given as RuntimeException,
     * and the generic cast is erased, so the original exception is thrown unchanged.
     */
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> boolean sneakyThrow(Throwable throwable) throws E {
        throw (E) throwable;
    }

    @Test
    public void aFlowThatCannotStartRecordsAnError() throws Exception {
        // A fake whose flow start throws SendIntentException, so the listener's failure branch
        // runs. With immediate allowed and priority 4 the listener is expected to reach that call,
        // and an ERROR-level IN_APP_UPDATE_ERROR record must follow.
        FakeAppUpdateManager failing = new FakeAppUpdateManager(activity) {
            @Override
            public boolean startUpdateFlowForResult(AppUpdateInfo info, int type, Activity activity, int requestCode) {
                return InAppUpdateTest.<RuntimeException>sneakyThrow(new IntentSender.SendIntentException("no store"));
            }
        };
        failing.setUpdateAvailable(7, AppUpdateType.IMMEDIATE);
        failing.setUpdatePriority(4);
        new InAppUpdateOnSuccessListener(activity, failing).onSuccess(failing.getAppUpdateInfo().getResult());
        String cache = AppModules.metricsFile("metrics-cache.jsonl");
        assertTrue(cache, cache.contains("{\"event_type\":\"IN_APP_UPDATE_ERROR\"") && cache.contains("\"level\":\"ERROR\""));
    }
}
