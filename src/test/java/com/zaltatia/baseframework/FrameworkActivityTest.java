/*
 * Launches AppActivity with crafted intents and checks what FrameworkActivity makes of them. It
 * covers the values copied into PlatformWrapper, the notification extras it blanks, the tracking
 * requests that reach the TrackingServerRule server, the deferred Facebook link, the script
 * bridge's gate and two device checks. Each test builds its own activity through launch. tearDown
 * destroys that activity and clears the deferred link, so one test's link cannot reach the next
 * launch.
 */
package com.zaltatia.baseframework;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TrackingServerRule.param;
import static testsupport.TrackingServerRule.to;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.util.Base64;

import com.facebook.applinks.AppLinkData;

import java.lang.reflect.Field;
import java.security.MessageDigest;
import java.util.List;

import gsn.game.zingplaynew.AppActivity;

import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PlatformWrapper;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import standin.server.TrackingServer.Request;
import testsupport.Script;
import testsupport.TrackingServerRule;

@RunWith(RobolectricTestRunner.class)
public class FrameworkActivityTest {
    /**
     * Request paths as the rule records them, host first: the portal log that records notification
     * opens, and the direct-client log that carries SOURCE requests.
     */
    static final String PORTAL = "/portal-sea.portal.example/api/log/logclient2";
    static final String SOURCE_PATH = "/trackingvn.example/TrackClickInstall/log_directclient.php";

    @Rule
    public TrackingServerRule server = new TrackingServerRule();

    private ActivityController<AppActivity> controller;

    /**
     * setup() runs create, start and resume, so every launch-time step has finished when the
     * activity is returned. A null intent launches with Robolectric's default intent.
     */
    private AppActivity launch(Intent intent) {
        controller = Robolectric.buildActivity(AppActivity.class, intent).setup();
        return controller.get();
    }

    /**
     * A notification open carrying all five extras. Only the game ID varies, so tests can tell
     * opens apart.
     */
    private static Intent notification(String gameId) {
        return new Intent(RuntimeEnvironment.getApplication(), AppActivity.class).setAction("resume.notification")
                .putExtra("fromNotification", 1).putExtra("extraDataNotification", "data")
                .putExtra("gameIdNotification", gameId).putExtra("countryIdNotification", "vn")
                .putExtra("notiLabelNotification", "label");
    }

    @After
    public void tearDown() {
        controller.pause().stop().destroy();
        AppLinkData.setDeferredTargetUri(null);
    }

    @Test
    public void aLaunchFromANotificationIsCountedAsOne() {
        // A later plain launch sets typeCameFrom back to 0 instead of keeping the static value
        // left by the first launch.
        launch(new Intent().putExtra("fromNotification", 1));
        assertEquals(1, PlatformWrapper.typeCameFrom);
        controller.pause().stop().destroy();
        launch(null);
        assertEquals(0, PlatformWrapper.typeCameFrom);
    }

    @Test
    public void aNotificationOpenIsCopiedBlankedAndLoggedOnce() {
        AppActivity activity = launch(notification("g7"));
        assertEquals("data", PlatformWrapper.extraDataNotification);
        assertEquals("g7", PlatformWrapper.gameIdNotification);
        assertEquals(1, PlatformWrapper.typeCameFrom);
        // The copied extras are overwritten with empty strings in the held intent, so when resume
        // reads the same intent again it does not count as a new notification open.
        assertEquals("", activity.getIntent().getStringExtra("gameIdNotification"));
        assertEquals("", activity.getIntent().getStringExtra("notiLabelNotification"));

        // The open is logged with action notifyOffline. Its param ends with OPEN, game ID, country
        // and label, joined by $.
        Request open = server.await(to(PORTAL, null), 1).get(0);
        assertEquals("notifyOffline", param(open.body, "action"));
        assertTrue(param(open.body, "param").endsWith("$OPEN$g7$vn$label"));
        // The resume re-reads the blanked intent, and idle lets any request it might send finish,
        // so a count of one shows that nothing was logged again.
        controller.pause().resume();
        TrackingServerRule.idle();
        assertEquals(1, server.requests(to(PORTAL, null)).size());
    }

