/*
 * Drives the voice and video permission flow through a fully launched AppActivity. Each test calls
 * VoiceVideoPermission directly, or feeds permission and activity results back through the
 * activity, then checks the requests Robolectric recorded and the script calls listed by
 * Script.calls(). The module is initialised by the activity's onCreate and shut down by its
 * onDestroy, so setup and tearDown bracket each test with one registration.
 */
package com.evvito.voicevideo;

import static android.Manifest.permission.CAMERA;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.content.pm.PackageManager.PERMISSION_DENIED;
import static android.content.pm.PackageManager.PERMISSION_GRANTED;
import static com.evvito.voicevideo.VoiceVideoPermission.AUDIO_RECORD_PERMISSION_REQUEST;
import static com.evvito.voicevideo.VoiceVideoPermission.CAMERA_CAPTURE_PERMISSION_REQUEST;
import static com.evvito.voicevideo.VoiceVideoPermission.SCREEN_CAPTURE_PERMISSION_REQUEST;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.content.Intent;

import com.zaltatia.baseframework.JavascriptJavaBridge;

import java.util.List;

import gsn.game.zingplaynew.AppActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;

import testsupport.Script;

@RunWith(RobolectricTestRunner.class)
public class VoiceVideoPermissionTest {
    private ActivityController<AppActivity> controller;
    private AppActivity activity;

    @Before
    public void launch() {
        controller = Robolectric.buildActivity(AppActivity.class).setup();
        activity = controller.get();
        // The bridge drops every call made before loadJsDone, as FrameworkActivityTest shows, so
        // without this no event would reach Script.calls(). Clearing the log afterwards leaves
        // only the calls each test makes.
        JavascriptJavaBridge.loadJsDone();
        ShadowLog.clear();
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
    }

    /**
     * Builds the exact string that VoiceVideo.dispatchCustomEvent sends: the JSON-quoted event
     * name, a comma, then the code. For example, event(2) gives
     * VoiceVideo.dispatchCustomEvent("VOICE_VIDEO_PERMISSION_CHANGED",2).
     */
    private static String event(int errorCode) {
        return "VoiceVideo.dispatchCustomEvent(\"VOICE_VIDEO_PERMISSION_CHANGED\"," + errorCode + ")";
    }

