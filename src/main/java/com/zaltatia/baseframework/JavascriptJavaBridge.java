/*
 * Forwards calls from Java to the JavaScript engine only after loadJsDone has flagged that scripts
 * are loaded; earlier calls are logged and dropped.
 */
package com.zaltatia.baseframework;

import android.util.Log;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxJavascriptJavaBridge;

public class JavascriptJavaBridge {
    private static boolean isInited = false;
    public static void loadJsDone() {
        isInited = true;
    }

    public static void execute(Cocos2dxActivity activity, String fName, String eval) {
        if (!isInited) {
            Log.d("cocos2d-x JavascriptJavaBridge", "js don't load success yet");
            return;
        }
        // Example: fName onLogin and eval 'ok' produce onLogin('ok'), evaluated on the GL thread;
        // eval is inserted verbatim, so it must already be valid script text.
        final String eval_exe = fName + "(" + eval + ")";
        activity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                try {
                    Cocos2dxJavascriptJavaBridge.evalString(eval_exe);
                }catch(Exception e) {
                    Log.e("cocos2d-x JavascriptJavaBridge", "exception evalString: " + eval_exe);
                }
            }
        });
    }
}
