/*
 * Feeds synthetic accelerometer samples to the device state module and counts the DeviceShakeEvent
 * entries it emits through the test React context. The shake helper alternates strong left and
 * right pushes at a chosen spacing on a shared clock, so consecutive calls continue one motion.
 * The tests cover the default number of samples needed, the cases that must emit nothing, and a
 * weblab override that changes the number.
 */
package com.amazon.atozm.utils;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.weblab.ESSMFeature;
import com.amazon.atozm.weblab.WeblabWrapper;
import com.amazon.weblab.WeblabDebugOverrideHelper;
import com.facebook.react.bridge.ReactApplicationContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

@RunWith(RobolectricTestRunner.class)
public class DeviceStateModuleTest {
    private ReactApplicationContext reactContext;
    private ShadowSensorManager sensors;
    private Sensor accelerometer;

    @Before
    public void setUp() {
        WeblabWrapper.instance = null; // the weblab client is process-wide: make one on this test's application
        reactContext = AppModules.context();
        sensors = shadowOf((SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        sensors.addSensor(accelerometer);
        // Clears emitted events so the counts include only this test's events.
        reactContext.emittedEvents.clear();
    }

    /**
     * Sample time in nanoseconds, and the push that flips sign on every sample; both carry over
     * between shake calls within one test.
     */
    private long clock = 1_000_000_000L;
    private float push = 30f;

    /** Samples pushing hard left and right in turn, the given time apart; the shake events so far. */
    private long shake(int samples, long apartNs) {
        // Each sample's x value has the opposite sign to the one before, with gravity on z. The
        // returned count covers every shake event since setUp, not just those from this call.
        for (int i = 0; i < samples; i++) {
            clock += apartNs;
            push = -push;
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                    .setTimestamp(clock).setValues(new float[] {push, 0f, 9.80665f}).build());
        }
        return reactContext.emittedEvents.stream().filter(e -> "DeviceShakeEvent".equals(e[0])).count();
    }

    @Test
    public void threeShakesEmitADeviceShakeEventToListeners() throws Exception {
        AppModules.startMetricsManager();
        DeviceStateModule module = AppModules.module("DeviceStateModule");
        module.addListener("DeviceShakeEvent");
        // Five samples 100 ms apart emit nothing and the sixth emits one event, which is also
        // recorded as a SHAKE_EVENT_EMITTED metric.
        assertEquals(0, shake(5, 100_000_000L));
        assertEquals(1, shake(1, 100_000_000L));
        assertEquals(true, AppModules.metricsFile("metrics-cache.jsonl").contains("\"SHAKE_EVENT_EMITTED\""));
    }

    @Test
    public void slowTooFrequentOrUnheardSamplesEmitNothing() {
        DeviceStateModule module = AppModules.module("DeviceStateModule");
        // Listening with no JS listener emits nothing; after one is added, five more samples still
        // emit nothing.
        module.startListening();
        assertEquals(0, shake(6, 100_000_000L));
        module.addListener("DeviceShakeEvent");
        assertEquals(0, shake(5, 100_000_000L));
        clock += 1_500_000_000L; // a quiet sample after the shaking window ends the shake
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(accelerometer)
                .setTimestamp(clock).setValues(new float[] {0f, 0f, 9.80665f}).build());
        // After the quiet sample, one more push does not complete the shake begun earlier.
        assertEquals(0, shake(1, 100_000_000L));
        // Twelve samples only 10 ms apart are too close together to count.
        assertEquals(0, shake(12, 10_000_000L));
        // With the one listener removed, even six well-spaced samples emit nothing.
        module.removeListeners(1);
        assertEquals(0, shake(6, 100_000_000L));
    }

    @Test
    public void theShakeWeblabSetsHowManyShakesAreNeeded() {
        // Overrides the shake weblab treatment to 2 and clears the cached wrapper so the new
        // module reads it; two samples then give one event.
        WeblabDebugOverrideHelper.INSTANCE.setOverride(RuntimeEnvironment.getApplication(),
                ESSMFeature.ATOZ_MOBILE_FETCH_ANDROID_SHAKE_CONFIG_1188239.name(), 2);
        WeblabWrapper.instance = null;
        DeviceStateModule module = new DeviceStateModule(reactContext);
        module.addListener("DeviceShakeEvent");
        assertEquals(0, shake(1, 100_000_000L));
        assertEquals(1, shake(1, 100_000_000L));
    }
}
