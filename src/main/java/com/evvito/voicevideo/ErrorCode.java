package com.evvito.voicevideo;

/**
 * Codes sent with the voice and video module's events.
 */
public class ErrorCode {
    /**
     * Sent to the script as a plain number after the event name, so each value must stay as it is.
     */
    public static final int SUCCESS = 0;
    public static final int NEED_CAMERA_PERMISSION = 1;
    public static final int NEED_RECORD_AUDIO_PERMISSION = 2;
    public static final int NEED_SCREEN_CAPTURE_PERMISSION = 3;
}