    @Test
    public void theDeepLinkIsReplacedByANewUriAndRetakenOnlyAfterAReset() {
        AppActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=1")));
        assertEquals("game://open?room=1", PlatformWrapper.deepLink);
        // Each resume reads whatever intent the activity holds now, so swapping the intent changes
        // the deep link.
        activity.setIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("game://open?room=2")));
        controller.pause().resume();
        assertEquals("game://open?room=2", PlatformWrapper.deepLink);

        // The next resume clears the reset flag and takes the deep link again from the held
        // intent, which still carries room=2.
        PlatformWrapper.isResetDeepLink = true;
        controller.pause().resume();
        assertFalse(PlatformWrapper.isResetDeepLink);
        assertEquals("game://open?room=2", PlatformWrapper.deepLink);
    }

    @Test
    public void aStoredFacebookSourceIsTrackedAtLaunch() throws Exception {
        // The stored source is sent at launch as a SOURCE request of type FB. This relies on
        // AppActivity initialising the tracker before FrameworkActivity's onCreate.
        RuntimeEnvironment.getApplication().getSharedPreferences("fb_tracking", Context.MODE_PRIVATE)
                .edit().putString("sourceFB", "fbstored").commit();
        launch(null);
        JSONObject source = new JSONObject(param(server.await(to(SOURCE_PATH, "SOURCE"), 1).get(0).query, "sourceinfo"));
        assertEquals("FB", source.getString("Type"));
        assertEquals("fbstored", source.getString("Source"));
    }

    @Test
    public void aDeferredAdLinkStoresAndTracksItsSource() throws Exception {
        // A deferred link with source=ads becomes FacebookWrapper's deep link and is saved and
        // tracked as fbads.
        AppLinkData.setDeferredTargetUri(Uri.parse("https://game.example/open?source=ads"));
        launch(null);
        assertEquals("https://game.example/open?source=ads", FacebookWrapper.deepLink);
        assertEquals("fbads", RuntimeEnvironment.getApplication().getSharedPreferences("fb_tracking", Context.MODE_PRIVATE)
                .getString("sourceFB", ""));
        JSONObject source = new JSONObject(param(server.await(to(SOURCE_PATH, "SOURCE"), 1).get(0).query, "sourceinfo"));
        assertEquals("fbads", source.getString("Source"));
        controller.pause().stop().destroy();

        RuntimeEnvironment.getApplication().getSharedPreferences("fb_tracking", Context.MODE_PRIVATE).edit().clear().commit();
        // A link without a source parameter, on emptied preferences, stores no source at all.
        AppLinkData.setDeferredTargetUri(Uri.parse("https://game.example/open"));
        launch(null);
        assertFalse(RuntimeEnvironment.getApplication().getSharedPreferences("fb_tracking", Context.MODE_PRIVATE).contains("sourceFB"));
    }

    @Test
    public void aNewIntentIsProcessedAndTheScriptToldOfTheOpen() {
        AppActivity activity = launch(new Intent(Intent.ACTION_VIEW, Uri.parse("game://lobby")));
        JavascriptJavaBridge.loadJsDone();
        ShadowLog.clear();
        controller.newIntent(notification("g8"));
        assertEquals("", activity.getIntent().getStringExtra("gameIdNotification"));
        assertEquals(List.of("PlatformWrapper.onOpenGame(\"game:\\/\\/lobby\",1,\"data\",\"g8\")"), Script.calls());
        server.await(to(PORTAL, null), 1);
    }

    @Test
    public void theScriptBridgeDropsCallsUntilTheScriptHasLoaded() throws Exception {
        AppActivity activity = launch(null);
        // Reflection sets the bridge's private isInited flag back to false, its state before the
        // script has loaded.
        Field inited = JavascriptJavaBridge.class.getDeclaredField("isInited");
        inited.setAccessible(true);
        inited.setBoolean(null, false);
        ShadowLog.clear();
        // The call made while the flag is false is not queued either: after loadJsDone, only the
        // second call shows.
        JavascriptJavaBridge.execute(activity, "game.onEvent", "1");
        assertTrue(Script.calls().isEmpty());
        JavascriptJavaBridge.loadJsDone();
        JavascriptJavaBridge.execute(activity, "game.onEvent", "\"a\",2");
        // The arguments string goes between the parentheses unchanged.
        assertEquals(List.of("game.onEvent(\"a\",2)"), Script.calls());
    }

    @Test
    public void playServicesAreCheckedAndTheirAbsenceShownInADialog() {
        AppActivity activity = launch(null);
        // Robolectric installs no Play services package, so the check fails and shows an alert
        // whose message mentions what is missing.
        assertFalse(activity.checkPlayServices());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(shadowOf(dialog).getMessage().toString().contains("missing"));

        PackageInfo playServices = new PackageInfo();
        playServices.packageName = "com.google.android.gms";
        shadowOf(activity.getPackageManager()).installPackage(playServices);
        assertTrue(activity.checkPlayServices());
    }

    @Test
    public void theHashKeyIsTheBase64Sha1OfTheFirstSignature() throws Exception {
        AppActivity activity = launch(null);
        PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // With no signatures, the key is an empty string.
        info.signatures = new Signature[0];
        assertEquals("", activity.getApplicationHashKey());
        byte[] certificate = {1, 2, 3, 4};
        info.signatures = new Signature[]{new Signature(certificate)};
        // NO_WRAP matters because the default Base64 flags would append a line break to the key.
        assertEquals(Base64.encodeToString(MessageDigest.getInstance("SHA-1").digest(certificate), Base64.NO_WRAP),
                activity.getApplicationHashKey());
    }
}
