/*
 * Bridges a native audio engine to React Native. initialize reads the sample rates and an
 * echo-cancellation flag, gets microphone permission through the current activity if needed, then
 * creates and starts at most one LiveAudioEngine. The engine is published in engineRef only once
 * it is running. All writes to engineRef and to the invalidated flag happen under engineLock, and
 * an engine removed from engineRef is torn down outside the lock by whichever path removed it.
 * Playback, flush and stop work is posted to the engine's handler, so it runs there in call order.
 * Engine callbacks and state changes become JS events, sent only while JS listeners are
 * registered.
 */
package com.amazon.atozm.liveaudio;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.modules.core.PermissionAwareActivity;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;

public class LiveAudioModule extends ReactContextBaseJavaModule {
    private static final String TAG = "LiveAudio";

    // Engine lifecycle (guarded by engineLock)
    private final AtomicReference<LiveAudioEngine> engineRef = new AtomicReference<>();
    private final Object engineLock = new Object();
    /**
     * Set once by invalidate and read only under engineLock. Once it is true, createEngine
     * rejects, so a permission result that arrives after teardown cannot build an engine.
     */
    private boolean invalidated;

    private final AtomicInteger listenerCount = new AtomicInteger(0);

    public LiveAudioModule(ReactApplicationContext reactContext) {
        super(reactContext);
    }

    @NonNull
    @Override
    public String getName() {
        return "LiveAudioModule";
    }

    /**
     * Emits a JS event only when at least one JS listener is attached. {@code listenerCount}
     * is driven by {@link #addListener} / {@link #removeListeners}.
     */
    private void emit(@NonNull String event, @Nullable WritableMap params) {
        if (listenerCount.get() <= 0) return;
        // IllegalStateException: emit after CatalystInstance destroyed.
        try {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(event, params);
        } catch (IllegalStateException e) {
            Log.w(TAG, "emit failed (catalyst destroyed)", e);
        }
    }

    @ReactMethod
    public void addListener(String eventName) {
        // Counts JS listeners so emit() can skip work while none are attached
        listenerCount.incrementAndGet();
    }

    @ReactMethod
    public void removeListeners(int count) {
        // Clamped at zero so extra removals cannot drive the count negative; for example, a count
        // of 2 minus 5 gives 0, not -3.
        listenerCount.updateAndGet(c -> Math.max(c - count, 0));
    }

    private static final int PERMISSION_REQUEST_CODE = 9001;

