/*
 * Launches the app's activity once and checks that start-up wires everything to it. The screen is
 * kept on, the app, framework and tracker all share this instance, and the Cocos2d-x GL view is
 * the first child of the frame layout. It then denies a camera permission request and checks that
 * a voice-video permission change event is logged.
 */
package gsn.game.zingplaynew;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.view.WindowManager;

import com.evvito.voicevideo.VoiceVideoPermission;
import com.zaltatia.baseframework.FrameworkActivity;
import com.zaltatia.baseframework.JavascriptJavaBridge;
import com.zaltatia.tracker.GSNTracker;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest {
    @Test
    public void launchRunsTheFrameworkThrough() {
        // A device with Google Play services.
        PackageInfo playServices = new PackageInfo();
        // Registering this package makes the device appear to have the services before the
        // activity is built.
        playServices.packageName = "com.google.android.gms";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(playServices);
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();

        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertSame(activity, AppActivity.instance);
        assertSame(activity, FrameworkActivity.getMainActivity());
        assertSame(activity, GSNTracker.getActivity());
        assertTrue(activity.getFrameLayout().getChildAt(0) instanceof Cocos2dxGLSurfaceView);
        assertEquals("gsn.game.zingplaynew", activity.getPackageName());

        JavascriptJavaBridge.loadJsDone();
        // The log is cleared after loadJsDone so that only messages from the permission result can
        // match below.
        ShadowLog.clear();
        activity.onRequestPermissionsResult(VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST,
                new String[]{"android.permission.CAMERA"}, new int[]{PackageManager.PERMISSION_DENIED});
        // Any log entry of any tag that mentions the change event is enough to pass.
        assertTrue(ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("VOICE_VIDEO_PERMISSION_CHANGED")));
    }
}
