/*
 * Runs a full-duplex voice session: a capture thread records mono 16-bit PCM while queued
 * little-endian PCM chunks stream to an AudioTrack that shares the recorder's audio session, with
 * optional echo cancellation. Playback runs as tasks on one handler thread. writeNext takes the
 * head of pendingChunks, writeChunk writes it without blocking and reschedules the remainder,
 * pollPlayback resets the track once everything written has played, and scheduleLevelPoll reports
 * output levels. The generation counter makes every scheduled task carrying an older value quit.
 * startCapture must run before any playback call, because it creates the track and handler; resume
 * and tearDown serialize the lifecycle on stateLock.
 */
package com.amazon.atozm.liveaudio;

import android.media.AudioAttributes;
import android.media.AudioDeviceCallback;
import android.media.AudioDeviceInfo;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import com.amazon.atozm.utils.ErrorReporter;

public class LiveAudioEngine {
    /**
     * Tag for PlaybackPollTask posts, so writeChunk and tearDown can cancel every pending playback
     * poll in one call.
     */
    public static final Object writeToken = new Object();
    /**
     * Tag for the level-poll chain, so writeChunk can cancel the old chain before restarting it
     * when playback starts and only one chain runs.
     */
    public static final Object pollToken = new Object();
    public final int inputSampleRate;
    public final int outputSampleRate;
    public final boolean echoCancelEnabled;
    public final AudioManager audioManager;

    public LevelCallback onOpen;
    public LevelCallback onBargein;
    public LevelCallback outputListener;
    public LevelCallback levelListener;
    public MicDataCallback inputListener;
    public EngineCallback recovery;

    public AudioRecord recorder;
    public AudioTrack track;
    public AcousticEchoCanceler echoCanceler;
    public volatile Handler handler;
    public HandlerThread handlerThread;
    public Thread captureThread;
    public volatile boolean running;
    public volatile boolean paused;
    public volatile boolean routingOverridden;
    /**
     * MODE_INVALID marks that no mode was saved; releaseResources restores the mode only when this
     * holds another value.
     */
    public volatile int savedMode = AudioManager.MODE_INVALID;
    public volatile boolean speakerphoneWasOn;
    public volatile AudioDeviceCallback deviceCallback;

    /**
     * Both windows hold 2048 samples; startCapture zeroes them. playbackWindow is a ring buffer
     * filled by writeChunk at writeIndex with samples scaled to about -1..1, and rmsLevel reads
     * all of it.
     */
    public final float[] captureWindow = new float[2048];
    public final float[] playbackWindow = new float[2048];
    public int readCount;
    public int writeIndex;
    /**
     * Every increment makes queued write and poll tasks that captured an older value return
     * without acting.
     */
    public final AtomicInteger generation = new AtomicInteger(0);
    /**
     * With the 10 ms retry delay, 500 zero-progress attempts means a chunk is dropped only after
     * at least about 5 seconds of a full buffer.
     */
    private static final int MAX_WRITE_RETRIES = 500;
    /**
     * Total samples written since the last reset; pollPlayback compares it with the track's head
     * position, so both must restart from zero together.
     */
    public final AtomicInteger playedSamples = new AtomicInteger(0);
    /**
     * FIFO of PCM byte arrays. The head is the chunk being written and is removed only when it is
     * fully written, dropped after retries or a write error, or cleared.
     */
    public final ArrayDeque<byte[]> pendingChunks = new ArrayDeque<>();
    /**
     * True while the head chunk is being written; pollPlayback resets the track only when this is
     * false and the queue is empty.
     */
    public boolean writing;

    /**
     * Guards the lifecycle steps in resume and tearDown; tornDown is never cleared, so once set,
     * resume refuses to restart.
     */
    public final Object stateLock = new Object();
    public boolean tornDown;

    public LiveAudioEngine(int inputSampleRate, int outputSampleRate,
                           boolean echoCancelEnabled, AudioManager audioManager) {
        this.inputSampleRate = inputSampleRate;
        this.outputSampleRate = outputSampleRate;
        this.echoCancelEnabled = echoCancelEnabled;
        this.audioManager = audioManager;
    }