    @Test
    public void missingPermissionsAreAskedForAndAHeldPairLeadsToScreenCapture() {
        ShadowActivity shadow = shadowOf(activity);
        // With neither permission held, both are asked for in one request under the camera request
        // code, and true reports that a runtime request went out.
        assertTrue(VoiceVideoPermission.requestPermission(false));
        assertEquals(CAMERA_CAPTURE_PERMISSION_REQUEST, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{CAMERA, RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);

        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Holding only the camera narrows the request to audio alone, under the audio request
        // code. The reverse pair below asks for the camera alone.
        application.grantPermissions(CAMERA);
        assertTrue(VoiceVideoPermission.requestPermission(true));
        assertEquals(AUDIO_RECORD_PERMISSION_REQUEST, shadow.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[]{RECORD_AUDIO}, shadow.getLastRequestedPermission().requestedPermissions);
        application.denyPermissions(CAMERA);
        application.grantPermissions(RECORD_AUDIO);
        assertTrue(VoiceVideoPermission.requestPermission(true));
        assertArrayEquals(new String[]{CAMERA}, shadow.getLastRequestedPermission().requestedPermissions);
        // Each permission request was also recorded as a started activity. Draining them all
        // leaves the screen capture consent as the next started activity.
        while (shadow.getNextStartedActivityForResult() != null) {
            // drops the permission dialogs
        }

        application.grantPermissions(CAMERA);
        // With both permissions held, no runtime request is made, so the result is false and the
        // screen capture consent is started under its own request code.
        assertFalse(VoiceVideoPermission.requestPermission(true));
        assertEquals(SCREEN_CAPTURE_PERMISSION_REQUEST, shadow.getNextStartedActivityForResult().requestCode);
    }

    @Test
    public void permissionResultsReachTheScriptWithTheFirstDenial() {
        String[] both = {CAMERA, RECORD_AUDIO};
        // Each result gives one event. Its code names the first denied permission in array order,
        // or SUCCESS if none is denied: both granted gives 0, both denied gives 1 because the
        // camera comes first, and granted then denied gives 2.
        activity.onRequestPermissionsResult(CAMERA_CAPTURE_PERMISSION_REQUEST, both, new int[]{PERMISSION_GRANTED, PERMISSION_GRANTED});
        activity.onRequestPermissionsResult(CAMERA_CAPTURE_PERMISSION_REQUEST, both, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        activity.onRequestPermissionsResult(CAMERA_CAPTURE_PERMISSION_REQUEST, both, new int[]{PERMISSION_GRANTED, PERMISSION_DENIED});
        activity.onRequestPermissionsResult(AUDIO_RECORD_PERMISSION_REQUEST, new String[]{RECORD_AUDIO}, new int[]{PERMISSION_DENIED});
        // Android delivers empty arrays when a request is interrupted. With no entry denied, this
        // counts as SUCCESS.
        activity.onRequestPermissionsResult(CAMERA_CAPTURE_PERMISSION_REQUEST, new String[0], new int[0]);
        // The screen capture code is not a runtime permission request, so this call sends nothing:
        // six calls, five events.
        activity.onRequestPermissionsResult(SCREEN_CAPTURE_PERMISSION_REQUEST, both, new int[]{PERMISSION_DENIED, PERMISSION_DENIED});
        assertEquals(List.of(event(ErrorCode.SUCCESS), event(ErrorCode.NEED_CAMERA_PERMISSION),
                event(ErrorCode.NEED_RECORD_AUDIO_PERMISSION), event(ErrorCode.NEED_RECORD_AUDIO_PERMISSION),
                event(ErrorCode.SUCCESS)), Script.calls());
    }

    @Test
    public void aScreenCaptureGrantIsKeptAndStartsTheForegroundService() {
        Intent grant = new Intent("grant");
        // The grant is kept as the very Intent passed in, which assertSame checks.
        activity.onActivityResult(SCREEN_CAPTURE_PERMISSION_REQUEST, Activity.RESULT_OK, grant);
        assertSame(grant, VoiceVideoPermission.screenCaptureIntent());
        // screenCaptureIntent only reads the kept grant, while take hands it over and clears it,
        // so a second take gives null.
        assertSame(grant, VoiceVideoPermission.takeScreenCaptureIntent());
        assertNull(VoiceVideoPermission.takeScreenCaptureIntent());
        ShadowApplication application = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric recorded a stop before the start: the grant stops any running
        // ScreenCastForegroundService and then starts it again.
        assertEquals(ScreenCastForegroundService.class.getName(), application.getNextStoppedService().getComponent().getClassName());
        Intent started = application.getNextStartedService();
        assertEquals(ScreenCastForegroundService.class.getName(), started.getComponent().getClassName());

        // Runs onStartCommand once on the started intent. It must leave the service in the
        // foreground with an ongoing notification.
        ScreenCastForegroundService service = Robolectric.buildService(ScreenCastForegroundService.class, started).create().startCommand(0, 1).get();
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull(notification);
        assertTrue((notification.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertFalse(shadowOf(service).isForegroundStopped());

        // A cancelled consent sends code 3. With the grant's SUCCESS, the script has now heard two
        // events.
        activity.onActivityResult(SCREEN_CAPTURE_PERMISSION_REQUEST, Activity.RESULT_CANCELED, null);
        assertEquals(List.of(event(ErrorCode.SUCCESS), event(ErrorCode.NEED_SCREEN_CAPTURE_PERMISSION)), Script.calls());

        // After shutdown, activity results are no longer heard: a grant is neither kept nor
        // reported.
        VoiceVideo.shutdown();
        activity.onActivityResult(SCREEN_CAPTURE_PERMISSION_REQUEST, Activity.RESULT_OK, grant);
        assertNull(VoiceVideoPermission.screenCaptureIntent());
        assertEquals(2, Script.calls().size());
        // Registers the module again so that tearDown's destroy shuts down a live registration, as
        // in the other tests.
        VoiceVideo.initialize();
    }
}
