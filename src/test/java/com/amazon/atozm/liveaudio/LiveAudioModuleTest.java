/*
 * Drives LiveAudioModule through the app's registered instance under Robolectric, and inspects its
 * engine through the private engineRef field. Playback is observed by putting a ScriptedTrack in
 * place of the engine's track, with a write result fixed for each test. Events are read from the
 * React context's list of emitted events. The engine does work off the test thread, so tests poll
 * with waitFor, and they advance the main looper by hand where level polling or retries are
 * scheduled on it.
 */
package com.amazon.atozm.liveaudio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.pm.PackageManager;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.audiofx.AudioEffect;
import android.os.Handler;
import android.os.Looper;

import com.amazon.atozm.AppModules;
import com.amazon.atozm.MainActivity;
import com.amazon.atozm.TestPromise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.WritableNativeMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioEffect;
import org.robolectric.shadows.ShadowAudioRecord;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Consumer;

@RunWith(RobolectricTestRunner.class)
public class LiveAudioModuleTest {
    private ReactApplicationContext context;
    private LiveAudioModule module;

    @Before
    public void setUp() {
        context = AppModules.context();
        module = AppModules.module("LiveAudioModule");
        module.addListener("LiveAudioInterruption");
    }

    /**
     * Unlike the attestation test's helper, this does not require settlement, because permission
     * requests and resume settle later.
     */
    private TestPromise call(Consumer<TestPromise> method) {
        TestPromise promise = new TestPromise();
        method.accept(promise);
        return promise;
    }

    private static WritableNativeMap config() {
        WritableNativeMap config = new WritableNativeMap();
        // Only the capture rate is given; any other option is left to the module.
        config.putInt("captureSampleRate", 24000);
        return config;
    }

    @SuppressWarnings("unchecked")
    private LiveAudioEngine engine() throws Exception {
        // engineRef is private. The reference is empty after tearDown or after a failure drops the
        // engine.
        Field field = LiveAudioModule.class.getDeclaredField("engineRef");
        field.setAccessible(true);
        return ((AtomicReference<LiveAudioEngine>) field.get(module)).get();
    }

    private List<Object> events(String name) {
        List<Object> found = new ArrayList<>();
        // Each emitted entry is an array with the event name at index 0 and the payload at index
        // 1.
        context.emittedEvents.stream().filter(e -> name.equals(e[0])).forEach(e -> found.add(e[1]));
        return found;
    }

    /**
     * Polls every 10 ms until the condition holds or five seconds pass. It returns quietly on
     * timeout, so the assertion that follows is what reports the failure.
     */
    private static void waitFor(java.util.function.BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
    }

    /** A track whose writes are answered as given, recording what was asked of it. */
    static final class ScriptedTrack extends AudioTrack {
        /**
         * A negative answer is returned as an error code. Otherwise a write accepts min(answer,
         * size) bytes, so 0 acts as a full buffer that takes nothing.
         */
        final int answer;
        int writes;
        boolean stopped;
        /**
         * Tracked here because the overridden play and stop bypass the platform's state.
         */
        int playState = PLAYSTATE_STOPPED;

        ScriptedTrack(int answer) {
            // A 24 kHz mono 16-bit stream-mode track with a 4096-byte buffer.
            super(AudioManager.STREAM_VOICE_CALL, 24000, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT,
                    4096, AudioTrack.MODE_STREAM);
            this.answer = answer;
        }

        @Override
        public int write(byte[] data, int offset, int size, int mode) {
            writes++;
            return answer < 0 ? answer : Math.min(answer, size);
        }

        @Override
        public void play() {
            playState = PLAYSTATE_PLAYING;
        }

        @Override
        public void stop() {
            stopped = true;
            playState = PLAYSTATE_STOPPED;
        }

        @Override
        public int getPlayState() {
            return playState;
        }
    }

