// Small working replacement for the Cocos2d-x plugin framework's wrapper: it keeps the listeners
// and hands the activity's events on to each; no plugin here needs the context or the GL view.
package org.cocos2dx.plugin;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;

import java.util.ArrayList;
import java.util.List;

/**
 * Relays activity events to each added listener; init and setGLSurfaceView keep nothing in this
 * stub, unlike the Cocos2d-x wrapper, which stores the context and GL view.
 */
public class PluginWrapper {
    private static final List<PluginListener> sListeners = new ArrayList<>();

    public static void init(Context context) {
    }

    public static void setGLSurfaceView(GLSurfaceView value) {
    }

    public static void addListener(PluginListener listener) {
        sListeners.add(listener);
    }

    public static void removeListener(PluginListener listener) {
        sListeners.remove(listener);
    }

    public static void onResume() {
        for (PluginListener listener : new ArrayList<>(sListeners)) {
            listener.onResume();
        }
    }

    public static void onPause() {
        for (PluginListener listener : new ArrayList<>(sListeners)) {
            listener.onPause();
        }
    }

    public static boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean handled = false;
        for (PluginListener listener : new ArrayList<>(sListeners)) {
            handled |= listener.onActivityResult(requestCode, resultCode, data);
        }
        return handled;
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginListener listener : new ArrayList<>(sListeners)) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
