package com.evvito.voicevideo;

import com.zaltatia.baseframework.JavascriptJavaBridge;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * Entry point of the voice and video module: registers its permission handling and hands its
 * events to the game's script.
 */
public class VoiceVideo {
    public static void initialize() {
        VoiceVideoPermission.initialize();
    }

    public static void shutdown() {
        VoiceVideoPermission.shutdown();
    }

    public static void dispatchCustomEvent(String event, int errorCode) {
        // JSONObject.quote turns the name into a script string literal, so the arguments read like
        // "VOICE_VIDEO_PERMISSION_CHANGED",0.
        JavascriptJavaBridge.execute((Cocos2dxActivity) Cocos2dxActivity.getContext(),
                "VoiceVideo.dispatchCustomEvent", JSONObject.quote(event) + "," + errorCode);
    }
}
