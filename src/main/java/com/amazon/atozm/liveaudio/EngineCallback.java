/*
 * Hears that a path of the engine (such as "playback") died and needs recovering, and whether the
 * recovery should start from a fresh configuration.
 */
package com.amazon.atozm.liveaudio;

public interface EngineCallback {
    void onRecovery(String path, boolean freshConfig);
}
