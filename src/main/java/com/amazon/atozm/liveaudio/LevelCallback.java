/*
 * Hears an audio level, 0 (silence) to 1.
 */
package com.amazon.atozm.liveaudio;

public interface LevelCallback {
    void onLevel(float level);
}