    /**
     * Initializes the Live Audio engine. If the RECORD_AUDIO permission has not yet been
     * granted, this method requests it via the current Activity (if it implements
     * PermissionAwareActivity) and creates the engine once the permission is granted.
     *
     * @param configMap React object configuration
     * @param promise returns a boolean
     */
    @ReactMethod
    public void initialize(@NonNull ReadableMap configMap, @NonNull Promise promise) {
        // Missing keys fall back to 24000 for both rates, and aecEnabled defaults to true, so only
        // an explicit false turns it off.
        int hostCaptureSampleRate = configMap.hasKey("captureSampleRate") ?
                configMap.getInt("captureSampleRate") : 24000;
        int hostPlaybackSampleRate = configMap.hasKey("playbackSampleRate") ?
                configMap.getInt("playbackSampleRate") : 24000;
        boolean aecEnabledConfig = !configMap.hasKey("aecEnabled")
                || configMap.getBoolean("aecEnabled");
        // Any result other than PERMISSION_GRANTED takes the request path, and the promise then
        // settles later from the permission callback rather than during this call.
        if (ContextCompat.checkSelfPermission(getReactApplicationContext(), Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {

            Activity activity = getCurrentActivity();
            PermissionAwareActivity permissionActivity = activity instanceof PermissionAwareActivity
                    ? (PermissionAwareActivity) activity : null;

            // Rejects at once when the current activity is null or does not implement
            // PermissionAwareActivity, since there is nothing to request through.
            if (permissionActivity == null) {
                promise.reject("PERMISSION_ERROR", "No activity available to request mic permission");
                return;
            }

            permissionActivity.requestPermissions(
                new String[]{Manifest.permission.RECORD_AUDIO},
                PERMISSION_REQUEST_CODE,
                (requestCode, permissions, grantResults) -> {
                    // Results for other request codes return false so other handlers can take
                    // them, and this promise is left for its own result.
                    if (requestCode == PERMISSION_REQUEST_CODE) {
                        // An empty grantResults array counts as a denial.
                        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                            createEngine(hostCaptureSampleRate, hostPlaybackSampleRate, aecEnabledConfig, promise);
                        } else {
                            promise.reject("PERMISSION_DENIED", "Microphone permission denied");
                        }
                        return true; // Event handled
                    }
                    return false; // Pass event to other listeners
                }
            );
        } else { // app granted permission
            createEngine(hostCaptureSampleRate, hostPlaybackSampleRate, aecEnabledConfig, promise);
        }
    }

    private void createEngine(int hostCaptureSampleRate, int hostPlaybackSampleRate, boolean aecEnabledConfig, @NonNull Promise promise) {
        // Create the engine inside the lock so invalidate() can never slip between
        // the check and the store.
        synchronized (engineLock) {
            if (invalidated) {
                promise.reject("INIT_ERROR", "Module already invalidated");
                return;
            }
            // A repeated initialize while an engine exists resolves true without building a second
            // one, and the new config values are ignored.
            if (engineRef.get() != null) {
                promise.resolve(true);
                return;
            }
            try {
                // The application context, not an activity, supplies the AudioManager handed to
                // the engine.
                Context context = getReactApplicationContext().getApplicationContext();
                AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                LiveAudioEngine engine = new LiveAudioEngine(
                        hostCaptureSampleRate, hostPlaybackSampleRate, aecEnabledConfig, audioManager);
                // Wire callbacks before capture starts.
                setupCallbacks(engine);
                // If startCapture throws, the resources it already took are released and the
                // exception goes to the outer catch, which rejects with INIT_ERROR; engineRef is
                // left unset.
                try {
                    engine.startCapture();
                } catch (Exception e) {
                    // Release what was allocated before startCapture threw, then rethrow.
                    engine.releaseResources();
                    throw e;
                }
                // startCapture can return normally yet leave running false. The engine is then
                // torn down here, still inside the lock, and engineRef stays null.
                if (!engine.running) {
                    engine.tearDown();
                    promise.reject("INIT_ERROR", "AudioRecord failed to initialize");
                    return;
                }
                // Only an engine whose capture is running is published, so other methods never
                // pick up one that failed to start.
                engineRef.set(engine);
                promise.resolve(true);
            } catch (Exception e) {
                promise.reject("INIT_ERROR",
                        "Failed to initialize LiveAudio: " + e.getMessage(), e);
            }
        }
    }

    /**
     * Wires the engine's callbacks to JS events.
     */
    private void setupCallbacks(@NonNull LiveAudioEngine engine) {
        // The engine invokes these listeners, and each handler builds a map and goes through emit,
        // so nothing crosses the bridge while no JS listener is attached.
        engine.inputListener  = this::emitMicData;
        engine.outputListener = this::emitOutputVolume;
        engine.levelListener  = this::emitInputVolume;
        // Every recovery call, whatever its path and config arguments, is treated as a failure:
        // the engine is dropped and torn down, and JS receives an interruption of type failed.
        engine.recovery       = (path, freshConfig) -> emitInterruption(engine, "failed");
    }

    /**
     * Cold-teardown path used by invalidate and JS tearDown. Does NOT emit
     * LiveAudioRecordingChange. The engine is torn down outside the lock.
     */
    private void doTearDown() {
        LiveAudioEngine engine;
        synchronized (engineLock) {
            // getAndSet under the lock hands the engine to exactly one caller, so two concurrent
            // teardowns cannot both tear down the same engine.
            engine = engineRef.getAndSet(null);
        }
        // Runs outside the lock so a slow engine shutdown does not block other methods waiting on
        // engineLock.
        if (engine != null) engine.tearDown();
    }

    @Override
    public void invalidate() {
        synchronized (engineLock) {
            // Set before teardown, so a permission callback that reaches createEngine afterward is
            // rejected instead of creating an engine for a dead module.
            invalidated = true;
        }
        doTearDown();
        super.invalidate();
    }

    @ReactMethod
    public void tearDown() {
        doTearDown();
    }

    /**
     * Emits a JS event (untyped overload) — same {@code listenerCount} gating as
     * {@link #emit(String, WritableMap)}. Current callers pass Boolean values.
     */
    private void emit(@NonNull String event, @Nullable Object params) {
        if (listenerCount.get() <= 0) return;
        // IllegalStateException: emit after CatalystInstance destroyed.
        try {
            getReactApplicationContext()
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(event, params);
        } catch (IllegalStateException e) {
            Log.w(TAG, "emit failed (catalyst destroyed)", e);
        }
    }

    private void emitMicData(@NonNull byte[] data) {
        WritableMap map = Arguments.createMap();
        // The raw bytes are sent as single-line base64, since NO_WRAP adds no line breaks.
        map.putString("data", Base64.encodeToString(data, Base64.NO_WRAP));
        emit("LiveAudioMicData", map);
    }

    private void emitOutputVolume(float level) {
        WritableMap map = Arguments.createMap();
        map.putDouble("level", level);
        emit("LiveAudioOutputVolume", map);
    }

    private void emitInputVolume(float level) {
        WritableMap map = Arguments.createMap();
        map.putDouble("level", level);
        emit("LiveAudioInputVolume", map);
    }

    /**
     * Decodes a base64 chunk and posts it to the engine's handler for playback.
     */
    @ReactMethod
    public void playAudio(String base64Audio) {
        LiveAudioEngine engine = engineRef.get();
        try {
            // Chunks that arrive before initialize or after teardown are dropped without error.
            if (engine == null) return;
            // Decoding runs on the calling thread and only the write is posted. Malformed input
            // throws IllegalArgumentException, which is caught below, and nothing is played.
            byte[] data = Base64.decode(base64Audio, Base64.DEFAULT);
            Handler handler = engine.handler;
            if (handler != null) handler.post(() -> engine.doWriteAudio(data));
        } catch (IllegalArgumentException e) {
            // Malformed base64 input
            Log.w(TAG, "Malformed base64 in playAudio", e);
        }
    }

    @ReactMethod
    public void bargeIn() {
        LiveAudioEngine engine = engineRef.get();
        if (engine == null) return;

        final Handler handler = engine.handler;
        // Posting keeps the flush ordered after any chunks playAudio has already queued on the
        // same handler.
        if (handler != null) handler.post(() -> engine.doFlush("bargeIn"));
    }

    @ReactMethod
    public void stop() {
        LiveAudioEngine engine = engineRef.get();
        if (engine != null) {
            // setPaused(false) runs on the calling thread, before the posted AEC disengage and
            // stop-and-flush, which then run on the handler in that order.
            engine.setPaused(false);
            Handler handler = engine.handler;
            if (handler != null) {
                handler.post(() -> {
                    engine.disengageAec();
                    engine.doStopAndFlush();
                });
            }
        }
        // Sent even when no engine exists; false boxes to Boolean, which selects the Object
        // overload of emit.
        emit("LiveAudioRecordingChange", false);
    }

    @ReactMethod
    public void toggleRecording(boolean enabled, @NonNull Promise promise) {
        LiveAudioEngine engine = engineRef.get();
        if (engine == null) {
            promise.reject("NOT_INITIALIZED", "LiveAudio not initialized");
            return;
        }

        // The result of setPaused, not the requested flag, is both emitted and resolved, so JS
        // sees what the engine reports.
        boolean setPausedSuccess = engine.setPaused(enabled);
        emit("LiveAudioRecordingChange", setPausedSuccess);
        promise.resolve(setPausedSuccess);
    }

    @ReactMethod
    public void isRecording(@NonNull Promise promise) {
        LiveAudioEngine engine = engineRef.get();
        promise.resolve(engine != null && engine.paused);
    }

    @ReactMethod
    public void isPlaying(@NonNull Promise promise) {
        LiveAudioEngine engine = engineRef.get();
        AudioTrack track = engine != null ? engine.track : null;
        // True only when a track exists and its play state is PLAYSTATE_PLAYING; a paused or
        // stopped track reports false.
        promise.resolve(track != null && track.getPlayState() == AudioTrack.PLAYSTATE_PLAYING);
    }

    /**
     * Restarts capture on a background thread.
     * @param promise resolves with true; rejects with:
     *                - NOT_INITIALIZED  - no engine exists
     *                - RESUME_ERROR     - the restart threw or the engine did not come up running;
     *                                    in every error path the engine is torn down and
     *                                    engineRef cleared if it still held it.
     */
    @ReactMethod
    public void resume(@NonNull Promise promise) {
        final LiveAudioEngine engine;
        synchronized (engineLock) {
            // The lock covers only this read, so the engine can still be cleared before the worker
            // runs, which resumeEngine checks for.
            engine = engineRef.get();
        }
        if (engine == null) {
            promise.reject("NOT_INITIALIZED", "LiveAudio not initialized");
            return;
        }

        // resumeCapture runs on a new thread so the calling bridge thread is not blocked; the
        // promise settles from that thread.
        new Thread(() -> resumeEngine(engine, promise), "LiveAudio-resume").start();
    }

    private void resumeEngine(@NonNull LiveAudioEngine engine, @NonNull Promise promise) {
        try {
            engine.resumeCapture();

            synchronized (engineLock) {
                // Fail when capture did not come up or the engine was replaced meanwhile.
                if (!engine.running || engineRef.get() != engine) {
                    // Clears the reference only when it still points at this engine, so a newer
                    // engine is left untouched; an engine another path removed is torn down there.
                    if (engineRef.compareAndSet(engine, null)) engine.tearDown();
                    promise.reject("RESUME_ERROR", "AudioRecord failed to initialize on resume");
                    return;
                }
            }

            emit("LiveAudioRecordingChange", engine.paused);
            promise.resolve(true);
            return;
        } catch (Exception e) {
            synchronized (engineLock) {
                engineRef.compareAndSet(engine, null);
            }
            // A failure during teardown is swallowed so the promise is still rejected with the
            // original cause.
            try { engine.tearDown(); } catch (Exception ignore) {}
            promise.reject("RESUME_ERROR", "Failed to resume: " + e.getMessage(), e);
        }
    }

    private void emitInterruption(@NonNull LiveAudioEngine engine, @NonNull String reason) {
        boolean cleared = false;
        synchronized (engineLock) {
            // Clear the reference only if it still points to this engine; whoever clears it
            // owns the teardown, which runs outside the lock.
            AtomicReference<LiveAudioEngine> ref = engineRef;
            // Every write to engineRef happens under engineLock, so inside this block the first
            // compareAndSet either succeeds or the reference already holds something else, and the
            // loop ends on its first pass.
            while (true) {
                if (ref.compareAndSet(engine, null)) {
                    cleared = true;
                    break;
                }
                if (ref.get() != engine) {
                    break;
                }
            }
        }
        // Only the caller that cleared the reference tears down, so an engine already removed by
        // another path is not torn down again here.
        if (cleared) {
            engine.tearDown();
        }

        // The interruption and the recording-off events are sent even when another path had
        // already removed the engine.
        WritableMap map = Arguments.createMap();
        map.putString("type", reason);
        emit("LiveAudioInterruption", map);
        emit("LiveAudioRecordingChange", false);
    }

}
