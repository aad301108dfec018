/*
 * Drives the static ZPJNI bridge through a launched AppActivity and checks what it does on the
 * device and on the network. Device side, the test reads the intents the activity starts, the
 * clipboard, toasts, device facts and the vibrator from Robolectric shadows. Network side, the
 * tracking rule starts a server for each test, and log calls are checked by the requests that
 * reach it. They are matched by path and actiontype and awaited while the main looper is idled.
 * The activity is launched before each test because every ZPJNI call here acts through it.
 */
package gsn.evvito.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testsupport.TrackingServerRule.param;
import static testsupport.TrackingServerRule.to;

import android.Manifest;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import java.util.List;

import gsn.game.zingplaynew.AppActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowTelephonyManager;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVibrator;

import standin.server.TrackingServer.Request;
import testsupport.TrackingServerRule;

@RunWith(RobolectricTestRunner.class)
public class ZPJNITest {
    /**
     * Path parts matched by substring; tracker events land on the first and debug logs on the
     * second.
     */
    static final String REQUEST = "/trackingvn.example/TrackClickInstall/log_directclient.php";
    static final String DEBUG = "/trackingvn.example/TrackClickInstall/log_direct_debug.php";

    @Rule
    public TrackingServerRule server = new TrackingServerRule();

    private AppActivity activity;
    private ShadowActivity shadow;

    @Before
    public void launch() {
        // Launching with setup runs the full lifecycle, so the app's static activity reference is
        // set before any ZPJNI call.
        activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        shadow = shadowOf(activity);
    }

    @Test
    public void callPhoneNumberDialsTheNumber() {
        ZPJNI.callPhoneNumber("0901234567");
        Intent call = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0901234567", call.getDataString());
    }

    @Test
    public void urlsAreOpenedInAViewer() {
        ZPJNI.openURL("https://game.example/news");
        Intent view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game.example/news", view.getDataString());
        ZPJNI.openURLUpdate("https://game.example/update");
        view = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://game.example/update", view.getDataString());
    }

