/*
 * Requests the camera and microphone runtime permissions and, once both are held, the screen
 * capture consent, then reports each outcome as a VOICE_VIDEO_PERMISSION_CHANGED event with an
 * ErrorCode. requestPermission only posts the request to the UI thread. The answers come back
 * through the PluginListener callbacks, which reach the singleton only after initialize has
 * registered it with PluginWrapper. A granted screen capture result Intent is kept in a static
 * field, where callers can read it with screenCaptureIntent or take it with
 * takeScreenCaptureIntent.
 */
package com.evvito.voicevideo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.projection.MediaProjectionManager;
import android.os.Build;
import android.util.Log;

import androidx.core.app.ActivityCompat;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.plugin.PluginListener;
import org.cocos2dx.plugin.PluginWrapper;

/**
 * Requests the camera, microphone and screen capture permissions and reports the results.
 */

public class VoiceVideoPermission implements PluginListener {
    private static final String TAG = "VoiceVideoPermission";

    /**
     * The three request codes are distinct so the callbacks can tell which request an answer
     * belongs to.
     */
    public static final int CAMERA_CAPTURE_PERMISSION_REQUEST = 17948333;
    public static final int AUDIO_RECORD_PERMISSION_REQUEST = 17948335;
    public static final int SCREEN_CAPTURE_PERMISSION_REQUEST = 17956589;

    private static Intent screenCaptureIntent;

    /**
     * Returns true only when a camera or microphone request was posted. It returns false when both
     * are already granted, even if a screen capture request was posted. The requests run later on
     * the UI thread, so the return value never means the permission was granted.
     */
    public static boolean requestPermission(boolean requestScreenCapture) {
        final Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();

        // When both are missing they are asked in one dialog under the camera code, with CAMERA at
        // index 0, which is the index onRequestPermissionsResult uses to tell a camera denial from
        // a microphone denial.
        if (!hasPermission(Manifest.permission.CAMERA) && !hasPermission(Manifest.permission.RECORD_AUDIO)) {
            context.runOnUiThread(() -> {
                try {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, CAMERA_CAPTURE_PERMISSION_REQUEST);
                } catch (final Throwable ex) {
                    Log.e(TAG, "Request cam & mic permission", ex);
                }
            });
            return true;
        } else if (!hasPermission(Manifest.permission.CAMERA)) {
            context.runOnUiThread(() -> {
                try {
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.CAMERA}, CAMERA_CAPTURE_PERMISSION_REQUEST);
                } catch (final Throwable ex) {
                    Log.e(TAG, "Request cam permission", ex);
                }
            });
            return true;
        } else if (!hasPermission(Manifest.permission.RECORD_AUDIO)) {
            context.runOnUiThread(() -> {
                try {
                    // The microphone alone uses its own code, so a denial at index 0 is reported
                    // as a microphone denial rather than a camera one.
                    ActivityCompat.requestPermissions(context, new String[]{Manifest.permission.RECORD_AUDIO}, AUDIO_RECORD_PERMISSION_REQUEST);
                } catch (final Throwable ex) {
                    Log.e(TAG, "Request mic permission", ex);
                }
            });
            return true;
        } else if (requestScreenCapture) {
            context.runOnUiThread(() -> {
                try {
                    MediaProjectionManager mediaProjectionManager =
                            (MediaProjectionManager) context.getApplication().getSystemService(android.content.Context.MEDIA_PROJECTION_SERVICE);

                    context.startActivityForResult(
                            mediaProjectionManager.createScreenCaptureIntent(),
                            SCREEN_CAPTURE_PERMISSION_REQUEST);
                } catch (final Throwable ex) {
                    Log.e(TAG, "Request Screencast Permission", ex);
                }
            });
        }

        return false;
    }

    public static boolean hasPermission(String permission){
        // Below API 23 permissions are granted at install time, so they count as held;
        // checkSelfPermission is only called on M and above.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.M ||
                Cocos2dxActivity.getContext().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    public static Intent screenCaptureIntent() {
        return screenCaptureIntent;
    }

    /**
     * Hands the stored intent out once. Later calls return null until another grant stores a new
     * one.
     */
    public static Intent takeScreenCaptureIntent() {
        Intent intent = screenCaptureIntent;
        screenCaptureIntent = null;
        return intent;
    }

    @Override
    public void onResume() {

    }

    @Override
    public void onPause() {

    }

    @Override
    public void onDestroy() {

    }

    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case SCREEN_CAPTURE_PERMISSION_REQUEST:
                if (resultCode == Activity.RESULT_OK) {
                    Cocos2dxActivity context = (Cocos2dxActivity) Cocos2dxActivity.getContext();
                    // Kept for screenCaptureIntent and takeScreenCaptureIntent; on a denial the
                    // earlier value is left as it was.
                    screenCaptureIntent = data;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // Stopping before starting restarts the service even when it is already
                        // running.
                        context.stopService(new Intent(context, ScreenCastForegroundService.class));
                        context.startService(new Intent(context, ScreenCastForegroundService.class));
                    }
                    VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.SUCCESS);
                } else {
                    VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED,
                        ErrorCode.NEED_SCREEN_CAPTURE_PERMISSION);
                }

                return true;
        }

        return false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The loop stops at the first denial and sends a single error. Index 0 under the camera
        // code means camera, and any other denial means microphone. If nothing is denied,
        // including an empty grantResults array, SUCCESS is sent.
        if (requestCode == CAMERA_CAPTURE_PERMISSION_REQUEST || requestCode == AUDIO_RECORD_PERMISSION_REQUEST) {
            boolean grantAllPermission = true;
            for (int i = 0; i < grantResults.length; i++) {
                if (grantResults[i] == PackageManager.PERMISSION_DENIED) {
                    grantAllPermission = false;
                    VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED,
                            (requestCode == CAMERA_CAPTURE_PERMISSION_REQUEST && i == 0) ? ErrorCode.NEED_CAMERA_PERMISSION : ErrorCode.NEED_RECORD_AUDIO_PERMISSION);
                    break;
                }
            }
            if (grantAllPermission) VoiceVideo.dispatchCustomEvent(VoiceVideoEvent.VOICE_VIDEO_PERMISSION_CHANGED, ErrorCode.SUCCESS);
        }
    }

    /**
     * Results are dispatched only while the singleton is registered as a listener.
     */
    static void initialize() {
        PluginWrapper.addListener(instance);
    }

    static void shutdown() {
        PluginWrapper.removeListener(instance);
    }

    /**
     * Static initialisation sets this when the class loads, before initialize or shutdown can run.
     */
    private static final VoiceVideoPermission instance = new VoiceVideoPermission();
}
