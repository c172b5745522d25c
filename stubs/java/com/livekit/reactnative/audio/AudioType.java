/*
 * Stand-in for LiveKit's AudioType: which kind of audio a session sets the device up for.
 */
package com.livekit.reactnative.audio;

public abstract class AudioType {
    /** Two-way voice: the device's communication mode. */
    public static final class CommunicationAudioType extends AudioType {
    }
}