    @Test
    public void openAppStartsAnInstalledAppWithTheSupportExtrasElseItsStorePage() {
        // The support app is registered with a launcher activity, so it counts as installed and
        // openApp can start it directly.
        installLauncher("com.support.app", "com.support.app.Main");
        ZPJNI.openApp("com.support.app", "player1");
        Intent open = shadow.getNextStartedActivity();
        assertEquals(new ComponentName("com.support.app", "com.support.app.Main"), open.getComponent());
        // The support content starts with the game version and account lines; the account and this
        // app's package name are also passed as separate extras.
        assertTrue(open.getStringExtra("HoTroInterContent").startsWith("GameVersion: Portal 1\nAccount: player1\n"));
        assertEquals("player1", open.getStringExtra("Account"));
        assertEquals("gsn.game.zingplaynew", open.getStringExtra("PackageName"));

        // For a package that is not installed, openApp opens the store page instead, in a new
        // task.
        ZPJNI.openApp("com.missing.app", "player1");
        Intent store = shadow.getNextStartedActivity();
        assertEquals("market://details?id=com.missing.app", store.getDataString());
        assertTrue((store.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);

        // Once activities must resolve, nothing handles the store link, so openApp starts nothing
        // and does not throw into the test.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ZPJNI.openApp("com.missing.app", "player1");
        assertNull(shadow.getNextStartedActivity());
    }

    @Test
    public void onlyAnAppWithALaunchIntentCountsAsInstalled() {
        installLauncher("com.support.app", "com.support.app.Main");
        // This package is installed but has no launcher activity. isAppInstalled and
        // checkInstallApp both treat it as not installed, just like a package that is absent.
        PackageInfo noLauncher = new PackageInfo();
        noLauncher.packageName = "com.no.launcher";
        shadowOf(activity.getPackageManager()).installPackage(noLauncher);
        assertTrue(ZPJNI.isAppInstalled("com.support.app"));
        assertTrue(ZPJNI.checkInstallApp("com.support.app"));
        assertFalse(ZPJNI.isAppInstalled("com.no.launcher"));
        assertFalse(ZPJNI.checkInstallApp("com.no.launcher"));
        assertFalse(ZPJNI.checkInstallApp("com.missing.app"));
    }

    /**
     * Registers the package, an activity and a MAIN/LAUNCHER intent filter for it, which is what
     * the package manager needs to produce a launch intent.
     */
    private void installLauncher(String packageName, String className) {
        ComponentName component = new ComponentName(packageName, className);
        ShadowPackageManager packageManager = shadowOf(activity.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        packageManager.installPackage(info);
        packageManager.addActivityIfNotPresent(component);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(component, filter);
    }

    @Test
    public void sendMessageOpensTheMessagingAppOrSaysItCannot() {
        ZPJNI.sendMessage("0901234567", "hello");
        Intent sms = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        assertEquals("smsto:0901234567", sms.getDataString());
        assertEquals("hello", sms.getStringExtra("sms_body"));

        // With no messaging app able to resolve the intent, sendMessage shows a toast instead of
        // starting an activity.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ZPJNI.sendMessage("0901234567", "hello");
        assertEquals("Device not support sms!", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void sendEmailOffersAChooserOfMailApps() {
        ZPJNI.sendEmail("help@game.example", "Subject", "Body");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The mail intent is wrapped inside the chooser, so its fields are read from the chooser's
        // EXTRA_INTENT.
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("message/rfc822", mail.getType());
        assertArrayEquals(new String[]{"help@game.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals("Subject", mail.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Body", mail.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void sendLinkOffersAChooserUnderTheGivenTitle() {
        ZPJNI.sendLink("https://game.example/invite", "Share with");
        Intent chooser = shadow.getNextStartedActivity();
        assertEquals("Share with", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent text = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", text.getType());
        assertEquals("https://game.example/invite", text.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void copy2ClipboardKeepsTheContentUnderTheLabel() {
        ZPJNI.copy2Clipboard("Copied", "CODE123");
        // The clip is checked under both its label and its text, and the label is also shown as a
        // toast.
        ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals("Copied", clipboard.getPrimaryClip().getDescription().getLabel().toString());
        assertEquals("CODE123", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
        assertEquals("Copied", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deviceFactsAreReadFromTheDevice() {
        // getIMEI reports the secure ANDROID_ID setting, not a telephony identifier.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3");
        ShadowBuild.setModel("Phone X");
        shadowOf(((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).getConnectionInfo()).setMacAddress("02:00:00:00:00:01");
        assertEquals("a1b2c3", ZPJNI.getIMEI());
        assertEquals("Phone X", ZPJNI.getPhoneModel());
        assertEquals(String.valueOf(Build.VERSION.SDK_INT), ZPJNI.getOsVersion());

        ShadowTelephonyManager telephony = shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE));
        // Even with both phone permissions granted, getPhoneNumber gives "" until a line number is
        // set.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE, Manifest.permission.READ_PHONE_NUMBERS);
        assertEquals("", ZPJNI.getPhoneNumber());
        telephony.setLine1Number("0909000111");
        assertEquals("0909000111", ZPJNI.getPhoneNumber());
        // getTelephoneInfo gives the operator "45204" while slot 0 is ready and slot 1 absent.
        // Once slot 1 is ready as well, it gives "".
        telephony.setNetworkOperator("45204");
        telephony.setSimState(0, TelephonyManager.SIM_STATE_READY);
        telephony.setSimState(1, TelephonyManager.SIM_STATE_ABSENT);
        assertEquals("45204", ZPJNI.getTelephoneInfo());
        telephony.setSimState(1, TelephonyManager.SIM_STATE_READY);
        assertEquals("", ZPJNI.getTelephoneInfo());

        // The vibrator shadow records both that vibration started and the duration passed in.
        ZPJNI.vibrate(300);
        ShadowVibrator vibrator = shadowOf((android.os.Vibrator) activity.getSystemService(Context.VIBRATOR_SERVICE));
        assertTrue(vibrator.isVibrating());
        assertEquals(300, vibrator.getMilliseconds());
    }

    @Test
    public void versionsAreTheManifests() throws Exception {
        // These values come from the test manifest's version name, version code and a version
        // string.
        assertEquals("1.0.1", ZPJNI.getVersionString());
        assertEquals("1", ZPJNI.getVersionCode());
        assertEquals("v1.0", ZPJNI.getVersion());
    }

    /**
     * sendLogin reaches the event path as a LOGIN action, and await idles the looper until one
     * such request arrives.
     */
    @Test
    public void trackerBridgesReachTheTrackersServer() {
        ZPJNI.sendLogin("token", "user", "game", "server");
        server.await(to(REQUEST, "LOGIN"), 1);

        // "yes" does not switch debug logging on; after idling, no debug request exists.
        ZPJNI.enableGSNLog("yes");
        ZPJNI.logLoadStart();
        TrackingServerRule.idle();
        assertTrue(server.requests(to(DEBUG, null)).isEmpty());
        // Once "1" is given, each of the seven log calls sends one debug request, and they arrive
        // in call order. Index 1 is the successful load, index 2 the failed one, index 4 the
        // script error and index 6 the login failure.
        ZPJNI.enableGSNLog("1");
        ZPJNI.logLoadStart();
        ZPJNI.logLoadSuccess("1");
        ZPJNI.logLoadSuccess("no");
        ZPJNI.logUpdateError("bad zip");
        ZPJNI.logJSError("undefined is not a function", "main.js", "42", "7");
        ZPJNI.logLoadImageFail("icon.png");
        ZPJNI.logLoginFail("token", "user", "pid", "sid");
        List<Request> logs = server.await(to(DEBUG, null), 7);
        // logLoadSuccess("1") sends Message SKIP_UPDATE, while "no" sends an empty Message.
        assertEquals("SKIP_UPDATE", param(logs.get(1).query, "Message"));
        assertEquals("", param(logs.get(2).query, "Message"));
        assertEquals("main.js", param(logs.get(4).query, "FileName"));
        assertEquals("42", param(logs.get(4).query, "LineNo"));
        assertEquals("undefined is not a function", param(logs.get(4).query, "ErrorMessage"));
        // logJSError's fourth argument travels as versionCode.
        assertEquals("7", param(logs.get(4).query, "versionCode"));
        // logLoginFail sends its third argument as AccountName.
        assertEquals("pid", param(logs.get(6).query, "AccountName"));

        // "0" switches debug logging off again: after another load start the count stays at seven.
        ZPJNI.enableGSNLog("0");
        ZPJNI.logLoadStart();
        TrackingServerRule.idle();
        assertEquals(7, server.requests(to(DEBUG, null)).size());
    }
}
