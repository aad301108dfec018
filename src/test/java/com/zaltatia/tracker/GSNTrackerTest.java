/*
 * Runs GSNTracker against the TrackingServerRule server. Each test starts a plain activity with
 * Wi-Fi connected, initialises the tracker on it and reads the requests sent, matched by path and
 * action type through to(). Sending happens off the test thread, so tests wait with await or
 * until, and they advance the main looper's clock to fire timed work such as the alive loop and
 * the bulk flush. The activity's private preferences hold the tracker's flags and cached sources,
 * which the tests read to see what has been acknowledged.
 */
package com.zaltatia.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TrackingServerRule.connectWifi;
import static testsupport.TrackingServerRule.md5;
import static testsupport.TrackingServerRule.param;
import static testsupport.TrackingServerRule.to;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.os.Looper;

import com.google.android.finsky.externalreferrer.IGetInstallReferrerService;

import java.net.URLDecoder;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import standin.server.TrackingServer.Request;
import testsupport.TrackingServerRule;

@RunWith(RobolectricTestRunner.class)
public class GSNTrackerTest {
    static final String REQUEST = "/trackingvn.example/TrackClickInstall/log_directclient.php";
    static final String DEBUG = "/trackingvn.example/TrackClickInstall/log_direct_debug.php";
    static final String STEP = "/trackingvn.example/TrackClickInstall/log_directstep.php";
    static final String BULK = "/trackingvn.example/ClientZP/log_bulk.php";

    @Rule
    public TrackingServerRule server = new TrackingServerRule();

    private Activity activity;

