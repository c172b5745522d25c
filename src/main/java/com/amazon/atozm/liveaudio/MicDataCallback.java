/*
 * Hears each block of captured microphone PCM (16-bit mono, little-endian).
 */
package com.amazon.atozm.liveaudio;

public interface MicDataCallback {
    void onData(byte[] data);
}
