// Plain stand-in for the Cocos2d-x plugin over Facebook's sign-in and sharing service, which is not
// rebuilt: its calls do nothing but hold the deferred deep link.
package org.cocos2dx.plugin;

import android.app.Activity;
import android.content.Intent;

public class FacebookWrapper {
    public static String deepLink = "";

    public static void onCreate(Activity activity) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onActivityResult(int requestCode, int resultCode, Intent data) {
    }
}
