package org.cocos2dx.plugin;

import android.app.Activity;

import com.zaltatia.baseframework.JavascriptJavaBridge;
import com.zaltatia.tracker.GSNTracker;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * Platform values the game's script reads: how the game was opened, its deep link, its Facebook
 * source and the notification it was opened from.
 */
public class PlatformWrapper {
    /**
     * 0 for a plain launch, 1 when the game was opened from a notification.
     */
    public static int typeCameFrom = 0;
    public static String deepLink = "";
    public static String sourceFB = "";
    public static String extraDataNotification = "";
    public static String gameIdNotification = "";
    /**
     * When set, the next resume clears it and leaves deepLink as it stands.
     */
    public static boolean isResetDeepLink = false;

    public static void sendTrackingSourceFB(Activity activity) {
        GSNTracker.installSourceFB(sourceFB);
    }

    /**
     * Tells the script that the game was opened again, with the values it was opened with.
     */
    public static void triggerOpenGame() {
        // The argument order is deep link, how the game was opened, notification data,
        // notification game id. For example: "game:\/\/lobby",1,"data","g8".
        String eval = JSONObject.quote(deepLink) + "," + typeCameFrom + ","
                + JSONObject.quote(extraDataNotification) + "," + JSONObject.quote(gameIdNotification);
        JavascriptJavaBridge.execute((Cocos2dxActivity) Cocos2dxActivity.getContext(), "PlatformWrapper.onOpenGame", eval);
    }
}