    /**
     * Returns the activity's own preferences, where the KEY_ constants are read to see what the
     * tracker stored.
     */
    private SharedPreferences start() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        connectWifi(activity.getApplicationContext(), "192.168.1.20");
        GSNTracker.initTracker(activity);
        return activity.getPreferences(Activity.MODE_PRIVATE);
    }

    @Test
    public void sendTrackingSendsInstallOnFirstOpenThenActiveAndResendsACachedSource() throws Exception {
        SharedPreferences prefs = start();
        // A first open sends INSTALL with device info, the Wi-Fi IP and a 32-digit lowercase hex
        // signature. The first-open flag is cleared only after that, so the test polls for it.
        GSNTracker.sendTracking();
        Request install = server.await(to(REQUEST, "INSTALL"), 1).get(0);
        assertTrue(new JSONObject(param(install.query, "deviceinfo")).has("DeviceID"));
        assertEquals("192.168.1.20", param(install.query, "IP"));
        assertTrue(param(install.query, "sig").matches("[0-9a-f]{32}"));
        server.until(() -> !prefs.getBoolean(GSNTracker.KEY_FIRST_OPEN, true));

        // A source cached URL-encoded is sent again, decoded, on the next init and sendTracking.
        // That open sends ACTIVE and no second INSTALL.
        prefs.edit().putString(GSNTracker.KEY_SOURCE, "%7B%22Source%22%3A%22cached%22%7D").commit();
        GSNTracker.initTracker(activity);
        GSNTracker.sendTracking();
        server.await(to(REQUEST, "ACTIVE"), 1);
        Request source = server.await(to(REQUEST, "SOURCE"), 1).get(0);
        assertEquals("{\"Source\":\"cached\"}", param(source.query, "sourceinfo"));
        assertEquals(1, server.requests(to(REQUEST, "INSTALL")).size());
    }

    @Test
    public void sourcesAreSentUntilAcknowledgedAndTheListenerHearsThem() throws Exception {
        SharedPreferences prefs = start();
        List<String> heard = new ArrayList<>();
        GSNTracker.setListener(heard::add);
        // Empty and null values send nothing and reach no listener, as the final tally of heard
        // values shows.
        GSNTracker.install("", "1", "2", "0");
        GSNTracker.install(null);
        GSNTracker.installSource("");
        GSNTracker.installSourceFB(null);

        // The four-argument form adds click time, install time and the instant flag as strings.
        // KEY_SOURCE stays cached until the server acknowledges.
        GSNTracker.install("utm_source=a", "100", "200", "0");
        GSNTracker.install("utm_source=b");
        GSNTracker.installSource("utm_source=c");
        assertTrue(prefs.contains(GSNTracker.KEY_SOURCE));
        List<Request> sent = server.await(to(REQUEST, "SOURCE"), 3);
        JSONObject full = new JSONObject(param(sent.get(0).query, "sourceinfo"));
        assertEquals("utm_source=a", full.getString("Source"));
        assertEquals("100", full.getString("ReferrerClick"));
        assertEquals("200", full.getString("AppInstall"));
        assertEquals("0", full.getString("InstantLaunch"));
        assertEquals("utm_source=b", new JSONObject(param(sent.get(1).query, "sourceinfo")).getString("Source"));
        // installSource sends its source as type GG.
        assertEquals("GG", new JSONObject(param(sent.get(2).query, "sourceinfo")).getString("Type"));
        // Acknowledgement sets KEY_SOURCE_LOG and removes the cached source.
        server.until(() -> prefs.getBoolean(GSNTracker.KEY_SOURCE_LOG, false));
        assertFalse(prefs.contains(GSNTracker.KEY_SOURCE));

        // The Facebook source has its own cache, kept URL-encoded as JSON of type FB, and its own
        // acknowledgement flag.
        GSNTracker.installSourceFB("fbads");
        JSONObject kept = new JSONObject(URLDecoder.decode(prefs.getString(GSNTracker.KEY_SOURCE_FB, "{}"), "utf-8"));
        assertEquals("FB", kept.getString("Type"));
        assertEquals("fbads", kept.getString("Source"));
        Request fb = server.await(to(REQUEST, "SOURCE"), 4).get(3);
        assertEquals("FB", new JSONObject(param(fb.query, "sourceinfo")).getString("Type"));
        server.until(() -> prefs.getBoolean(GSNTracker.KEY_SOURCE_FB_LOG, false));
        assertFalse(prefs.contains(GSNTracker.KEY_SOURCE_FB));

        // With both flags set, new sources send nothing, so the count stays at four. The listener
        // still hears every non-empty source, six in all.
        GSNTracker.install("utm_source=d");
        GSNTracker.installSourceFB("fbx");
        TrackingServerRule.idle();
        assertEquals(4, server.requests(to(REQUEST, "SOURCE")).size());
        assertEquals(List.of("utm_source=a", "utm_source=b", "utm_source=c", "fbads", "utm_source=d", "fbx"), heard);
    }

    @Test
    public void loginStartsTheAliveLoopUntilItIsDisabled() throws Exception {
        start();
        GSNTracker.setTimeAliveInterval(1000);
        GSNTracker.login("42", "EMAIL", "2020-01-01", "Player One");
        JSONObject account = new JSONObject(param(server.await(to(REQUEST, "LOGIN"), 1).get(0).query, "accountinfo"));
        assertEquals("42", account.getString("AccountID"));
        assertEquals("EMAIL", account.getString("AccountType"));
        assertEquals("Player One", account.getString("ZingName"));

        // The alive sends are timed on the main looper, so the test advances it a second at a time
        // until two arrive. Each carries the name and ID given at login.
        server.until(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
            return server.requests(to(REQUEST, "ALIVE")).size() >= 2;
        });
        Request alive = server.requests(to(REQUEST, "ALIVE")).get(0);
        assertEquals("Player One", param(alive.query, "ZingName"));
        assertEquals("42", param(alive.query, "ZingID"));

        // Half a second lets a send already in flight land. After that, three more seconds of
        // looper time must add no ALIVE request.
        GSNTracker.setEnableAlive(false);
        Thread.sleep(500);
        int sent = server.requests(to(REQUEST, "ALIVE")).size();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3000));
        Thread.sleep(500);
        assertEquals(sent, server.requests(to(REQUEST, "ALIVE")).size());
    }

    @Test
    public void activeGameAndInstallGameSendUnderTheGivenIds() {
        start();
        // The signature layout matches the services test: partner ID, app name, unique ID, the
        // last six characters of the action time, then the action type.
        GSNTracker.activeGame("Ti\u1ebfn L\u00ean", "7");
        Request active = server.await(to(REQUEST, "ACTIVE"), 1).get(0);
        assertEquals("Ti\u1ebfn L\u00ean", param(active.query, "appname"));
        assertEquals("7", param(active.query, "appVersion"));
        assertEquals("Android", param(active.query, "appOS"));
        String activeTime = param(active.query, "actiontime");
        assertEquals(md5(param(active.query, "partnerid") + "Ti\u1ebfn L\u00ean" + param(active.query, "uniqueid")
                + activeTime.substring(activeTime.length() - 6) + "ACTIVE"), param(active.query, "sig"));

        // installGame also replaces the partner ID, and the signature is built from the given one.
        GSNTracker.installGame("P1", "Blackjack", "3");
        Request install = server.await(to(REQUEST, "INSTALL"), 1).get(0);
        assertEquals("P1", param(install.query, "partnerid"));
        assertEquals("Blackjack", param(install.query, "appname"));
        assertEquals("3", param(install.query, "appVersion"));
        String time = param(install.query, "actiontime");
        assertEquals(md5("P1Blackjack" + param(install.query, "uniqueid") + time.substring(time.length() - 6) + "INSTALL"),
                param(install.query, "sig"));
    }

    @Test
    public void debugLogsAreSentOnlyOnceEnabled() {
        start();
        sendEveryDebugLog();
        TrackingServerRule.idle();
        // With logging off, none of the ten calls reaches any path.
        assertEquals(0, server.requests(r -> true).size());

        GSNTracker.setEnableLog(true);
        sendEveryDebugLog();
        // The six load, update, script, image and login calls go to the debug path in call order.
        // The game step, two screen views and custom log go to the step path.
        List<Request> debug = server.await(to(DEBUG, null), 6);
        assertEquals("LOAD_START", param(debug.get(0).query, "actiontype"));
        assertEquals("SKIP_UPDATE", param(debug.get(1).query, "Message"));
        assertEquals("update failed", param(debug.get(2).query, "ErrorMessage"));
        assertEquals("main.js", param(debug.get(3).query, "FileName"));
        assertEquals("12", param(debug.get(3).query, "LineNo"));
        assertEquals("boom", param(debug.get(3).query, "ErrorMessage"));
        assertEquals("IMAGE_LOADFAIL", param(debug.get(4).query, "actiontype"));
        assertEquals("timeout", param(debug.get(5).query, "ErrorType"));

        List<Request> step = server.await(to(STEP, null), 4);
        assertEquals("lobby", param(step.get(0).query, "StepName"));
        // Each screen view reports the screen before it: first SCREEN_DEFAULT, then Lobby with a
        // non-negative time since it.
        assertEquals("SCREEN_DEFAULT", param(step.get(1).query, "LastScreen"));
        assertEquals("Lobby", param(step.get(2).query, "LastScreen"));
        assertTrue(Long.parseLong(param(step.get(2).query, "TimeLastScreen")) >= 0);
        assertEquals("CUSTOM_LOG", param(step.get(3).query, "actiontype"));
        assertEquals("{\"a\":1}", param(step.get(3).query, "ExtraData"));
    }

    private static void sendEveryDebugLog() {
        GSNTracker.logLoadStart();
        GSNTracker.logLoadSuccess(true);
        GSNTracker.logUpdateError("update failed");
        GSNTracker.logJSError("main.js", "12", "boom", "5");
        GSNTracker.logImageLoadFail("img.png");
        GSNTracker.logLoginFail("zalo", "timeout", "acc", "error");
        GSNTracker.logGameStep("lobby", "start", "ok", "10", "{}");
        GSNTracker.logScreenView("Lobby", "x");
        GSNTracker.logScreenView("Table", "y");
        GSNTracker.logCustom("event", "{\"a\":1}");
    }

    @Test
    public void bulkLogsGivenTogetherLeaveAsOnePost() throws Exception {
        start();
        // Bulk entries are only queued. Nothing reaches the bulk path until the looper advances
        // TIME_INTERVAL_BULK_LOG, and then all five leave in one POST.
        GSNTracker.addLogStepStart("setup", "zone1", "first", "list", "server", "ccu", "popup");
        // The second step of the same group records the first: its StepName is zone2 and its
        // LastStepName zone1.
        GSNTracker.addLogStepStart("setup", "zone2", "first", "list", "server", "ccu", "popup");
        GSNTracker.addLogStepPortalList("games", "news", "banner", "button", "channel", "notify", "money", "stats");
        // A JSON string is queued as given. Text that is not JSON becomes a LOG_DEBUG entry, with
        // the text under DebugString.
        GSNTracker.addBulkLog("{\"ActionType\":\"CUSTOM\",\"ActionData\":{\"k\":\"v\"}}");
        GSNTracker.addBulkLog("not json");
        TrackingServerRule.idle();
        assertEquals(0, server.requests(to(BULK, null)).size());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(GSNTracker.TIME_INTERVAL_BULK_LOG));
        Request bulk = server.await(to(BULK, null), 1).get(0);
        assertEquals("POST", bulk.method);
        String json = param(bulk.body, "BulkJSON");
        JSONArray entries = new JSONArray(json);
        assertEquals(5, entries.length());
        assertEquals("STEP_START", entries.getJSONObject(0).getString("ActionType"));
        assertEquals("zone1", entries.getJSONObject(1).getJSONObject("ActionData").getString("LastStepName"));
        assertEquals("zone2", entries.getJSONObject(1).getJSONObject("ActionData").getString("StepName"));
        assertEquals("STEP_PORTALLISTGAME", entries.getJSONObject(2).getString("ActionType"));
        assertEquals("v", entries.getJSONObject(3).getJSONObject("ActionData").getString("k"));
        assertEquals("LOG_DEBUG", entries.getJSONObject(4).getString("ActionType"));
        assertEquals("not json", entries.getJSONObject(4).getJSONObject("ActionData").getString("DebugString"));
        // The bulk signature ends with the whole BulkJSON rather than an action type, and takes up
        // to the last six characters of AAIDorIDFV; max(0, ...) covers a value shorter than six.
        String aaid = param(bulk.body, "AAIDorIDFV");
        assertEquals(md5(param(bulk.body, "partnerid") + param(bulk.body, "appname") + param(bulk.body, "uniqueid")
                + aaid.substring(Math.max(0, aaid.length() - 6)) + json), param(bulk.body, "sig"));

        // processBulkLog posts a given array at once, without the timer, even when the array is
        // empty.
        GSNTracker.processBulkLog("[]");
        assertEquals("[]", param(server.await(to(BULK, null), 2).get(1).body, "BulkJSON"));
    }

    @Test
    public void eachEnvironmentHasItsOwnServersAndOnlyTheTestOneClearsTheCache() {
        SharedPreferences prefs = start();
        // Indexed by the number changeLocalURL takes, 0 to 4. Environment 0 sends its bulk log to
        // its step path, while the others each have their own host with a bulk path.
        String[] request = {"/203.0.113.28/TrackClickInstall/log_directclient.php", "/trackingvn.example/TrackClickInstall/log_directclient.php",
                "/trackingsea.example/TrackClickInstall/log_directclient.php", "/trackingin.example/TrackClickInstall/log_directclient.php",
                "/trackingbr.example/TrackClickInstall/log_directclient.php"};
        String[] bulk = {"/203.0.113.28/TrackClickInstall/log_directstep.php", "/trackingvn.example/ClientZP/log_bulk.php",
                "/trackingsea.example/ClientZP/log_bulk.php", "/trackingin.example/ClientZP/log_bulk.php",
                "/trackingbr.example/ClientZP/log_bulk.php"};
        // Waiting on each exact path fails if a switch left either the direct request or the bulk
        // POST on another environment's host.
        for (int env = 0; env < request.length; env++) {
            GSNTracker.changeLocalURL(env);
            GSNTracker.activeGame("game", "1");
            GSNTracker.processBulkLog("[]");
            String requestPath = request[env];
            String bulkPath = bulk[env];
            server.await(r -> r.path.equals(requestPath), 1);
            server.await(r -> r.path.equals(bulkPath) && "POST".equals(r.method), 1);
        }

        // The first-open flag, stored once INSTALL completes, shows what clearCache removes: the
        // Vietnam environment keeps it, and the test environment drops it.
        GSNTracker.sendTracking();
        server.until(() -> !prefs.getBoolean(GSNTracker.KEY_FIRST_OPEN, true));
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_VIETNAM);
        GSNTracker.clearCache();
        assertTrue(prefs.contains(GSNTracker.KEY_FIRST_OPEN));
        GSNTracker.changeLocalURL(GSNTracker.LOCAL_TEST);
        GSNTracker.clearCache();
        assertFalse(prefs.contains(GSNTracker.KEY_FIRST_OPEN));
    }

    @Test
    public void thePlayReferrerIsReadAndInstalledOncePerDevice() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Registers the Play Store's referrer service by action and component, and binds it to a
        // local Binder whose c method returns the bundle below.
        String action = "com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE";
        ComponentName service = new ComponentName("com.android.vending",
                "com.google.android.finsky.externalreferrer.GetInstallReferrerService");
        PackageInfo playStore = new PackageInfo();
        playStore.packageName = service.getPackageName();
        playStore.setLongVersionCode(80837300);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        packageManager.installPackage(playStore);
        packageManager.addServiceIfNotPresent(service);
        packageManager.addIntentFilterForService(service, new IntentFilter(action));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(new Intent(action).setComponent(service), service,
                new IGetInstallReferrerService.Stub() {
                    @Override
                    public Bundle c(Bundle request) {
                        // The seconds values and the true flag come back in the SOURCE request as
                        // the strings 100, 200 and 1.
                        Bundle details = new Bundle();
                        details.putString("install_referrer", "utm_source=google&utm_medium=cpc");
                        details.putLong("referrer_click_timestamp_seconds", 100);
                        details.putLong("install_begin_timestamp_seconds", 200);
                        details.putBoolean("google_play_instant", true);
                        return details;
                    }
                });

        // The test never calls install: start() alone reads the referrer from the service and
        // sends it as a source.
        start();
        List<String> heard = new ArrayList<>();
        GSNTracker.setListener(heard::add);
        JSONObject source = new JSONObject(param(server.await(to(REQUEST, "SOURCE"), 1).get(0).query, "sourceinfo"));
        assertEquals("utm_source=google&utm_medium=cpc", source.getString("Source"));
        assertEquals("100", source.getString("ReferrerClick"));
        assertEquals("200", source.getString("AppInstall"));
        assertEquals("1", source.getString("InstantLaunch"));
        assertEquals(List.of("utm_source=google&utm_medium=cpc"), heard);
        assertEquals("utm_source=google&utm_medium=cpc", GSNTracker.getReferrer());
        assertEquals("google", GSNTracker.getReferrerParam("utm_source"));

        // A second init must not install the referrer again. Once getReferrerParam answers, the
        // listener still holds one entry.
        GSNTracker.initTracker(activity);
        GSNTracker.setListener(heard::add);
        server.until(() -> "google".equals(GSNTracker.getReferrerParam("utm_source")));
        assertEquals(1, heard.size());
    }
}
