package com.evvito.voicevideo;

/**
 * Names of the events the voice and video module sends to the game's script.
 */
public class VoiceVideoEvent {
    /**
     * Sent word for word as the event name the script receives.
     */
    public static final String VOICE_VIDEO_PERMISSION_CHANGED = "VOICE_VIDEO_PERMISSION_CHANGED";
}