    @Test
    public void initializesRecordsPlaysAndStops() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.addListener("LiveAudioRecordingChange");
        assertEquals(true, call(p -> module.initialize(config(), p)).value);
        LiveAudioEngine engine = engine();
        assertTrue(engine.running);
        // Initializing starts the engine but not recording.
        assertEquals(false, call(module::isRecording).value);

        assertEquals(true, call(p -> module.toggleRecording(true, p)).value);
        assertEquals(true, call(module::isRecording).value);
        assertEquals(List.of(true), events("LiveAudioRecordingChange"));

        // A track that accepts nothing keeps the chunk pending, so isPlaying stays true until
        // bargeIn stops the track.
        ScriptedTrack track = new ScriptedTrack(0);
        engine.track = track;
        module.playAudio("AAABAAIAAwA=");
        waitFor(() -> track.writes > 0);
        assertEquals(true, call(module::isPlaying).value);
        // bargeIn stops the track off the test thread, hence the wait for stopped.
        module.bargeIn();
        waitFor(() -> track.stopped);
        assertEquals(false, call(module::isPlaying).value);

        module.stop();
        assertEquals(false, call(module::isRecording).value);
        // Stopping emits a false change after the earlier true.
        assertEquals(List.of(true, false), events("LiveAudioRecordingChange"));
        module.tearDown();
        // tearDown clears the engine reference.
        assertNull(engine());
    }

    @Test
    public void playbackLevelsGoOutAsOutputVolume() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        module.addListener("LiveAudioOutputVolume");
        call(p -> module.initialize(config(), p));
        // Accepts up to 8 bytes per write, which is the whole chunk given below.
        ScriptedTrack track = new ScriptedTrack(8);
        engine().track = track;
        module.playAudio("AEAAQABAAEA="); // four samples at half scale
        waitFor(() -> track.writes > 0);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); // the level is polled every 50 ms
        java.util.function.BooleanSupplier heard = () -> events("LiveAudioOutputVolume").stream()
                .anyMatch(e -> (Double) ((WritableNativeMap) e).toHashMap().get("level") > 0);
        waitFor(heard);
        assertTrue(heard.getAsBoolean());
        // Playback alone must not produce input-volume events.
        assertTrue(events("LiveAudioInputVolume").isEmpty());
        module.tearDown();
    }

    @Test
    public void theMicrophonePermissionIsAskedThroughTheActivity() throws Exception {
        // With no activity running, initialize rejects at once with PERMISSION_ERROR.
        assertEquals("PERMISSION_ERROR", call(p -> module.initialize(config(), p)).code);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestPromise denied = call(p -> module.initialize(config(), p));
        // With an activity, the promise stays open until the permission result arrives.
        assertFalse(denied.settled);
        // The activity's result callback, with request code 9001, settles the waiting promise.
        activity.onRequestPermissionsResult(9001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertEquals("PERMISSION_DENIED", denied.code);

        // A fresh activity is built for the second request.
        MainActivity next = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestPromise granted = call(p -> module.initialize(config(), p));
        // The shadow grant is made before the callback reports it as granted.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        next.onRequestPermissionsResult(9001, new String[] {Manifest.permission.RECORD_AUDIO},
                new int[] {PackageManager.PERMISSION_GRANTED});
        assertEquals(true, granted.value);
        module.tearDown();
    }

    @Test
    public void withoutAnEngineRecordingAndResumeAreRefused() {
        // Without initialize, the calls that need an engine reject with NOT_INITIALIZED, while
        // isPlaying just answers false.
        assertEquals("NOT_INITIALIZED", call(p -> module.toggleRecording(true, p)).code);
        assertEquals("NOT_INITIALIZED", call(module::resume).code);
        assertEquals(false, call(module::isPlaying).value);
    }

    @Test
    public void resumeTurnsRecordingOn() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call(p -> module.initialize(config(), p));
        TestPromise resumed = call(module::resume);
        // resume settles off the test thread, so the test waits before reading the value.
        waitFor(() -> resumed.settled);
        assertEquals(true, resumed.value);
        assertEquals(true, call(module::isRecording).value);
        module.tearDown();
    }

    @Test
    public void theEchoCancellerIsOnAgainWhenCaptureResumesAfterStop() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Registers an echo-cancellation effect descriptor so the engine has one to create when
        // aecEnabled is set.
        ShadowAudioEffect.addEffect(new AudioEffect.Descriptor(AudioEffect.EFFECT_TYPE_AEC.toString(),
                UUID.randomUUID().toString(), AudioEffect.EFFECT_PRE_PROCESSING, "aec", "device"));
        WritableNativeMap config = config();
        config.putBoolean("aecEnabled", true);
        call(p -> module.initialize(config, p));
        // The handle is kept, because stop disables the effect asynchronously and the engine is
        // still needed afterward.
        AudioEffect canceller = engine().echoCanceler;
        assertTrue(canceller.getEnabled());
        module.stop();
        waitFor(() -> !canceller.getEnabled());
        assertFalse(canceller.getEnabled());
        // Turning recording back on enables the same canceller again.
        assertEquals(true, call(p -> module.toggleRecording(true, p)).value);
        waitFor(canceller::getEnabled);
        assertTrue(canceller.getEnabled());
        module.tearDown();
    }

    @Test
    public void aDeadMicrophoneInterruptsTheSession() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Every read reports a dead object, so capture fails as soon as it starts.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] audioData, int offsetInBytes, int sizeInBytes, boolean isBlocking) {
                return AudioRecord.ERROR_DEAD_OBJECT;
            }
        });
        try {
            call(p -> module.initialize(config(), p));
            waitFor(() -> !events("LiveAudioInterruption").isEmpty());
            assertEquals("failed", ((WritableNativeMap) events("LiveAudioInterruption").get(0)).toHashMap().get("type"));
            assertEquals(false, call(module::isRecording).value); // the engine is dropped, as for a dead track
            assertEquals("NOT_INITIALIZED", call(module::resume).code);
        } finally {
            ShadowAudioRecord.clearSource();
        }
    }

    @Test
    public void aDeadTrackInterruptsTheSession() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        call(p -> module.initialize(config(), p));
        // Each write returns a dead-object error.
        engine().track = new ScriptedTrack(AudioTrack.ERROR_DEAD_OBJECT);
        module.playAudio("AAABAAIAAwA=");
        waitFor(() -> !events("LiveAudioInterruption").isEmpty());
        assertEquals("failed", ((WritableNativeMap) events("LiveAudioInterruption").get(0)).toHashMap().get("type"));
        // The engine is dropped after the interruption event, not with it. A reflection error
        // counts as not yet dropped.
        waitFor(() -> {
            try {
                return engine() == null;
            } catch (Exception e) {
                return false;
            }
        });
        assertNull(engine());
    }

    @Test
    public void aFullBufferIsRetriedUpToTheLimitThenTheChunkIsDropped() {
        // An engine built directly rather than through the module. Its handler is on the main
        // looper, so retries run only when the test advances that looper.
        LiveAudioEngine engine = new LiveAudioEngine(24000, 24000, false, null);
        ScriptedTrack track = new ScriptedTrack(0);
        engine.track = track;
        engine.handler = new Handler(Looper.getMainLooper());
        // The track accepts 0 bytes, so this chunk is retried until the limit is reached.
        engine.doWriteAudio(new byte[960]);
        // Six seconds of looper time is enough for every retry to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertEquals(501, track.writes); // the first write and 500 retries
        assertTrue(engine.pendingChunks.isEmpty());

        // The first chunk makes one write and stays pending; the second queues behind it without
        // writing, so two are pending.
        engine.doWriteAudio(new byte[960]);
        engine.doWriteAudio(new byte[960]);
        assertEquals(2, engine.pendingChunks.size());
        // Flushing stops the track and drops both queued chunks, so no retry follows.
        engine.doStopAndFlush();
        assertTrue(track.stopped);
        assertTrue(engine.pendingChunks.isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(502, track.writes); // the flushed chunk is not retried
    }
}
