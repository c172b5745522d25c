/*
 * The engine's capture loop: while the engine runs it reads 20 ms blocks from the recorder. While
 * recording is on (the engine's paused flag), each block goes to the mic-data callback and into
 * the capture window, whose level goes to the input-level callback. A failed read ends the loop
 * and the engine's running state, and goes to the recovery callback.
 */
package com.amazon.atozm.liveaudio;

import android.media.AudioRecord;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

final class CaptureTask implements Runnable {
    private final LiveAudioEngine engine;
    private final AudioRecord recorder;

    CaptureTask(LiveAudioEngine engine, AudioRecord recorder) {
        this.engine = engine;
        this.recorder = recorder;
    }

    @Override
    public void run() {
        byte[] block = new byte[engine.inputSampleRate / 50 * 2];
        while (engine.running) {
            int read = recorder.read(block, 0, block.length);
            if (read < 0) {
                // A dead microphone (not a recorder stopped by teardown) ends the engine's running
                // state and is reported like a dead track, through the recovery callback.
                if (engine.running) {
                    Log.e("LiveAudio", "AudioRecord.read error: " + read);
                    engine.running = false;
                    EngineCallback recovery = engine.recovery;
                    if (recovery != null) recovery.onRecovery("capture", true);
                }
                return;
            }
            if (read == 0 || !engine.paused) {
                continue;
            }
            byte[] data = Arrays.copyOf(block, read);
            MicDataCallback mic = engine.inputListener;
            if (mic != null) mic.onData(data);
            short[] samples = new short[read / 2];
            ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().get(samples);
            for (short sample : samples) {
                engine.captureWindow[engine.readCount] = sample / 32767f;
                engine.readCount = (engine.readCount + 1) % engine.captureWindow.length;
            }
            LevelCallback level = engine.levelListener;
            if (level != null) level.onLevel(LiveAudioEngine.rmsLevel(engine.captureWindow));
        }
    }
}
