/*
 * Detects shakes from the accelerometer and emits DeviceShakeEvent to JavaScript. Subscriptions
 * are counted through addListener and removeListeners, and the sensor is registered only while
 * that count is above zero. Each sample is rate-limited, and a strong reading that flips sign on
 * an axis counts once. Reaching twice requiredShakesCount resets state and emits the event, while
 * a gap longer than the window clears progress. A weblab treatment read once in the constructor
 * sets the required count.
 */
package com.amazon.atozm.utils;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.util.Log;

import com.amazon.atozm.MainApplication;
import com.amazon.atozm.metrics.ESSMMetric;
import com.amazon.atozm.metrics.Metrics;
import com.amazon.atozm.weblab.ESSMFeature;
import com.amazon.atozm.weblab.WeblabWrapper;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class DeviceStateModule extends ReactContextBaseJavaModule
        implements SensorEventListener {
    private static final String TAG = "DeviceStateModule";
    public static final String EVENT_NAME = "DeviceShakeEvent";

    /**
     * Sensor samples arriving closer together than this are ignored.
     */
    private static final long MIN_TIME_BETWEEN_SAMPLES_NS = 50000000L;

    /**
     * Recorded shakes are discarded once this much time has passed since the last one.
     */
    private static final float SHAKING_WINDOW_NS = 1E09F;

    /**
     * Minimum acceleration on any axis needed to count as a shake
     */
    private static final float REQUIRED_FORCE = 20.593964F;

    private final ReactApplicationContext reactContext;
    private final SensorManager sensorManager;

    private int listenerCount = 0;
    private long mLastTimestamp;
    private long mLastShakeTimestamp;
    private int mNumShakes;
    private float mAccelerationX;
    private float mAccelerationY;
    private float mAccelerationZ;
    private int requiredShakesCount = 3;
    private WeblabWrapper weblab;
    private final Metrics metrics;

    public DeviceStateModule(ReactApplicationContext reactContext) {
        super(reactContext);
        this.reactContext = reactContext;
        this.sensorManager = (SensorManager) reactContext.getSystemService(Context.SENSOR_SERVICE);
        this.weblab = WeblabWrapper.getInstance(MainApplication.instance);
        this.metrics = Metrics.getInstance();
        initializeShakeConfig();
    }

    private boolean atLeastRequiredForce(float acceleration) {
        return Math.abs(acceleration) > REQUIRED_FORCE;
    }

    private void initializeShakeConfig() {
        String treatment = weblab.getTreatment(
                ESSMFeature.ATOZ_MOBILE_FETCH_ANDROID_SHAKE_CONFIG_1188239
        );

        // T1 needs 2 shakes and T2 needs 1; a null or any other treatment keeps the default of 3.
        // The value is read only once, so a changed treatment applies only to a newly built
        // module.
        if (treatment != null) {
            if (treatment.equals("T1")) {
                requiredShakesCount = 2;
            } else if (treatment.equals("T2")) {
                requiredShakesCount = 1;
            }
        }
        Log.d(TAG, "Initialized shake detector with requiredShakesCount: " + requiredShakesCount);
    }

    private void maybeDispatchShake(long timestamp) {
        // Each direction reversal counts once, so the default of 3 needs 6 counted reversals.
        // State is reset before emitting, so a shake is used up even when no listener or active
        // React instance receives it.
        if (mNumShakes >= (requiredShakesCount * 2)) {
            reset();
            if (listenerCount != 0 && this.reactContext.hasActiveReactInstance()) {
                this.reactContext
                        .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                        .emit(DeviceStateModule.EVENT_NAME, null);
                this.metrics.emit(ESSMMetric.SHAKE_EVENT_EMITTED);
            }
        }

        // Runs on every sample, so partial progress is dropped once more than 1 s passes after the
        // last counted reversal; for example counts at 0 s and 0.4 s are cleared by a sample at
        // 1.5 s.
        if (timestamp - mLastShakeTimestamp > SHAKING_WINDOW_NS) {
            reset();
        }
    }

    private void recordShake(long timestamp) {
        mLastShakeTimestamp = timestamp;
        ++mNumShakes;
    }

    private void reset() {
        mNumShakes = 0;
        mAccelerationX = 0;
        mAccelerationY = 0;
        mAccelerationZ = 0;
    }

    @ReactMethod
    public void addListener(String eventName) {
        if (listenerCount == 0) {
            startListening();
        }
        listenerCount++;
        Log.d(TAG, String.format("Added listener for %s. Total listeners: %d", eventName, listenerCount));
    }


    @Override
    public String getName() {
        return TAG;
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        long now = event.timestamp;
        // Samples arriving under 50 ms after the last accepted one are dropped without updating
        // mLastTimestamp, so the gap is always measured from the last accepted sample.
        if ((now - mLastTimestamp) < MIN_TIME_BETWEEN_SAMPLES_NS) {
            return;
        }

        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2] - SensorManager.GRAVITY_EARTH;
        mLastTimestamp = now;

        // A reading counts when its magnitude exceeds REQUIRED_FORCE and its sign opposes the last
        // counted reading on that axis; after reset the stored 0 lets the first strong reading
        // count. For example x of 25, 25, then -25 counts twice. Only the first qualifying axis
        // counts per sample.
        if (atLeastRequiredForce(x) && mAccelerationX * x <= 0) {
            recordShake(event.timestamp);
            mAccelerationX = x;
        } else if (atLeastRequiredForce(y) && mAccelerationY * y <= 0) {
            recordShake(event.timestamp);
            mAccelerationY = y;
        } else if (atLeastRequiredForce(z) && mAccelerationZ * z <= 0) {
            recordShake(event.timestamp);
            mAccelerationZ = z;
        }

        maybeDispatchShake(event.timestamp);
    }

    @ReactMethod
    public void removeListeners(Integer count) {
        // A null count removes one subscription, and the result is clamped at zero so extra
        // removals cannot make it negative.
        int listenersToRemove = (count == null) ? 1 : count;
        listenerCount = Math.max(0, listenerCount - listenersToRemove);
        Log.d(TAG, String.format("Removed %d listener(s). Remaining: %d", listenersToRemove, listenerCount));
        if (listenerCount == 0) {
            stopListening();
        }
    }

    @ReactMethod
    public void startListening() {
        Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);

        // Without an accelerometer nothing is registered and no shake is ever emitted.
        if (sensor != null) {
            // -1 lies below any real sensor timestamp, so the first sample after registering is
            // measured against a value older than any real reading.
            mLastTimestamp = -1;
            sensorManager.registerListener(
                    this,
                    sensor,
                    SensorManager.SENSOR_DELAY_UI);
            // Shake state is cleared on each start so counts from an earlier session cannot carry
            // over.
            mLastShakeTimestamp = 0;
            reset();
        }
    }

    @ReactMethod
    public void stopListening() {
        sensorManager.unregisterListener(this);
    }
}