    // Routes communication audio to a connected headset-type device, otherwise to the speaker.
    public static void updateAudioRoute(LiveAudioEngine engine) {
        // Acts only while startCapture's routing override is in force, so device callbacks
        // arriving after release change nothing.
        if (engine.audioManager == null || !engine.routingOverridden) return;
        try {
            engine.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
            // On API 31+ the first headset-type device in the list wins and the built-in speaker
            // is only the fallback; if neither is found the route is left unchanged.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                AudioDeviceInfo best = null;
                AudioDeviceInfo fallback = null;
                for (AudioDeviceInfo d : engine.audioManager.getAvailableCommunicationDevices()) {
                    switch (d.getType()) {
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        case AudioDeviceInfo.TYPE_BLE_HEADSET:
                        case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                        case AudioDeviceInfo.TYPE_HEARING_AID:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                            if (best == null) best = d;
                            break;
                        case AudioDeviceInfo.TYPE_BUILTIN_SPEAKER:
                            fallback = d;
                            break;
                    }
                }
                AudioDeviceInfo pick = best != null ? best : fallback;
                if (pick != null) {
                    engine.audioManager.setCommunicationDevice(pick);
                }
            } else {
                // Below API 31 the only control is the speakerphone: off if any external output
                // exists, on otherwise. A2DP counts here but not in the API 31+ list.
                boolean hasExternal = false;
                for (AudioDeviceInfo d : engine.audioManager.getDevices(
                        AudioManager.GET_DEVICES_OUTPUTS)) {
                    switch (d.getType()) {
                        case AudioDeviceInfo.TYPE_WIRED_HEADPHONES:
                        case AudioDeviceInfo.TYPE_WIRED_HEADSET:
                        case AudioDeviceInfo.TYPE_USB_HEADSET:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_A2DP:
                        case AudioDeviceInfo.TYPE_BLUETOOTH_SCO:
                        case AudioDeviceInfo.TYPE_BLE_HEADSET:
                        case AudioDeviceInfo.TYPE_BLE_SPEAKER:
                        case AudioDeviceInfo.TYPE_HEARING_AID:
                        case AudioDeviceInfo.TYPE_USB_DEVICE:
                            hasExternal = true;
                            break;
                    }
                    if (hasExternal) break;
                }
                engine.audioManager.setSpeakerphoneOn(!hasExternal);
            }
        } catch (Exception e) {
            Log.w("LiveAudio", "Failed to update audio route", e);
        }
    }

    /**
     * Waits up to 1 s, then interrupts and waits up to 500 ms more, so it can return with the
     * thread still alive. An interrupt of the caller is re-asserted rather than swallowed.
     */
    public static void joinThread(Thread thread) {
        if (thread == null) return;
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        if (thread.isAlive()) {
            thread.interrupt();
            try {
                thread.join(500);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    // Maps the RMS level from -80..0 dB onto 0..1 and squares it.
    public static float rmsLevel(float[] samples) {
        float sum = 0;
        for (float s : samples) sum += s * s;
        double db = 20.0 * Math.log10(Math.max((float) Math.sqrt(sum / samples.length), 1e-5));
        float normalized = ((float) db + 80) / 80;
        float clamped = Math.max(0, Math.min(1, normalized));
        return clamped * clamped;
    }


    /**
     * Starts the queue head at offset 0 with the current generation and a fresh retry count; with
     * an empty queue it returns and leaves writing unchanged, so callers clear it first.
     */
    public final void writeNext() {
        byte[] chunk = pendingChunks.peek();
        if (chunk == null) return;
        writing = true;
        writeChunk(0, generation.get(), 0, chunk);
    }

    // Writes the chunk from offset without blocking and schedules the remainder on the handler.
    public final void writeChunk(int offset, int gen, int retryCount, byte[] chunk) {
        if (gen != generation.get() || track == null) return;
        // Starts the track lazily on the first write after a reset, and replaces any running level
        // chain with a new one.
        if (track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            track.play();
            Handler h = handler;
            if (h != null) {
                h.removeCallbacksAndMessages(pollToken);
                scheduleLevelPoll();
            }
        }

        // In non-blocking mode the write returns the bytes accepted, 0 when the buffer is full, or
        // a negative error code.
        int written = track.write(chunk, offset, chunk.length - offset,
                AudioTrack.WRITE_NON_BLOCKING);

        if (written < 0) {
            Log.e("LiveAudio", "AudioTrack.write error: " + written);
            // A dead track drops the whole queue and hands off to the recovery callback; any other
            // error drops only this chunk and moves to the next.
            if (written == AudioTrack.ERROR_DEAD_OBJECT) {
                pendingChunks.clear();
                writing = false;
                EngineCallback r = recovery;
                if (r != null) r.onRecovery("playback", true);
            } else {
                pendingChunks.poll();
                writing = false;
                writeNext();
            }
            return;
        }
        if (written > 0) {
            // Two bytes per 16-bit sample, so 960 accepted bytes become 480 samples copied into
            // the playback window.
            int count = written / 2;
            short[] shorts = new short[count];
            ByteBuffer.wrap(chunk, offset, written)
                    .order(ByteOrder.LITTLE_ENDIAN)
                    .asShortBuffer()
                    .get(shorts);
            for (int i = 0; i < count; i++) {
                // Dividing by 32767 maps the 16-bit range onto about -1.0..1.0 for rmsLevel.
                playbackWindow[writeIndex] = shorts[i] / 32767f;
                writeIndex = (writeIndex + 1) % playbackWindow.length;
            }

            Handler h = handler;
            if (h == null) return;
            // The target is the running total of samples written. Cancelling earlier polls leaves
            // one poll aimed at the latest target, first checked 500 ms later.
            int target = playedSamples.addAndGet(count);
            h.removeCallbacksAndMessages(writeToken);
            long pollStart = SystemClock.uptimeMillis();
            h.postAtTime(() -> pollPlayback(target, gen, pollStart), writeToken,
                    pollStart + 500);
        }

        // Example: a 4000-byte chunk with 1500 bytes accepted leaves offset 1500, which is posted
        // right away with the retry count reset to 0.
        int newOffset = offset + Math.max(written, 0);
        if (newOffset >= chunk.length) {
            pendingChunks.poll();
            writing = false;
            writeNext();
        } else {
            Handler h = handler;
            if (h == null) return;
            // Zero bytes accepted means the buffer is full, so the write is retried after 10 ms;
            // the chunk is dropped once retryCount reaches the limit.
            if (written == 0) {
                if (retryCount >= MAX_WRITE_RETRIES) {
                    Log.w("LiveAudio", "Max write retries reached, dropping audio chunk");
                    pendingChunks.poll();
                    writing = false;
                    writeNext();
                    return;
                }
                h.postDelayed(() -> writeChunk(newOffset, gen, retryCount + 1, chunk), 10);
            } else {
                h.post(() -> writeChunk(newOffset, gen, 0, chunk));
            }
        }
    }

    /**
     * When the track is not playing it reports 0 and ends the chain. Otherwise it reports the
     * level of the last 2048 samples written, not those already heard, and reposts itself every 50
     * ms.
     */
    public final void scheduleLevelPoll() {
        if (track == null || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
            if (outputListener != null) outputListener.onLevel(0);
            return;
        }
        if (outputListener != null) {
            outputListener.onLevel(rmsLevel(playbackWindow));
        }
        Handler h = handler;
        if (h != null) h.postAtTime(this::scheduleLevelPoll, pollToken,
                SystemClock.uptimeMillis() + 50);
    }

    /**
     * Re-checks every 100 ms and gives up 10 s after pollStart by clearing the queue and
     * resetting. Once the head reaches the target with nothing queued or being written, it resets
     * the track; the level chain then sees a stopped track and reports 0.
     */
    public final void pollPlayback(int target, int gen, long pollStart) {
        if (gen != generation.get() || track == null
                || track.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) return;
        if (SystemClock.uptimeMillis() - pollStart > 10_000) {
            Log.w("LiveAudio", "Playback polling timed out, cleaning up");
            pendingChunks.clear();
            writing = false;
            resetPlayback();
            return;
        }
        long headPos = track.getPlaybackHeadPosition();
        if (headPos >= target) {
            if (gen != generation.get()) return;
            if (pendingChunks.isEmpty() && !writing) {
                resetPlayback();
            } else {
                Handler h = handler;
                if (h != null) h.postAtTime(() -> pollPlayback(target, gen, pollStart),
                        writeToken, SystemClock.uptimeMillis() + 100);
            }
        } else {
            Handler h = handler;
            if (h != null) h.postAtTime(() -> pollPlayback(target, gen, pollStart),
                    writeToken, SystemClock.uptimeMillis() + 100);
        }
    }

    /** Queues a PCM chunk for playback; runs on the handler. */
    public final void doWriteAudio(byte[] chunk) {
        pendingChunks.add(chunk);
        if (!writing) writeNext();
    }

    /** Drops queued and unplayed audio at once (barge-in or stop); runs on the handler. */
    public final void doFlush(String reason) {
        Log.d("LiveAudio", "Flushing playback: " + reason);
        pendingChunks.clear();
        writing = false;
        Handler h = handler;
        if (h != null) h.removeCallbacksAndMessages(writeToken);
        resetPlayback();
    }

    public final void doStopAndFlush() {
        doFlush("stop");
    }

    /**
     * Turns echo cancellation off while nothing is captured; startCapture, or setPaused(true) when
     * capture resumes, turns it on again.
     */
    public final void disengageAec() {
        if (echoCanceler != null) echoCanceler.setEnabled(false);
    }

    /**
     * Stop plus flush discards unplayed audio. Zeroing playedSamples keeps later targets counting
     * from zero, and the generation bump ends in-flight tasks for the old audio. pendingChunks is
     * left untouched.
     */
    public final void resetPlayback() {
        if (track == null) return;
        track.stop();
        track.flush();
        playedSamples.set(0);
        generation.incrementAndGet();
        Arrays.fill(playbackWindow, 0f);
        writeIndex = 0;
    }

    /**
     * Clears all buffers and counters and invalidates old tasks, then builds the recorder,
     * optional echo canceller, track, handler thread, routing and capture thread in order. Any
     * failure is reported and skips every later step, so track and handler may stay null and
     * running stays false.
     */
    public final void startCapture() {
        Arrays.fill(captureWindow, 0f);
        Arrays.fill(playbackWindow, 0f);
        readCount = 0;
        writeIndex = 0;
        playedSamples.set(0);
        generation.incrementAndGet();
        pendingChunks.clear();
        writing = false;

        int minRecBuf = AudioRecord.getMinBufferSize(inputSampleRate,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
        if (minRecBuf <= 0) {
            ErrorReporter.report("AudioRecord.getMinBufferSize error: " + minRecBuf);
        } else {
            // The buffer is at least 4096 bytes, which is 2048 16-bit mono samples.
            recorder = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION,
                    inputSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT,
                    Math.max(minRecBuf, 4096));
            if (recorder.getState() != AudioRecord.STATE_INITIALIZED) {
                ErrorReporter.report("AudioRecord failed to initialize, state: "
                        + recorder.getState());
            } else {
                if (echoCancelEnabled && AcousticEchoCanceler.isAvailable()) {
                    // The canceller is attached to the recorder's session; create can return null,
                    // and then capture runs without it.
                    echoCanceler = AcousticEchoCanceler.create(recorder.getAudioSessionId());
                    if (echoCanceler != null) echoCanceler.setEnabled(true);
                }

                int minPlayBuf = AudioTrack.getMinBufferSize(outputSampleRate,
                        AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT);
                if (minPlayBuf <= 0) {
                    ErrorReporter.report("AudioTrack.getMinBufferSize error: "
                            + minPlayBuf);
                } else {
                track = new AudioTrack.Builder()
                            .setAudioAttributes(new AudioAttributes.Builder()
                                    .setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
                                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                                    .build())
                            .setAudioFormat(new AudioFormat.Builder()
                                    .setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                                    .setSampleRate(outputSampleRate)
                                    .setChannelMask(AudioFormat.CHANNEL_OUT_MONO)
                                    .build())
                            .setBufferSizeInBytes(Math.max(minPlayBuf, 4096))
                            .setTransferMode(AudioTrack.MODE_STREAM)
                            .setSessionId(recorder.getAudioSessionId())
                            .build();

                    // This thread runs the playback writes, the polls and the device callbacks, so
                    // they never run concurrently with each other.
                    handlerThread = new HandlerThread("LiveAudio-handler");
                    handlerThread.start();
                    handler = new Handler(handlerThread.getLooper());

                    // The mode and speakerphone state are saved once per override, so
                    // releaseResources can restore them; the callback re-routes on every device
                    // addition or removal.
                    if (audioManager != null && !routingOverridden) try {
                        savedMode = audioManager.getMode();
                        speakerphoneWasOn = audioManager.isSpeakerphoneOn();
                        routingOverridden = true;
                            deviceCallback = new AudioDeviceCallback() {
                                @Override
                                public void onAudioDevicesAdded(AudioDeviceInfo[] addedDevices) {
                                    LiveAudioEngine.updateAudioRoute(LiveAudioEngine.this);
                                }

                                @Override
                                public void onAudioDevicesRemoved(AudioDeviceInfo[] removedDevices) {
                                    LiveAudioEngine.updateAudioRoute(LiveAudioEngine.this);
                                }
                            };
                            audioManager.registerAudioDeviceCallback(deviceCallback, handler);
                        } catch (Exception e) {
                            Log.w("LiveAudio", "Failed to set up audio routing", e);
                        }

                    // Set before recording and the capture thread start; tearDown and resume clear
                    // or check it.
                    running = true;
                    recorder.startRecording();

                    // The capture task gets this recorder instance directly, independent of later
                    // changes to the field.
                    captureThread = new Thread(new CaptureTask(this, recorder), "LiveAudio-capture");
                    captureThread.start();
                }
            }
        }
    }

    /**
     * Under the lock it marks the engine torn down, invalidates tasks, cancels posted polls and
     * stops the recorder. It joins the capture thread outside the lock so the lock is not held
     * through a wait of up to 1.5 s, then releases resources under the lock again.
     */
    public final void tearDown() {
        Thread oldCapture;
        synchronized (stateLock) {
            tornDown = true;
            running = false;
            paused = false;
            generation.incrementAndGet();
            playedSamples.set(0);
            if (handler != null) handler.removeCallbacksAndMessages(writeToken);
            if (handler != null) handler.removeCallbacksAndMessages(pollToken);
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
            }
            oldCapture = captureThread;
            captureThread = null;
        }

        joinThread(oldCapture);

        synchronized (stateLock) {
            releaseResources();
        }
    }

    /**
     * Order matters: the device callback is unregistered and the handler thread quit before
     * routing is restored, so no callback can re-apply a route afterwards. quitSafely lets
     * messages already due run before the looper exits.
     */
    public final void releaseResources() {
        running = false;
        paused = false;
        unregisterRouteCallback();
        if (handlerThread != null) {
            handlerThread.quitSafely();
            try {
                handlerThread.join(1000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            handlerThread = null;
            handler = null;
        }

        if (audioManager != null && routingOverridden) try {
            unregisterRouteCallback();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                audioManager.clearCommunicationDevice();
            } else {
                audioManager.setSpeakerphoneOn(speakerphoneWasOn);
            }
            if (savedMode != AudioManager.MODE_INVALID)
                audioManager.setMode(savedMode);
        } catch (Exception e) {
            Log.w("LiveAudio", "Failed to restore audio route", e);
        } finally {
            // Cleared even if restoring fails, so updateAudioRoute stops acting and a later
            // startCapture saves the state afresh.
            routingOverridden = false;
        }

        if (echoCanceler != null) {
            echoCanceler.release();
            echoCanceler = null;
        }
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
        if (track != null) {
            try {
                // stop can throw on a track that never played; the exception is ignored so release
                // still runs.
                track.stop();
            } catch (Exception ignored) {
            }
            track.release();
            track = null;
        }
    }


    /**
     * Ignored after tearDown. If the engine is already running it only sets paused. Otherwise it
     * stops the old recorder, joins the capture thread outside the lock, re-checks tornDown
     * because tearDown may have run meanwhile, and rebuilds from scratch. On failure it releases
     * the partial state and rethrows; on success it leaves paused true.
     */
    public final void resumeCapture() {
        Thread oldCapture;
        synchronized (stateLock) {
            if (tornDown) {
                Log.w("LiveAudio", "resumeCapture() called after tearDown, ignoring");
                return;
            }
            if (running) {
                setPaused(true);
                return;
            }
            if (recorder != null) {
                try {
                    recorder.stop();
                } catch (Exception ignored) {
                }
            }
            oldCapture = captureThread;
            captureThread = null;
        }

        joinThread(oldCapture);

        synchronized (stateLock) {
            if (tornDown) return;
            releaseResources();
            try {
                startCapture();
            } catch (Exception e) {
                releaseResources();
                throw e;
            }
            setPaused(true);
        }
    }

    /**
     * Setting the flag turns the echo canceller, if the engine has one, on again on the handler
     * (after any disengage that stop posted); clearing it posts an input level of 0 to the handler.
     * The return value is the flag as just set.
     */
    public final boolean setPaused(boolean paused) {
        this.paused = paused;
        Handler aecHandler = handler;
        if (paused && aecHandler != null) aecHandler.post(() -> {
            if (echoCanceler != null) echoCanceler.setEnabled(true);
        });
        if (!paused) {
            Handler h = handler;
            if (h != null) h.post(() -> {
                if (levelListener != null) levelListener.onLevel(0);
            });
        }
        return this.paused;
    }

    /**
     * The field is cleared in finally, so later calls return early even if unregistering failed.
     */
    public final void unregisterRouteCallback() {
        if (audioManager == null || deviceCallback == null) return;
        try {
            audioManager.unregisterAudioDeviceCallback(deviceCallback);
        } catch (Exception e) {
            Log.w("LiveAudio", "Failed to unregister audio device callback", e);
        } finally {
            deviceCallback = null;
        }
    }
}
