/*
 * Collects device, network and advertising identifiers once at start-up. It reports install,
 * active, login, install-referrer source, periodic alive and optional debug events to a regional
 * tracking server as signed GET query strings, and sends batched bulk logs as signed POST bodies.
 * Static entry points forward to one instance held in _inst, so initTracker must run first. Each
 * send hops to the activity's UI thread and starts an AsyncTask that does the HTTP call off the
 * main thread; the reply body goes to onResponseService. That callback parses a numeric Result and
 * updates per-activity SharedPreferences flags (first open done, source delivered), or starts the
 * repeating alive timer after a login reply. Most signed requests write the shared actionTime,
 * actionType and signature fields just before building their URL, so those fields hold whatever
 * the latest request put there.
 */
package com.zaltatia.tracker;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Handler;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one instance in the static _inst. The public static methods are thin wrappers that forward
 * to it, and most of them catch exceptions and log instead of throwing. Instance state is written
 * by the static setters and read when each URL is built, so a setter called after a send only
 * affects later sends.
 */
public class GSNTracker {

    /**
     * TrackerService
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {
        private String actionType = "";
        private String uniqueAction = "";

        /**
         * Expects params as [url, actionType, optional suffix]. A missing entry raises
         * ArrayIndexOutOfBoundsException, which is caught, and the url or type falls back to an
         * empty string. The response body is read line by line and joined with no separators, so a
         * multi-line body arrives as one line. On any network or read failure the stack trace is
         * printed and an empty string is returned. onResponseService then fails to parse that and
         * ignores it.
         */
        @Override
        protected String doInBackground(String... params) {
            String kq = "";
            String url = "";
            try {
                url = params[0];
            } catch (Exception e) {
            }
            try {
                actionType = params[1];
            } catch (Exception e) {
                actionType = "";
            }
            try {
                // Only the Facebook source send passes a third value. In onPostExecute it is
                // appended to actionType, turning SOURCE into SOURCEFB, which is the key
                // onResponseService uses to tell the two source flows apart.
                uniqueAction = params[2];
            } catch (Exception e) {
                uniqueAction = "";
            }
            // The full request URL, with every query parameter, is written to logcat under the
            // SDK_VERSION tag.
            Log.i(GSNTracker.SDK_VERSION, "TrackerService URL : " + url);
            try {

                // An empty url makes the URL constructor throw MalformedURLException. The catch
                // below handles it, and the task yields an empty result.
                URL requestUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) requestUrl
                        .openConnection();
                con.setRequestMethod("GET");
                con.connect();

                InputStreamReader in = new InputStreamReader(
                        con.getInputStream());
                BufferedReader br = new BufferedReader(in);
                StringBuilder b = new StringBuilder();
                String s;
                while ((s = br.readLine()) != null) {
                    b.append(s);
                }
                br.close();
                in.close();
                // kq is assigned only after the whole body has been read, so a failure midway
                // returns an empty string rather than a partial body.
                kq = b.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return kq;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            // Runs on the UI thread after doInBackground. The routing key is actionType followed
            // by uniqueAction: INSTALL plus an empty suffix gives INSTALL, and SOURCE plus FB
            // gives SOURCEFB.
            _inst.onResponseService(actionType + uniqueAction, result);
        }
    }

    /**
     * Sends a POST with params[1] as the UTF-8 request body and hands the reply to
     * onResponsePostService, which only logs it. Used for the bulk log, whose body is the
     * form-style string built by generateBulkLog.
     */
    private class TrackerPostServices extends AsyncTask<String, Void, String> {
        private String actionType = "";

        @Override
        protected String doInBackground(String... params) {
            String kq = "";
            String url = "";
            try {
                url = params[0];
            } catch (Exception e) {
            }
            String sData = "";
            byte[] postData;
            try {
                sData = params[1];
                // If params[1] is missing, the catch sends an empty body instead of abandoning the
                // request.
                postData = sData.getBytes(Charset.forName("UTF-8"));
            } catch (Exception e) {
                postData = new byte[0];
            }
            // The logged text joins the URL and the body with a question mark for reading only;
            // the request itself carries the data in the body, not in a query string.
            Log.i(GSNTracker.SDK_VERSION, "TrackerPostService URL : " + url + "?" + sData);
            try {

                URL requestUrl = new URL(url);
                HttpURLConnection con = (HttpURLConnection) requestUrl.openConnection();
                con.setRequestMethod("POST");
                // setDoOutput(true) must come before connect() or the connection will not accept a
                // body. The body is written after connecting, and the request completes when
                // getInputStream is called below.
                con.setDoOutput(true);
                con.connect();
                con.getOutputStream().write(postData);

                InputStreamReader in = new InputStreamReader(
                        con.getInputStream());
                BufferedReader br = new BufferedReader(in);
                StringBuilder b = new StringBuilder();
                String s;
                while ((s = br.readLine()) != null) {
                    b.append(s);
                }
                br.close();
                in.close();
                kq = b.toString();

            } catch (Exception e) {
                e.printStackTrace();
            }
            return kq;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            _inst.onResponsePostService(result);
        }
    }

    /**
     * Set by initTracker and never cleared. Every static method dereferences it, so calling one
     * before initTracker finds it null. Wrappers with a try block log an error and do nothing.
     * activeGame, installGame, getActivity, getReferrer, getReferrerParam and clearCache let the
     * NullPointerException reach the caller.
     */
    private static GSNTracker _inst;
    public static final String SOURCE_GOOGLE = "GG";
    public static final String SOURCE_FACEBOOK = "FB";

    public static final String QC_GSN_TAG = "qcgsn";
    private final static String ACTION_INSTALL = "INSTALL";
    private final static String ACTION_SOURCE = "SOURCE";
    private final static String ACTION_LOGIN = "LOGIN";
    private final static String ACTION_ALIVE = "ALIVE";
    private final static String ACTION_ACTIVE_APP = "ACTIVE";

    /**
     * Alive intervals in milliseconds: 120000 and 30000. clear() starts with the 30-second value,
     * and setTimeAliveInterval can replace it.
     */
    private final static int TIME_REPEAT_LOG_ALIVE_LONG = 120 * 1000;
    private final static int TIME_REPEAT_LOG_ALIVE_SHORT = 30 * 1000;

    protected static final String DEFAULT_PARTNER = "GSN";
    protected static final String APP_OS = "Android";
    /**
     * filterString removes these before values go into JSON blobs or query parameters: raw
     * carriage return, line feed and pipe, plus percent-encoded text forms. %7C is a pipe and %5C
     * a backslash, so %5Cr and %5Cn are the escaped sequences backslash-r and backslash-n.
     * Matching is case-sensitive, so a lower-case %7c is kept.
     */
    protected static final String[] FILTER_STRING = {"\r", "\n", "|",
            "%5Cr", "%5Cn", "%7C"};
    /**
     * Number of trailing characters kept from actionTime in signatures and from AAIDorIDFV in the
     * bulk signature. With 6, a millisecond timestamp keeps its last six digits.
     */
    protected static final int LENGHT_SIGNATURE_SPLIT = 6;
    /**
     * SharedPreferences keys. KEY_SOURCE and KEY_SOURCE_FB hold a referrer payload waiting for
     * confirmation, and the two _LOG booleans become true once the server accepts it.
     * KEY_FIRST_OPEN reads as true until an install is accepted. KEY_SAVE_AAID caches the
     * advertising id across launches.
     */
    protected static final String KEY_SOURCE = "gsn_tracker_source_download";
    protected static final String KEY_SOURCE_FB = "gsn_tracker_source_download_fb";
    protected static final String KEY_FIRST_OPEN = "gsn_tracker_first_time_open";
    protected static final String KEY_SOURCE_LOG = "gsn_tracker_source_send_log";
    protected static final String KEY_SOURCE_FB_LOG = "gsn_tracker_source_fb_send_log";
    protected static final String KEY_SAVE_AAID = "gsn_tracker_key_aaid";
    protected static final String FILTER_REPLACE = "";

    /**
     * Endpoint sets per region. Debug logs, step logs and client events are sent as GET requests,
     * with the query appended after the trailing question mark. The bulk endpoints receive a POST
     * body. changeLocalURL picks one set, and clear() starts on the LOCAL_VIETNAM set.
     */
    protected static final String URL_DEBUG_TEST = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_PRODUCT = "https://trackingvn.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_INDIA = "https://trackingin.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_SEA = "https://trackingsea.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DEBUG_BRAZIL = "https://trackingbr.example/TrackClickInstall/log_direct_debug.php?";
    protected static final String URL_DIRECT_TEST = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_PRODUCT = "https://trackingvn.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_INDIA = "https://trackingin.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_SEA = "https://trackingsea.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_DIRECT_BRAZIL = "https://trackingbr.example/TrackClickInstall/log_directstep.php?";
    protected static final String URL_TEST = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
    protected static final String URL_PRODUCT = "https://trackingvn.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_INDIA = "https://trackingin.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_SEA = "https://trackingsea.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_BRAZIL = "https://trackingbr.example/TrackClickInstall/log_directclient.php?";
    protected static final String URL_BULK_LOG_SEA = "https://trackingsea.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_INDIA = "https://trackingin.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_BRAZIL = "https://trackingbr.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_PRODUCT = "https://trackingvn.example/ClientZP/log_bulk.php";
    protected static final String URL_BULK_LOG_TEST = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";

    /**
     * Values accepted by changeLocalURL. LOCAL_TEST is the only one that also sets _testSDK, which
     * clearCache requires.
     */
    public static final int LOCAL_TEST = 0;
    public static final int LOCAL_VIETNAM = 1;
    public static final int LOCAL_SEA = 2;
    public static final int LOCAL_INDIA = 3;
    public static final int LOCAL_BRAZIL = 4;

    /**
     * SDK_VERSION serves as the logcat tag for most messages here. SDK_VERSION_SHORT is the value
     * sent in the SDKVersion query parameter.
     */
    public static final String SDK_VERSION = "GSNTracker 3.9.5";
    public static final String SDK_VERSION_SHORT = "3.9.5";

    // ACTION STEP
    public static final String ACTION_STEP_START = "STEP_START";
    public static final String ACTION_STEP_PORTAL = "STEP_PORTALLISTGAME";

    // log types
    public static final String LOG_LOAD_START = "LOAD_START";
    public static final String LOG_LOAD_SUCCESS = "LOAD_SUCCESS";
    public static final String LOG_UPDATE_ERROR = "UPDATE_ERROR";
    public static final String LOG_JS_ERROR = "JS_ERROR";
    public static final String LOG_GAME_STEP = "GAME_STEP";
    public static final String LOG_CUSTOM = "CUSTOM_LOG";
    public static final String LOG_SCREEN_VIEW = "SCREEN_VIEW";
    public static final String LOG_LOGIN_FAIL = "LOGIN_FAIL";
    public static final String LOG_IMAGE_LOADFAIL = "IMAGE_LOADFAIL";

    // number time interval
    public static final int TIME_INTERVAL_BULK_LOG = 200; // milis seconds

    /**
     * @param activity Call to initilize SDK, in MainActivity onCreate method
     */
    public static void initTracker(Activity activity) {
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            // A new instance replaces any previous one, and its constructor resets all state. It
            // is assigned to _inst before initApp because initApp and getAAID write through _inst
            // rather than this.
            _inst = new GSNTracker();
            _inst.initApp(activity);
            // Order matters: initApp sets _activity and _context, which the referrer helper and
            // loadCache both read.
            _inst.initInstallReferrer();
            // loadCache only records whether an unconfirmed source is stored; the resend itself
            // waits for sendTracking.
            _inst.loadCache();

            // init bulk log
            BulkLogMgr.getInstance().init(activity);
        } catch (Exception e) {
            // Any failure, such as a null activity, is only logged. _inst may then exist but be
            // partly initialised.
            Log.i(SDK_VERSION, "initTracker error " + e.getMessage());
        }
    }

    /**
     * Change env
     *
     * @param nLocal 0: test, 1: production, 2: SEA, 3: India, 4: Brazil
     */
    public static void changeLocalURL(int nLocal) {
        try {
            // _testSDK is updated even for an unknown nLocal. Such a value matches no case and
            // leaves all four URLs unchanged.
            _inst._testSDK = nLocal == LOCAL_TEST;
            switch (nLocal) {
                case LOCAL_INDIA:
                    _inst.urlRequest = URL_INDIA;
                    _inst.urlLog = URL_DEBUG_INDIA;
                    _inst.urlDirect = URL_DIRECT_INDIA;
                    _inst.urlBulkLog = URL_BULK_LOG_INDIA;
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = URL_BRAZIL;
                    _inst.urlLog = URL_DEBUG_BRAZIL;
                    _inst.urlDirect = URL_DIRECT_BRAZIL;
                    _inst.urlBulkLog = URL_BULK_LOG_BRAZIL;
                    break;
                case LOCAL_TEST:
                    _inst.urlRequest = URL_TEST;
                    _inst.urlLog = URL_DEBUG_TEST;
                    _inst.urlDirect = URL_DIRECT_TEST;
                    _inst.urlBulkLog = URL_BULK_LOG_TEST;
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = URL_SEA;
                    _inst.urlLog = URL_DEBUG_SEA;
                    _inst.urlDirect = URL_DIRECT_SEA;
                    _inst.urlBulkLog = URL_BULK_LOG_SEA;
                    break;
                case LOCAL_VIETNAM:
                    _inst.urlRequest = URL_PRODUCT;
                    _inst.urlLog = URL_DEBUG_PRODUCT;
                    _inst.urlDirect = URL_DIRECT_PRODUCT;
                    _inst.urlBulkLog = URL_BULK_LOG_PRODUCT;
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + nLocal + " : " + _inst.urlRequest);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    /**
     * Set time interval Alive log
     */
    public static void setTimeAliveInterval(int timeInterval) {
        try {
            // The alive runnable reads this again before every repost, so a change takes effect
            // after the currently scheduled tick fires. The value is in milliseconds.
            _inst._timeAliveInterval = timeInterval;
            Log.i(SDK_VERSION, "setTimeAliveInterval " + _inst._timeAliveInterval);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setTimeAliveInterval Error");
        }
    }

    /**
     * @param b Enable log. Set true to send debug logs
     */
    public static void setEnableLog(boolean b) {
        try {
            // Gates every debug-style log: load start and success, update error, JS error, image,
            // login fail, game step, screen view and custom. It starts false, so those calls do
            // nothing until this is set to true.
            _inst.isEnableLog = b;
            Log.i(SDK_VERSION, "setEnableLog " + _inst.isEnableLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableLog Error");
        }
    }

    /**
     * @param listener
     */
    public static void setListener(IGSNListener listener) {
        try {
            // Only callListener reads it. The install and installSource methods call it before
            // building their payload; null means no callback.
            _inst.listener = listener;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setListener Error");
        }
    }

    /**
     * @param partnerID
     */
    public static void setPartnerID(String partnerID) {
        try {
            // Read each time a URL and signature are built, so requests built before this call use
            // the default partner value from clear().
            _inst.partnerId = partnerID;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    /**
     * @param appName
     * @param appVersion
     */
    public static void setAppInfo(String appName, String appVersion) {
        try {
            // Bulk log scanning is triggered before the names are stored. appOS is set to Android
            // only here, so requests built before setAppInfo carry an empty appOS.
            BulkLogMgr.getInstance().scanLog();
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            _inst.appOS = APP_OS;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }

    /**
     * Set native version
     *
     * @param _nativeVersion
     */
    public static void setNativeVersion(String _nativeVersion) {
        try {
            _inst.nativeVersion = _nativeVersion;
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setNativeVersion error ");
        }
    }

    /**
     * Set js version of game
     *
     * @param _jsVersion
     */
    public static void setJSVersion(String _jsVersion) {
        try {
            _inst.jsVersion = _jsVersion;
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setJSVersion error ");
        }
    }

    /**
     * @param b (true: enableLog, false: disableLog) default is true
     */
    public static void setEnableAlive(boolean b) {
        try {
            // sendLogAlive checks this on each tick; the timer does not. Turning it off stops the
            // requests, but the handler keeps rescheduling itself.
            _inst._isEnableAliveLog = b;
            Log.i(SDK_VERSION, "setEnableAlive " + _inst._isEnableAliveLog);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setEnableAlive Error");
        }
    }

    /**
     * Send install or active log, then the cached source if any
     */
    public static void sendTracking() {
        try {
            // sendLogOpenApp sends INSTALL while the first-open flag is still set, and ACTIVE
            // otherwise.
            _inst.sendLogOpenApp();
            // _isCacheSource is true when loadCache found a source that was stored but never
            // confirmed, so a referrer whose send failed in an earlier launch is retried.
            // sendLogSource still skips it if a source has since been confirmed.
            if (_inst._isCacheSource) {
                _inst.sendLogSource();
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendTracking Error " + e.getMessage());
        }
    }


    public Activity getCurrentActivity() {
        return _activity;
    }


    /**
     * Get Activity
     */
    public static Activity getActivity() {
        return _inst.getCurrentActivity();
    }

    /**
     * Send log login
     *
     * @param zId         YOUR_ID
     * @param accountType IDENTITY_CARD | PHONE_NUMBER | EMAIL
     * @param openAccount YYYY-MM-DD HH-MM-SS
     * @param zingName
     */
    public static void login(String zId, String accountType, String openAccount, String zingName) {
        // Null arguments become empty strings, so the JSON below never contains the text null for
        // these fields.
        if (zId == null) {
            zId = "";
        }
        if (accountType == null) {
            accountType = "";
        }
        if (openAccount == null) {
            openAccount = "";
        }
        try {
            if (zingName == null) {
                zingName = "";
            }
            // zName keeps a URL-encoded copy for the alive URL, which inserts it without further
            // encoding. The JSON below uses the raw name.
            _inst.zName = URLEncoder.encode(zingName, "utf-8");
            _inst.zId = zId;
            // The account JSON is built by concatenation without escaping. It is then filtered to
            // strip line breaks and pipes and URL-encoded once, so accountinfo goes into the login
            // URL as it is.
            String result = "{";
            result = result + "\"AccountID\":\"" + zId + "\",";
            result = result + "\"AccountType\":\"" + accountType + "\",";
            result = result + "\"OpenAccount\":\"" + openAccount + "\",";
            result = result + "\"ZingName\":\"" + zingName + "\"";
            result = result + "}";
            result = filterString(result);
            try {
                _inst.accountInfo = URLEncoder.encode(result, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.accountInfo = "";
            }
            // Sends LOGIN. Any parsed Result other than 999 in the reply starts the repeating
            // alive log.
            _inst.sendLogLogin();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send Login Error " + e.getMessage());
        }
    }

    /**
     * @param referrerURL Call when get REFERRER from any source
     */
    public static void install(String referrerURL, String utmSource, String utmMedium, String utmCampaign) {
        try {
            // A null or empty referrer is dropped before the listener is told, so nothing is
            // stored or sent.
            if (referrerURL == null || referrerURL.equals("")) {
                return;
            }
            // The listener receives the raw referrer, before filtering and encoding.
            _inst.callListener(referrerURL);
            String sourceInfo = "{";
            sourceInfo = sourceInfo + "\"Source\":\"" + referrerURL + "\",";
            // utmSource, utmMedium and utmCampaign go under ReferrerClick, AppInstall and
            // InstantLaunch respectively. Null values are concatenated as the text null.
            sourceInfo = sourceInfo + "\"ReferrerClick\":\"" + utmSource + "\",";
            sourceInfo = sourceInfo + "\"AppInstall\":\"" + utmMedium + "\",";
            sourceInfo = sourceInfo + "\"InstantLaunch\":\"" + utmCampaign + "\"";
            sourceInfo = sourceInfo + "}";
            // filterString runs on the whole JSON, so pipes or line breaks inside the referrer are
            // removed as well. The encoded result replaces sourceInfo, which sendLogSource saves
            // before sending.
            sourceInfo = filterString(sourceInfo);
            try {
                _inst.sourceInfo = URLEncoder.encode(sourceInfo, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            // If a source was confirmed in an earlier launch, this returns without sending, so
            // only the first accepted referrer reaches the server.
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * @param referrerURL Call when get REFERRER from any source
     */
    public static void install(String referrerURL) {
        try {
            if (referrerURL == null || referrerURL.equals("")) {
                return;
            }
            _inst.callListener(referrerURL);
            String sourceInfo = "{";
            // Same flow as the four-argument form, but the payload holds only the Source key.
            sourceInfo = sourceInfo + "\"Source\":\"" + referrerURL + "\"";
            sourceInfo = sourceInfo + "}";
            sourceInfo = filterString(sourceInfo);
            try {
                _inst.sourceInfo = URLEncoder.encode(sourceInfo, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSource(String referrerURL) {
        try {
            if (referrerURL == null || referrerURL.equals("")) {
                return;
            }
            _inst.callListener(referrerURL);
            String sourceInfo = "{";
            // Tags the payload with Type GG. It shares sourceInfo and the KEY_SOURCE flags with
            // install, so whichever of these is confirmed first blocks the others.
            sourceInfo = sourceInfo + "\"Type\":\"" + SOURCE_GOOGLE + "\",";
            sourceInfo = sourceInfo + "\"Source\":\"" + referrerURL + "\"";
            sourceInfo = sourceInfo + "}";
            sourceInfo = filterString(sourceInfo);
            try {
                _inst.sourceInfo = URLEncoder.encode(sourceInfo, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfo = "";
            }
            _inst.sendLogSource();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    public static void installSourceFB(String referrerURL) {
        try {
            if (referrerURL == null || referrerURL.equals("")) {
                return;
            }
            _inst.callListener(referrerURL);
            String sourceInfo = "{";
            sourceInfo = sourceInfo + "\"Type\":\"" + SOURCE_FACEBOOK + "\",";
            sourceInfo = sourceInfo + "\"Source\":\"" + referrerURL + "\"";
            sourceInfo = sourceInfo + "}";
            sourceInfo = filterString(sourceInfo);
            try {
                // The Facebook payload has its own field and its own saved and confirmed keys, so
                // it is sent independently of the plain source.
                _inst.sourceInfoFB = URLEncoder.encode(sourceInfo, "utf-8");
            } catch (UnsupportedEncodingException e) {
                _inst.sourceInfoFB = "";
            }
            _inst.sendLogSourceFB();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "Send LogSource Error " + e.getMessage());
        }
    }

    /**
     * Open Game, after complete initTracker and set AppInfo
     *
     * @param appName    The name of Application
     * @param appVersion The Version of Application, EX: AppInfo.Ver = "1"
     */
    public static void activeGame(String appName, String appVersion) {
        // There is no try block here. setAppInfo catches its own errors, but sendLogActiveApp on a
        // null _inst throws to the caller. ACTIVE is sent regardless of the first-open flag.
        setAppInfo(appName, appVersion);
        _inst.sendLogActiveApp();
    }

    /**
     * Install Game
     *
     * @param pID        The partner id sent with the log
     * @param gameID     The Name of Game (EX: Blackjack|TLMN...)
     * @param appVersion The Version of Application, EX: AppInfo.Ver = "1"
     */
    public static void installGame(String pID, String gameID, String appVersion) {
        // The partner and game ids go into the URL and its signature in place of partnerId and
        // appName. The send is skipped when there is no activity.
        _inst.sendLogInstallGame(pID, gameID, appVersion);
    }

    /**
     * Call when loadscenne start
     */
    public static void logLoadStart() {
        try {
            // As with the other log wrappers, the try only guards the call itself. The sender
            // returns early when debug logging is off.
            _inst.sendLoadStart();
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "logLoadStartError");
        }
    }

    /**
     * Call when loadscenne success
     *
     * @param skipUpdate : true if skip update
     */
    public static void logLoadSuccess(boolean skipUpdate) {
        try {
            _inst.sendLoadSuccess(skipUpdate);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Call when update error
     *
     * @param errorMessage
     */
    public static void logUpdateError(String errorMessage) {
        try {
            _inst.sendUpdateError(errorMessage);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Call when have JS error
     *
     * @param fileName
     * @param lineNo
     * @param errorMessage
     * @param versionCode
     */
    public static void logJSError(String fileName, String lineNo, String errorMessage, String versionCode) {
        try {
            _inst.sendLogJSError(fileName, lineNo, errorMessage, versionCode);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Call when load image fail
     *
     * @param errorMessage
     */
    public static void logImageLoadFail(String errorMessage) {
        try {
            _inst.sendLogImageLoadFail(errorMessage);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Call when login fail
     *
     * @param loginType
     * @param errorType
     * @param accountName
     * @param errorMessage
     */
    public static void logLoginFail(String loginType, String errorType, String accountName, String errorMessage) {
        try {
            _inst.sendLogLoginFail(loginType, errorType, accountName, errorMessage);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "logLoadSuccessError");
        }
    }

    /**
     * Call when user enter step
     *
     * @param stepName
     * @param stepStatus
     */
    public static void logGameStep(String stepName, String startOrEnd, String stepStatus, String duration, String extraData) {
        try {
            // startOrEnd, stepStatus, duration and extraData are sent as separate parameters, each
            // filtered and encoded.
            _inst.sendLogGameStep(stepName, startOrEnd, stepStatus, duration, extraData);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logGameStep " + e.getMessage());
        }
    }

    /**
     * Call when user change another screen
     *
     * @param screenName
     * @param extra
     */
    public static void logScreenView(String screenName, String extra) {
        try {
            _inst.sendLogScreenView(screenName, extra);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logScreenView " + e.getMessage());
        }
    }

    /**
     * Call to send custom log
     *
     * @param logName
     * @param jsonData
     */
    public static void logCustom(String logName, String jsonData) {
        try {
            _inst.sendLogCustom(logName, jsonData);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logCustom " + e.getMessage());
        }
    }

    /**
     * Get Referer (android install referer)
     *
     * @return
     */
    public static String getReferrer() {
        // Without a try, this throws NullPointerException before initTracker. It returns an empty
        // string until the referrer is available.
        return _inst.getReferrerURL();
    }

    /**
     * Get Referer param (android install param)
     *
     * @param key (key of parameters)
     * @return
     */
    public static String getReferrerParam(String key) {
        return _inst.getReferrerURLParam(key);
    }

    /**
     * Add step start log to bulk log, all values must be string type
     *
     * @param stepSetupClient
     * @param stepSelectZone
     * @param stepFirstUserLogin
     * @param stepListUserLogin
     * @param stepGameServer
     * @param stepCCU
     * @param stepShowPopupFriend
     */
    public static void addLogStepStart(String stepSetupClient, String stepSelectZone, String stepFirstUserLogin, String stepListUserLogin, String stepGameServer, String stepCCU, String stepShowPopupFriend) {
        try {
            // The step values follow ACTION_STEP_START in one addLog call. The second value slot
            // is always an empty string.
            BulkLogMgr.getInstance().addLog(ACTION_STEP_START, stepSetupClient, "", stepSelectZone, stepListUserLogin, stepFirstUserLogin, stepGameServer, stepCCU, stepShowPopupFriend);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }

    /**
     * Add step portal list log to bulk log, all values must be string type
     *
     * @param stepGetListGame
     * @param stepGetNews
     * @param stepGetBanner
     * @param stepGetButton
     * @param stepGetChannel
     * @param stepGetNotify
     * @param stepSetupMoney
     * @param stepSetupStatictics
     */
    public static void addLogStepPortalList(String stepGetListGame, String stepGetNews, String stepGetBanner, String stepGetButton, String stepGetChannel, String stepGetNotify, String stepSetupMoney, String stepSetupStatictics) {
        try {
            // All eight portal step values are passed in one addLog call under ACTION_STEP_PORTAL.
            BulkLogMgr.getInstance().addLog(ACTION_STEP_PORTAL, stepGetListGame, stepGetNews, stepGetBanner, stepGetChannel, stepGetButton, stepGetNotify, stepSetupMoney, stepSetupStatictics);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }


    /**
     * Add log to Bulk Log
     * @param log
     */
    public static void addBulkLog(String log) {
        try {
            BulkLogMgr.getInstance().addCustomLog(log);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "addBulkLog error " + e.getMessage());
        }
    }

    /**
     * Process bulk log
     * @param log
     */
    public static void processBulkLog(String log) {
        try {
            // Signs the given string and POSTs it to the current bulk endpoint. The string is
            // hashed raw and URL-encoded into BulkJSON.
            _inst.sendBulkLog(log);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "logBulk " + e.getMessage());
        }
    }

    /**
     * Default constructor
     */
    public GSNTracker() {
        // Only resets fields; no Android objects are touched until initApp. A bare instance cannot
        // send anything because _activity is null.
        clear();
    }

    /**
     * Register some variables.
     */
    protected void clear() {
        _activity = null;
        _context = null;
        _testSDK = false;
        isEnableLog = false;
        // Alive logging is on by default, but nothing is sent until a LOGIN reply starts the
        // timer.
        _isEnableAliveLog = true;
        _isStartAliveLog = false;
        // Starts on the production set; changeLocalURL overrides it.
        urlRequest = URL_PRODUCT;
        urlLog = URL_DEBUG_PRODUCT;
        urlDirect = URL_DIRECT_PRODUCT;
        urlBulkLog = URL_BULK_LOG_PRODUCT;
        // partnerId starts as the default partner until setPartnerID is called.
        partnerId = DEFAULT_PARTNER;
        appName = "";
        appOS = "";
        appVersion = "";
        // uniqueId stays empty until initApp replaces it with the encoded ANDROID_ID.
        uniqueId = "";
        zName = "";
        zId = "";
        actionTime = "";
        actionType = "";
        deviceInfo = "";
        sourceInfo = "";
        accountInfo = "";
        signature = "";
        nativeVersion = "";
        jsVersion = "";
        _timeAliveInterval = TIME_REPEAT_LOG_ALIVE_SHORT;
        // The first screen view reports this name as LastScreen. Its TimeLastScreen is measured
        // from the timestamp set on the next line, taken at construction.
        lastScreenView = "SCREEN_DEFAULT";
        lastTimeScreenView = System.currentTimeMillis();
    }

    /**
     * Check sourceInfo in file
     */
    protected void loadCache() {
        // Activity.getPreferences stores under a file named after the activity class. The cache is
        // therefore tied to the activity passed to initTracker, and a different activity class
        // would see none of these flags.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        // Only the key's presence matters. removeSource deletes it after the server accepts the
        // source, so a present key means an unconfirmed payload; it is loaded back into sourceInfo
        // for sendTracking.
        if (pre.contains(KEY_SOURCE)) {
            _isCacheSource = true;
            sourceInfo = pre.getString(KEY_SOURCE, "");
        } else {
            _isCacheSource = false;
        }
    }

    /**
     * Init all variables
     *
     * @param activity
     */
    protected void initApp(Activity activity) {
        // _context holds the application context, used for system services and for the
        // advertising-id lookup.
        _activity = activity;
        _context = _activity.getApplicationContext();
        // Session start in epoch milliseconds, sent unchanged with every event of this launch.
        sessionStartTime = String.valueOf(System.currentTimeMillis());
        // Empty until getAAID supplies a value, either from the cache straight away or later from
        // the background lookup.
        AAIDorIDFV = "";

        // Must run after _activity is set, because it reads preferences. Requests sent before the
        // lookup finishes carry an empty AAIDorIDFV.
        getAAID();


        // Each identifier has a placeholder that is kept if its lookup throws.
        String uniqueID = "uniqueId_error";
        try {
            // ANDROID_ID from Settings.Secure is the device identifier. It is sent as uniqueid and
            // is part of most signatures.
            uniqueID = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception ex) {
        }
        String deviceModel = "model_error";
        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (Exception ex) {
        }
        String deviceIP = "ip_error";
        try {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wm.getConnectionInfo().getIpAddress();
            // The Wi-Fi address int holds the first octet in its lowest byte, so it is printed low
            // byte first: 0x0100A8C0 gives 192.168.0.1. A value of zero gives 0.0.0.0.
            deviceIP = (ipAddress & 0xFF) + "." + ((ipAddress >> 8) & 0xFF) + "." + ((ipAddress >> 16) & 0xFF) + "." + ((ipAddress >> 24) & 0xFF);
        } catch (Exception e) {
            Log.e("GSNTracker", "Network Error " + e.getMessage());
        }
        String osVersion = Build.VERSION.RELEASE;

        // Not wrapped in a try. A failure here escapes initApp and is caught by initTracker,
        // leaving the fields below unset.
        TelephonyManager manager = (TelephonyManager) _context
                .getSystemService(Context.TELEPHONY_SERVICE);
        String networkOperator = manager.getNetworkOperator();
        String networkName = manager.getNetworkOperatorName();

        // Device JSON with an empty MAC. It is built from the raw values and then encoded as a
        // whole, while the separate fields below are encoded one by one.
        String deviceInfo = "{";
        deviceInfo = deviceInfo + "\"IP\":\"" + deviceIP + "\",";
        deviceInfo = deviceInfo + "\"DeviceModel\":\"" + deviceModel + "\",";
        deviceInfo = deviceInfo + "\"DeviceID\":\"" + uniqueID + "\",";
        deviceInfo = deviceInfo + "\"MAC\":\"\",";
        deviceInfo = deviceInfo + "\"OSVersion\":\"" + osVersion + "\"";
        deviceInfo = deviceInfo + "}";

        // Every stored value passes through formatString (filtered and URL-encoded) so it can be
        // appended to query strings directly. These writes go through _inst, which initTracker set
        // to this instance beforehand.
        _inst.networkOperator = formatString(networkOperator);
        _inst.networkName = formatString(networkName);
        _inst.osVersion = formatString(osVersion);
        _inst.deviceModel = formatString(deviceModel);
        _inst.uniqueId = formatString(uniqueID);
        _inst.packageName = formatString(_context.getPackageName());
        _inst.deviceIP = formatString(deviceIP);
        _inst.deviceInfo = formatString(deviceInfo);


    }

    /**
     * Init installReferrer
     */
    protected void initInstallReferrer() {
        // Created after _context is set. getReferrerURL and getReferrerURLParam return empty
        // strings until it reports success.
        _installReferrer = new GSNInstallReferrer(_context);
    }

    /**
     * Signautre code
     */
    protected void initSignature() {
        String sign = "";
        // The hash input is partnerId, appName, uniqueId, the last six digits of actionTime and
        // actionType, joined with no separator, so callers must set actionTime and actionType
        // first. With actionTime 1700000123456 the time part is 123456.
        String actionTime = generateActionTime();
        String chuoiTo = partnerId + appName + uniqueId + actionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII app names are hashed as
            // their bytes in that charset.
            md.update(chuoiTo.getBytes());
            byte[] hashValue = md.digest();

            StringBuilder builder = new StringBuilder();

            for (byte b :
                    hashValue) {
                // Masking with 0xFF turns a negative byte into 0 to 255 before hex conversion, so
                // -1 becomes ff. The loop pads single digits, so 10 becomes 0a, and the digest is
                // 32 lowercase hex characters.
                String hex = Integer.toHexString(0xFF & b);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            sign = builder.toString();
        } catch (Exception e) {
            // On failure, the fixed text md5_error_encrypt is sent as the signature and the
            // request still goes out.
            sign = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        signature = sign;
    }

    /**
     * Set AAID
     */
    protected void setAAID(String aaid) {
        // A null id is ignored and the previous value kept. An empty string is stored, and getAAID
        // treats an empty cached value as missing, so it looks it up again on the next launch.
        if (aaid == null) {
            return;
        }
        try {
            // URLs get the formatted copy, but the raw id is what is saved, so the cache holds the
            // unencoded value.
            AAIDorIDFV = formatString(aaid);
            SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
            SharedPreferences.Editor editor = pre.edit();
            // commit() writes synchronously. When called from the lookup task's onPostExecute,
            // this runs on the UI thread.
            editor.putString(KEY_SAVE_AAID, aaid);
            editor.commit();
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "setAAID Error");
        }
    }


    /**
     * Start send alive log
     */
    protected void startLogAlive() {
        // _isStartAliveLog keeps repeated LOGIN replies from starting a second timer. No method
        // here removes the callbacks, so once started the loop runs for the life of the process.
        try {
            if (_isStartAliveLog) {
                return;
            }
            // The runnable reposts itself after each send and reads _timeAliveInterval each time.
            // The first alive request therefore goes out one interval after the login reply, not
            // immediately.
            _runnableAlive = new Runnable() {
                @Override
                public void run() {
                    sendLogAlive();
                    _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
                }
            };
            // Handler() binds to the calling thread's looper. onResponseService posts this call to
            // the UI thread, so the timer runs on the main looper.
            _handlerAlive = new Handler();
            _isStartAliveLog = true;
            _handlerAlive.postDelayed(_runnableAlive, _timeAliveInterval);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "start log alive error " + e.getMessage());
        }
    }

    /**
     * Generate Signature
     *
     * @param pID    (partnerid)
     * @param gameID (appname)
     * @return
     */
    protected String generateSignature(String pID, String gameID) {
        // Same MD5 scheme as initSignature, but with the caller's partner and game ids, and the
        // hash is returned instead of stored in signature. generateInstallGameURL sets actionTime
        // and actionType just before calling it.
        String sign = "";
        String actionTime = generateActionTime();
        String chuoiTo = pID + gameID + uniqueId + actionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(chuoiTo.getBytes());
            byte[] hashValue = md.digest();

            StringBuilder builder = new StringBuilder();

            for (byte b :
                    hashValue) {
                String hex = Integer.toHexString(0xFF & b);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            sign = builder.toString();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
            sign = "md5_error_encrypt";
        }
        return sign;
    }

    /**
     * Generate Signature
     *
     * @param bulkData
     * @return
     */
    protected String generateBulkLogSignature(String bulkData) {
        String sign = "";
        // Uses the last six characters of the URL-encoded advertising id, or the whole id when it
        // has six or fewer. For abcdef123456 that is 123456, and an empty id adds nothing.
        String aaidSuffix = AAIDorIDFV;
        if (AAIDorIDFV.length() > LENGHT_SIGNATURE_SPLIT) {
            aaidSuffix = AAIDorIDFV.substring(AAIDorIDFV.length() - LENGHT_SIGNATURE_SPLIT, AAIDorIDFV.length());
        }
        // The raw bulk data is hashed, not its URL-encoded form. No timestamp is included, so
        // identical batches get identical signatures.
        String chuoiTo = partnerId + appName + uniqueId + aaidSuffix + bulkData;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(chuoiTo.getBytes());
            byte[] hashValue = md.digest();

            StringBuilder builder = new StringBuilder();

            for (byte b :
                    hashValue) {
                String hex = Integer.toHexString(0xFF & b);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            sign = builder.toString();
        } catch (Exception e) {
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
            sign = "md5_error_encrypt";
        }
        return sign;
    }

    /**
     * Signautre code
     */
    protected void initSignatureLog() {
        String sign = "";
        String actionTime = generateActionTime();
        // The debug log signature leaves out partnerId: it hashes appName, uniqueId, the last six
        // digits of actionTime and actionType.
        String chuoiTo = appName + uniqueId + actionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(chuoiTo.getBytes());
            byte[] hashValue = md.digest();

            StringBuilder builder = new StringBuilder();

            for (byte b :
                    hashValue) {
                String hex = Integer.toHexString(0xFF & b);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            sign = builder.toString();
        } catch (Exception e) {
            sign = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        signature = sign;
    }

    /**
     * Signautre code
     */
    protected void initSignatureDirect() {
        String sign = "";
        String actionTime = generateActionTime();
        // Same input as initSignature; used for the logs sent to the step endpoint.
        String chuoiTo = partnerId + appName + uniqueId + actionTime + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(chuoiTo.getBytes());
            byte[] hashValue = md.digest();

            StringBuilder builder = new StringBuilder();

            for (byte b :
                    hashValue) {
                String hex = Integer.toHexString(0xFF & b);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            sign = builder.toString();
        } catch (Exception e) {
            sign = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        signature = sign;
    }

    //************************************Thao tac truc tiep voi Activity**************************************
    protected void callListener(String referrerURL) {
        // Called with the raw referrer before any filtering, on whichever thread called install.
        if (listener != null) {
            listener.onInstallReferrer(referrerURL);
        }
    }

    /**
     * Check log Install or Active
     */
    protected void sendLogOpenApp() {
        // checkFirstOpenApp stays true until an INSTALL reply with Result 1 clears it. Each
        // sendTracking therefore sends INSTALL again until the server accepts one.
        if (checkFirstOpenApp()) {
            //first open, send install
            sendLogInstall();
        } else {
            //not first open, send active app
            sendLogActiveApp();
        }
    }

    /**
     * Send log install
     */
    protected void sendLogInstall() {
        try {
            // Checked again here because sendLogInstall can be reached directly. The flag only
            // flips after the reply, so two calls before then send two installs.
            final boolean isFirstOpen = checkFirstOpenApp();
            if (!isFirstOpen) {
                return;
            }
            // Without an activity nothing can be scheduled, so the install is not sent this time
            // and the first-open flag stays set.
            if (_activity == null) {
                return;
            }
            // The URL is built inside the runnable on the UI thread, so it uses the field values
            // at that moment. AsyncTask.execute is then called from the main thread.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new TrackerServices().execute(generateInstallURL(), ACTION_INSTALL);
                        // qcLog writes a one-line summary under the qcgsn tag, for checking the
                        // integration in logcat.
                        qcLog(ACTION_INSTALL);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + ex.getMessage());
        }
    }

    /**
     * Send log source
     */
    protected void sendLogSource() {
        try {
            // Once a source is confirmed, every later one is blocked, since only clearCache clears
            // KEY_SOURCE_LOG.
            boolean isLogged = checkSoureLogged();
            if (isLogged) {
                return;
            }
            // Saved before sending, so a failed or interrupted request leaves KEY_SOURCE in place
            // for loadCache to find on the next launch. On success, removeSource deletes it.
            saveSource();
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Only two params are passed, so the routing key in onResponseService is
                        // plain SOURCE.
                        new TrackerServices().execute(generateSourceURL(), ACTION_SOURCE);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "SendLogSource Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    /**
     * Send log source
     */
    protected void sendLogSourceFB() {
        try {
            boolean isLogged = checkSoureLoggedFB();
            if (isLogged) {
                return;
            }
            // Saved under KEY_SOURCE_FB. loadCache only checks KEY_SOURCE, so sendTracking does
            // not reload an unconfirmed Facebook source.
            saveSourceFB();
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The third param, FB, routes the reply to the SOURCEFB branch, which sets
                        // the Facebook confirmed flag.
                        new TrackerServices().execute(generateSourceFbURL(), ACTION_SOURCE, SOURCE_FACEBOOK);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "SendLogSourceFB Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogSource Exception " + e.getMessage());
        }
    }

    /**
     * Send log login
     */
    protected void sendLogLogin() {
        try {
            // Sent on every call with no first-time check. accountInfo must already have been set
            // by login.
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new TrackerServices().execute(generateLoginURL(), ACTION_LOGIN);
                        qcLog(ACTION_LOGIN);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "SendLogLogin Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogLogin Exception " + e.getMessage());
        }
    }

    /**
     * Send log active
     */
    protected void sendLogActiveApp() {
        try {
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // Sent on every call. The URL includes deviceinfo, NativeVersion and
                        // JSVersion as they are when the runnable runs.
                        new TrackerServices().execute(generateActiveAppURL(), ACTION_ACTIVE_APP);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "sendLogActiveApp Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogActiveApp Exception " + e.getMessage());
        }
    }

    /**
     * Send log alive in loading game
     */
    protected void sendLogAlive() {
        // Checked on each alive tick. setEnableAlive(false) silences the requests while the
        // scheduled loop carries on.
        if (!_isEnableAliveLog) {
            return;
        }
        try {
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The routing key is ALIVE, which onResponseService does not handle, so
                        // replies are only logged.
                        new TrackerServices().execute(generateAliveURL(), ACTION_ALIVE);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "sendLogAlive Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.i(SDK_VERSION, "sendLogAlive Exception " + e.getMessage());
        }
    }

    /**
     * Send log install game
     *
     * @param pID
     * @param gameID
     * @param appVersion
     */
    protected void sendLogInstallGame(String pID, String gameID, String appVersion) {
        try {
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The runnable captures pID, gameID and appVersion. The QC line reports
                        // the current partnerId field rather than pID.
                        new TrackerServices().execute(generateInstallGameURL(pID, gameID, appVersion), ACTION_INSTALL);
                        Log.i(QC_GSN_TAG, "Action = " + ACTION_INSTALL + ", AppName = " + gameID + ", PartnerID = " + partnerId + ", Version = " + appVersion);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "SendLogInstall Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception e) {
            Log.i(SDK_VERSION, "SendLogInstall Exception " + e.getMessage());
        }
    }

    /**
     * Send log load_start
     */
    protected void sendLoadStart() {
        // Each debug sender checks isEnableLog first, and sendLogDebug checks it again before
        // dispatching.
        if (!isEnableLog) {
            return;
        }
        try {
            // Unlike the event URLs, debug URLs are built at once on the caller's thread, writing
            // the shared actionTime, actionType and signature fields.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_START;
            // initSignatureLog must run after actionTime and actionType are set, because it hashes
            // their current values.
            initSignatureLog();
            String result = "";
            // Parameters are appended in a fixed order after urlLog, which already ends with the
            // question mark.
            result = result + urlLog + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            // The request goes to urlLog. A reply routed as LOAD_START matches no branch in
            // onResponseService.
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLoadStart Exception " + ex.getMessage());
        }
    }

    /**
     * Send log load_success
     */
    protected void sendLoadSuccess(boolean isSkipUpdate) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOAD_SUCCESS;
            initSignatureLog();
            String result = "";
            result = result + urlLog + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            String message = "";
            // Message is SKIP_UPDATE when the update step was skipped; otherwise the parameter is
            // empty.
            if (isSkipUpdate) {
                message = "SKIP_UPDATE";
            }

            result = result + "&Message=" + formatString(message);
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLoadSuccess Exception " + ex.getMessage());
        }
    }

    /**
     * Send log update_error
     */
    protected void sendUpdateError(String errorMessage) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_UPDATE_ERROR;
            initSignatureLog();
            String result = "";
            result = result + urlLog + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            // Free-text parameters go through formatString, so pipes and line breaks are stripped
            // and the rest is URL-encoded.
            result = result + "&ErrorMessage=" + formatString(errorMessage);
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendUpdateError Exception " + ex.getMessage());
        }
    }

    /**
     * Send log js_error
     */
    protected void sendLogJSError(String fileName, String lineNo, String errorMessage, String versionCode) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_JS_ERROR;
            initSignatureLog();
            String result = "";
            result = result + urlLog + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            result = result + "&FileName=" + formatString(fileName);
            result = result + "&LineNo=" + formatString(lineNo);
            result = result + "&versionCode=" + formatString(versionCode);
            result = result + "&ErrorMessage=" + formatString(errorMessage);
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLogJSError Exception " + ex.getMessage());
        }
    }

    /**
     * Send log img_loadfail
     */
    protected void sendLogImageLoadFail(String errorMessage) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_IMAGE_LOADFAIL;
            initSignatureLog();
            String result = "";
            result = result + urlLog + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            result = result + "&ErrorMessage=" + formatString(errorMessage);
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLogLoadFail Exception " + ex.getMessage());
        }
    }

    /**
     * Call when login fail
     *
     * @param loginType
     * @param errorType
     * @param accountName
     * @param errorMessage
     */
    protected void sendLogLoginFail(String loginType, String errorType, String accountName, String errorMessage) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_LOGIN_FAIL;
            initSignatureLog();
            String result = "";
            result = result + urlLog + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            result = result + "&LoginType=" + formatString(loginType);
            result = result + "&ErrorType=" + formatString(errorType);
            result = result + "&AccountName=" + formatString(accountName);
            result = result + "&ErrorMessage=" + formatString(errorMessage);
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLogLoginFail Exception " + ex.getMessage());
        }
    }

    /**
     * Call to send log game step
     *
     * @param stepName
     * @param stepStatus
     */
    protected void sendLogGameStep(String stepName, String startOrEnd, String stepStatus, String duration, String extraData) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_GAME_STEP;
            // Game step, screen view and custom logs go to urlDirect and use initSignatureDirect,
            // which includes partnerId, unlike the senders that use urlLog.
            initSignatureDirect();
            String result = "";
            result = result + urlDirect + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&SessionStartTime=" + sessionStartTime;
            result = result + "&PackageName=" + packageName;
            result = result + "&StepName=" + formatString(stepName);
            result = result + "&StartOrEnd=" + formatString(startOrEnd);
            result = result + "&StepStatus=" + formatString(stepStatus);
            result = result + "&Duration=" + formatString(duration);
            result = result + "&ExtraData=" + formatString(extraData);
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogStepGame Exception " + e.getMessage());
        }
    }

    /**
     * Call to send log screen
     *
     * @param screenName
     * @param extra
     */
    protected void sendLogScreenView(String screenName, String extra) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_SCREEN_VIEW;
            initSignatureDirect();
            String result = "";
            // timeNow is read once, so TimeLastScreen and the stored lastTimeScreenView agree. For
            // a previous view at 1000 ms and now 4500 ms, it reports 3500.
            long timeNow = System.currentTimeMillis();
            result = result + urlDirect + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            result = result + "&ScreenName=" + formatString(screenName);
            result = result + "&LastScreen=" + formatString(lastScreenView);
            result = result + "&TimeLastScreen=" + (timeNow - lastTimeScreenView);
            result = result + "&ExtraData=" + formatString(extra);
            // sig is the direct signature computed at the top of the method from actionTime and
            // LOG_SCREEN_VIEW.
            result = result + "&sig=" + signature;
            //for next log
            lastScreenView = screenName;
            // Updated before the send is queued, so the next call measures from this view even if
            // this request fails. lastScreenView keeps the raw name and is formatted when next
            // reported.
            lastTimeScreenView = timeNow;
            sendLogDebug(actionType, result);
        } catch (Exception ex) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + ex.getMessage());
        }
    }

    /**
     * Call to send custom log
     *
     * @param logName
     * @param jsonString
     */
    protected void sendLogCustom(String logName, String jsonString) {
        if (!isEnableLog) {
            return;
        }
        try {
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = LOG_CUSTOM;
            initSignatureDirect();
            String result = "";
            result = result + urlDirect + "partnerid=" + partnerId;
            result = result + "&appname=" + formatString(appName);
            result = result + "&appOS=" + appOS;
            result = result + "&appVersion=" + formatString(appVersion);
            result = result + "&uniqueid=" + uniqueId;
            result = result + "&actiontype=" + actionType;
            result = result + "&actiontime=" + actionTime;
            result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
            result = result + "&IP=" + deviceIP;
            result = result + "&OSVersion=" + osVersion;
            result = result + "&DeviceModel=" + deviceModel;
            result = result + "&NetworkOperator=" + networkOperator;
            result = result + "&NetworkName=" + networkName;
            result = result + "&AAIDorIDFV=" + AAIDorIDFV;
            result = result + "&PackageName=" + packageName;
            result = result + "&SessionStartTime=" + sessionStartTime;
            result = result + "&LogName=" + formatString(logName);
            // jsonString is sent as ExtraData after filtering and encoding; it is not parsed or
            // validated.
            result = result + "&ExtraData=" + formatString(jsonString);
            result = result + "&sig=" + signature;
            sendLogDebug(actionType, result);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    /**
     * Send debug log
     *
     * @param actionType
     * @param url
     */
    protected void sendLogDebug(final String actionType, final String url) {
        // Dispatches a ready-made GET url, with actionType as the routing key. The caller must
        // have built the full query.
        if (!isEnableLog) {
            return;
        }

        try {
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        new TrackerServices().execute(url, actionType);
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + ex.getMessage());
        }

    }

    /**
     * Send bulk log
     *
     * @param tempDataSend
     */
    protected void sendBulkLog(final String tempDataSend) {
        try {
            if (_activity == null) {
                return;
            }
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // generateBulkLog runs inside the runnable on the UI thread and its result
                        // becomes the POST body. urlBulkLog is read at run time, so a
                        // changeLocalURL in between sends the batch to the new endpoint.
                        new TrackerPostServices().execute(urlBulkLog, generateBulkLog(tempDataSend));
                    } catch (Exception ex) {
                        Log.i(SDK_VERSION, "sendLogBulk Thread Exception " + ex.getMessage());
                    }
                }
            });
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLogBulk Exception " + ex.getMessage());
        }
    }


//******************************************Thao tac tao URL*****************************************************************

    /**
     * Url request action Source
     *
     * @return
     */
    protected String generateSourceURL() {
        // Event URL builders set actionTime to the current epoch milliseconds, set actionType,
        // then sign. The signed time is therefore the last six digits of the actiontime parameter.
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        initSignature();
        String result = "";
        result = result + "partnerid=" + partnerId;
        result = result + "&appname=" + formatString(appName);
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + formatString(appVersion);
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&PackageName=" + packageName;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&IP=" + deviceIP;
        result = result + "&SessionStartTime=" + sessionStartTime;
        result = result + "&actiontype=" + actionType;
        result = result + "&actiontime=" + actionTime;
        // sourceInfo is already URL-encoded JSON, from install, installSource or loadCache, so it
        // is appended without formatString.
        result = result + "&sourceinfo=" + sourceInfo; // Get refferer
        result = result + "&sig=" + signature;
        // The query is built first and then prefixed with urlRequest, whose trailing question mark
        // separates the two.
        result = urlRequest + result;
        return result;
    }

    /**
     * Url request action Source
     *
     * @return
     */
    protected String generateSourceFbURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_SOURCE;
        initSignature();
        String result = "";
        result = result + "partnerid=" + partnerId;
        result = result + "&appname=" + formatString(appName);
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + formatString(appVersion);
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&PackageName=" + packageName;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&IP=" + deviceIP;
        result = result + "&SessionStartTime=" + sessionStartTime;
        result = result + "&actiontype=" + actionType;
        result = result + "&actiontime=" + actionTime;
        // Identical to generateSourceURL except that it sends sourceInfoFB.
        result = result + "&sourceinfo=" + sourceInfoFB; // Get refferer
        result = result + "&sig=" + signature;
        result = urlRequest + result;
        return result;
    }

    /**
     * Url request action Install
     *
     * @return
     */
    protected String generateInstallURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        initSignature();
        String result = "";
        result = result + "partnerid=" + partnerId;
        result = result + "&appname=" + formatString(appName);
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + formatString(appVersion);
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&actiontype=" + actionType;
        result = result + "&actiontime=" + actionTime;
        // deviceinfo is the encoded device JSON from initApp. INSTALL, ACTIVE, LOGIN and
        // install-game URLs carry it; alive, source and bulk requests do not.
        result = result + "&deviceinfo=" + deviceInfo;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&PackageName=" + packageName;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&NativeVersion=" + nativeVersion;
        result = result + "&IP=" + deviceIP;
        result = result + "&SessionStartTime=" + sessionStartTime;
        result = result + "&sig=" + signature;
        result = urlRequest + result;
        return result;

    }

    /**
     * Url request action Bulk Log
     *
     * @return
     */
    protected String generateBulkLog(String tempDataSend) {
        // Sets actionTime but not actionType or signature. The bulk signature is computed
        // separately and carries no timestamp.
        actionTime = String.valueOf(System.currentTimeMillis());
        String sig = generateBulkLogSignature(tempDataSend);
        String parseBulkData;
        try {
            // Encoding keeps any ampersand or equals sign inside the batch from splitting the
            // body's parameters.
            parseBulkData = URLEncoder.encode(tempDataSend, "utf-8");
        } catch (UnsupportedEncodingException e) {
            parseBulkData = "";
        }
        String result = "";
        result = result + "partnerid=" + partnerId;
        result = result + "&appname=" + formatString(appName);
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + formatString(appVersion);
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&OSVersion=" + osVersion;
        result = result + "&DeviceModel=" + deviceModel;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&PackageName=" + packageName;
        result = result + "&NativeVersion=" + nativeVersion;
        result = result + "&JSVersion=" + jsVersion;
        // The result has no endpoint prefix because sendBulkLog posts it as the request body.
        result = result + "&BulkJSON=" + parseBulkData;
        result = result + "&sig=" + sig;
        return result;
    }

    /**
     * Print qc
     *
     * @param installOrActive
     */
    protected void qcLog(String installOrActive) {
        Log.i(QC_GSN_TAG, "Action = " + installOrActive + ", AppName = " + appName + ", PartnerID = " + partnerId + ", Version = " + appVersion);
    }

    /**
     * Url request action install game
     *
     * @return
     */
    protected String generateInstallGameURL(String pID, String gameID, String appVersion) {
        // actionTime and actionType must be set before generateSignature reads them on the sig
        // line. The shared signature field is left untouched.
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_INSTALL;
        String result = "";
        // pID, gameID and appVersion are inserted as given, without formatString, so characters
        // reserved in URLs are sent unescaped.
        result = result + "partnerid=" + pID;
        result = result + "&appname=" + gameID;
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + appVersion;
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&actiontype=" + actionType;
        result = result + "&actiontime=" + actionTime;
        result = result + "&deviceinfo=" + deviceInfo;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&PackageName=" + packageName;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&NativeVersion=" + nativeVersion;
        result = result + "&IP=" + deviceIP;
        result = result + "&SessionStartTime=" + sessionStartTime;
        result = result + "&sig=" + generateSignature(pID, gameID);
        result = urlRequest + result;
        return result;

    }

    /**
     * Url request action active app
     *
     * @return
     */
    protected String generateActiveAppURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ACTIVE_APP;
        initSignature();
        String result = "";
        result = result + "partnerid=" + partnerId;
        result = result + "&appname=" + formatString(appName);
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + formatString(appVersion);
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&actiontype=" + actionType;
        result = result + "&actiontime=" + actionTime;
        // ACTIVE also sends JSVersion, which INSTALL does not.
        result = result + "&deviceinfo=" + deviceInfo;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&PackageName=" + packageName;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&NativeVersion=" + nativeVersion;
        result = result + "&JSVersion=" + jsVersion;
        result = result + "&IP=" + deviceIP;
        result = result + "&SessionStartTime=" + sessionStartTime;
        result = result + "&sig=" + signature;
        result = urlRequest + result;
        return result;
    }

    /**
     * Url request action Alive
     *
     * @return
     */
    protected String generateAliveURL() {
        // Builds its own signature inline from partnerId, appName, the last six digits of
        // actionTime and ALIVE, leaving out uniqueId, and stores it in signature.
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_ALIVE;
        String sign = "";
        String at = generateActionTime();
        String chuoiTo = partnerId + appName + at + actionType;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            md.update(chuoiTo.getBytes());
            byte[] hashValue = md.digest();

            StringBuilder builder = new StringBuilder();

            for (byte b :
                    hashValue) {
                String hex = Integer.toHexString(0xFF & b);

                while (hex.length() < 2) {
                    hex = "0" + hex;
                }

                builder.append(hex);
            }

            sign = builder.toString();
        } catch (Exception e) {
            sign = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        signature = sign;
        String result = "";
        result = result + "partnerid=" + partnerId;
        result = result + "&appname=" + formatString(appName);
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + formatString(appVersion);
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&PackageName=" + packageName;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&IP=" + deviceIP;
        result = result + "&SessionStartTime=" + sessionStartTime;
        result = result + "&actiontype=" + actionType;
        result = result + "&actiontime=" + actionTime;
        // zName was already encoded by login, while zId is inserted raw; both stay empty until
        // login is called.
        result = result + "&ZingName=" + zName;
        result = result + "&ZingID=" + zId;
        // fps is always sent as the fixed value 60.
        result = result + "&fps=" + "60";
        result = result + "&sig=" + signature;
        result = urlRequest + result;
        return result;
    }

    /**
     * Url request action Login
     *
     * @return
     */
    protected String generateLoginURL() {
        actionTime = String.valueOf(System.currentTimeMillis());
        actionType = ACTION_LOGIN;
        initSignature();
        String result = "";
        result = result + "partnerid=" + partnerId;
        result = result + "&appname=" + formatString(appName);
        result = result + "&appOS=" + appOS;
        result = result + "&appVersion=" + formatString(appVersion);
        result = result + "&uniqueid=" + uniqueId;
        result = result + "&actiontype=" + actionType;
        result = result + "&actiontime=" + actionTime;
        result = result + "&deviceinfo=" + deviceInfo;
        // accountinfo is the encoded JSON prepared by login.
        result = result + "&accountinfo=" + accountInfo;
        result = result + "&NetworkOperator=" + networkOperator;
        result = result + "&NetworkName=" + networkName;
        result = result + "&AAIDorIDFV=" + AAIDorIDFV;
        result = result + "&PackageName=" + packageName;
        result = result + "&SDKVersion=" + SDK_VERSION_SHORT;
        result = result + "&NativeVersion=" + nativeVersion;
        result = result + "&JSVersion=" + jsVersion;
        result = result + "&IP=" + deviceIP;
        result = result + "&SessionStartTime=" + sessionStartTime;
        result = result + "&sig=" + signature;
        result = urlRequest + result;
        return result;
    }

    /**
     * For time when a signature, Example: ActionTime = "1453805139349" -> sTime = 139349
     *
     * @return
     */
    protected String generateActionTime() {
        // Returns actionTime unchanged when it has six or fewer characters. The empty string from
        // clear() stays empty, and 12345 stays 12345.
        String sTime = actionTime;
        if (actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
            sTime = actionTime.substring(actionTime.length() - LENGHT_SIGNATURE_SPLIT, actionTime.length());
        }
        return sTime;
    }

//**************************************Thao tac với các tham số và chuỗi**********************************************************

    /**
     * Filter String
     *
     * @param data
     * @return
     */
    protected static String filterString(String data) {

        // A null input is returned as null; formatString replaces null with an empty string before
        // calling this.
        String kq = data;
        if (data == null) {
            return data;
        }
        try {
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String key = FILTER_STRING[i];
                // Repeats until no match is left, because removing a key can join text into a new
                // match. For example, %5%5CrCr loses %5Cr once and becomes %5Cr, and the second
                // pass clears it.
                while (kq.indexOf(key) > -1) {
                    kq = kq.replace(key, FILTER_REPLACE);
                }
            }
        } catch (Exception e) {
            Log.i(SDK_VERSION, "FilterString error !");
        }
        return kq;
    }

    /**
     * Filter String and URL-encode it
     *
     * @param data
     * @return the encoded string, or "exception_" + string if encoding fails
     */
    protected static String formatString(String data) {
        // Null becomes an empty string. The value is then filtered and URL-encoded as UTF-8, where
        // spaces become plus signs: Hello|World 1 becomes HelloWorld+1.
        String kq = data;
        if (kq == null) {
            kq = "";
        }
        try {
            kq = filterString(kq);
        } catch (Exception ex1) {
            kq = "filter_" + kq;
        }

        try {
            kq = URLEncoder.encode(kq, "utf-8");
        } catch (Exception ex1) {
            // If encoding throws, the unencoded value is returned with an exception_ prefix and
            // the request still goes out.
            kq = "exception_" + kq;
        }
        return kq;
    }

    /**
     * Save source
     */
    protected void saveSource() {
        // commit() writes synchronously on the thread that called sendLogSource.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(KEY_SOURCE, sourceInfo);
        editor.commit();
    }

    /**
     * Remove source
     */
    protected void removeSource() {
        // Removing the payload and setting the logged flag in one commit stops loadCache from
        // reporting a cached source and makes sendLogSource reject new ones.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(KEY_SOURCE);
        editor.putBoolean(KEY_SOURCE_LOG, true);
        editor.commit();
    }

    /**
     * Check Source logged
     */
    protected boolean checkSoureLogged() {
        // False until removeSource runs after a Result of 1.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        return pre.getBoolean(KEY_SOURCE_LOG, false);
    }

    //************************************Thao tac luu cache source*******************************************************************

    /**
     * Save source fb
     */
    protected void saveSourceFB() {
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putString(KEY_SOURCE_FB, sourceInfoFB);
        editor.commit();
    }

    /**
     * Remove source FB
     */
    protected void removeSourceFB() {
        // Facebook counterpart of removeSource: after this, loadCache is unaffected, but
        // sendLogSourceFB refuses further Facebook sources.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(KEY_SOURCE_FB);
        editor.putBoolean(KEY_SOURCE_FB_LOG, true);
        editor.commit();
    }

    /**
     * Check Source FB logged
     */
    protected boolean checkSoureLoggedFB() {
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        return pre.getBoolean(KEY_SOURCE_FB_LOG, false);
    }

    //************************************Thao tac lưu cache first Open App**********************************

    /**
     * @return True if first open app
     */
    protected boolean checkFirstOpenApp() {
        // An absent key counts as a first open, so a fresh install, or a cache cleared in test
        // mode, reports true.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        return pre.getBoolean(KEY_FIRST_OPEN, true);
    }

    /**
     * First open app is ok
     */
    protected void firstOpenSuccess() {
        // Called only after an INSTALL reply with Result 1, so failed installs are sent again on
        // later launches.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.putBoolean(KEY_FIRST_OPEN, false);
        editor.commit();
    }

    //*********************************Thao tac lấy referrerURL

    /**
     * @return Full Refferer URL
     */
    protected String getReferrerURL() {
        String kq = "";
        // Both getters return empty strings rather than null until the referrer helper reports
        // success.
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            kq = _installReferrer.getReferrer();
        }
        return kq;
    }

    /**
     * Get Key Refferer URL, Example: getReferrerURLParam("utm_campaign") -> get value of utm_campaign
     *
     * @param key
     * @return
     */
    protected String getReferrerURLParam(String key) {
        String kq = "";
        if (_installReferrer != null && _installReferrer.isGetReffererSuccess()) {
            kq = _installReferrer.getKeyReferrerParam(key);
        }
        return kq;
    }

    //*************************Thao tac nhan response


    /**
     * Get TrackerService response
     *
     * @param action
     * @param response
     */
    protected void onResponseService(String action, String response) {
        // Runs on the UI thread from TrackerServices. 999 marks a reply without a usable Result.
        Log.i(SDK_VERSION, "onResponseService with action " + action + " : " + response);
        int resultCode = 999;
        JSONObject jsonObject = null;
        try {
            // An empty or non-JSON body, or one without Result, throws JSONException and ends the
            // method without changing any flags. A failed INSTALL or source therefore stays
            // pending for the next launch.
            jsonObject = new JSONObject(response);
            // Result is read with getString and then converted, so both a quoted "1" and a bare 1
            // in the JSON give 1.
            resultCode = Integer.valueOf(jsonObject.getString("Result"));
        } catch (JSONException e) {
            return;
        }

        if (jsonObject == null
                || resultCode == 999) {
            return;
        }
        // Branches on the routing key. INSTALL with Result 1 marks the first open done. LOGIN with
        // any parsed Result starts the alive timer. SOURCEFB and SOURCE with Result 1 mark their
        // source as confirmed. Other keys, such as ACTIVE, ALIVE and the debug log types, are
        // ignored.
        if (action.equalsIgnoreCase(ACTION_INSTALL)) {
            // first open OK
            if (resultCode == 1) {
                // Only Result 1 counts; any other code leaves the first-open flag set, so the next
                // sendTracking sends INSTALL again.
                firstOpenSuccess();
            }
        } else if (action.equalsIgnoreCase(ACTION_LOGIN)) {
            // Posted to the UI thread so the Handler created in startLogAlive binds to the main
            // looper.
            _activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    startLogAlive();
                }
            });
        } else if (action.equalsIgnoreCase(ACTION_SOURCE + SOURCE_FACEBOOK)) {
            if (resultCode == 1) {
                removeSourceFB();
            }
        } else if (action.equalsIgnoreCase(ACTION_SOURCE)) {
            if (resultCode == 1) {
                removeSource();
            }
        }
    }

    /**
     * Response from bulk log
     *
     * @param response
     */
    protected void onResponsePostService(String response) {
        // Bulk replies are only logged; nothing here retries a failed batch.
        Log.i(SDK_VERSION, "onResponse Bulk Log : " + response);
    }

    /**
     * Get resultCode from server
     *
     * @param response
     * @return
     */
    protected int resultCodeResponse(String response) {
        // Returns the Result as an int, or 0 when the body is not JSON or has no Result key. For
        // example, a Result of "1" gives 1.
        JSONObject jsonObject = null;
        try {
            jsonObject = new JSONObject(response);
            if (jsonObject.has("Result")) {
                return Integer.valueOf(jsonObject.getString("Result"));
            }
        } catch (JSONException e) {
            return 0;
        }
        return 0;
    }

    /**
     * Interface
     */
    private IGSNListener listener;

    /**
     * Application context
     */
    protected Context _context;

    /**
     * Current activity
     */
    protected Activity _activity;

    /**
     * Check sourceInfo in Cache
     */
    protected boolean _isCacheSource;

    /**
     * Referrer info
     */
    private GSNInstallReferrer _installReferrer;

    /**
     * Check config, true if config TEST, false if config PRODUCT
     */
    protected boolean _testSDK;

    /**
     * Send alive log or not
     */
    protected boolean _isEnableAliveLog;

    /**
     * Whether the alive log loop has started
     */
    protected boolean _isStartAliveLog;

    /**
     * Last screen
     */
    protected String lastScreenView = "";
    /**
     * Epoch milliseconds of the previous screen view, subtracted from the current time to give
     * TimeLastScreen.
     */
    protected long lastTimeScreenView = 0;

    /**
     * For check runnable alive log
     */
    protected Handler _handlerAlive;

    /**
     * Time Alive Interval
     */
    protected int _timeAliveInterval;

    /**
     * For check runnable alive log
     */
    protected Runnable _runnableAlive;

    /**
     * Action type
     */
    protected String actionType;

    /**
     * Action time
     */
    protected String actionTime;

    /**
     * true : send debug logs, false : don't send them
     */
    protected boolean isEnableLog;

    /**
     * The request url
     */
    protected String urlRequest;

    /**
     * The debug log url
     */
    protected String urlLog;

    /**
     * The step log url
     */
    protected String urlDirect;

    /**
     * The bulk log url
     */
    protected String urlBulkLog;

    /**
     * The partner id
     */
    protected String partnerId;

    /**
     * The name of App
     */
    protected String appName;

    /**
     * The Version of Application, EX: AppInfo.Ver = "1"
     */
    protected String appVersion;

    /**
     * The OS of Application, Example: Android
     */
    protected String appOS;

    /**
     * Signature with partnerId, appName, UniqueId, actionTime, actionType
     */
    protected String signature;

    /**
     * About device id
     */
    protected String uniqueId;

    /**
     * Source info from the install referrer
     */
    protected String sourceInfo;

    /**
     * Facebook source info
     */
    protected String sourceInfoFB;

    /**
     * Json of Account create
     */
    protected String accountInfo;

    /**
     * GET from system
     */
    protected String deviceInfo;

    /**
     * GET from Network
     */
    protected String networkOperator;

    /**
     * GET from Network
     */
    protected String networkName;

    /**
     * GET from System
     */
    protected String osVersion;

    /**
     * GET from System
     */
    protected String deviceModel;

    /**
     * Native version
     */
    protected String nativeVersion;

    /**
     * The game's JS version, sent as JSVersion in active, login and bulk requests; empty until
     * setJSVersion is called.
     */
    protected String jsVersion;

    /**
     * Get package name
     */
    protected String packageName;

    /**
     * Get device ip
     */
    protected String deviceIP;

    /**
     * Game Developer must be set zing id
     */
    protected String zId;

    /**
     * Game Developer must be set zing name
     */
    protected String zName;

    /**
     * For AAID or IDFV
     */
    protected String AAIDorIDFV;

    /**
     * Start time for current session
     */
    protected String sessionStartTime;

    /**
     * Get AAID
     */
    private void getAAID() {
        // A cached, non-empty id is used if present and sets AAIDorIDFV synchronously. Otherwise a
        // background task asks Google Play services.
        SharedPreferences pre = _activity.getPreferences(Activity.MODE_PRIVATE);
        String aaid = pre.getString(KEY_SAVE_AAID, "");
        if (aaid != null
                && !aaid.equals("")) {
            _inst.setAAID(aaid);
            return;
        }
        // The lookup blocks, so it runs in an AsyncTask; onPostExecute hands the id back on the UI
        // thread.
        new AsyncTask<String, Void, String>() {
            @Override
            public String doInBackground(String... params) {
                AdvertisingIdClient.Info adInfo = null;
                String id = "";
                try {
                    // getAdvertisingIdInfo can throw when Play services is unavailable. adInfo
                    // then stays null, the getId call below throws NullPointerException, and the
                    // catch leaves the id empty.
                    adInfo = AdvertisingIdClient.getAdvertisingIdInfo(_context);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                try {
                    // get advertising id
                    id = adInfo.getId();

                    // check if user has opted out of tracking
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.S &&
                            adInfo.isLimitAdTrackingEnabled()) {
                        // On API levels above S with ad tracking limited, the advertising id is
                        // replaced by the device's ANDROID_ID.
                        id = Settings.Secure.getString(_activity.getContentResolver(), Settings.Secure.ANDROID_ID);
                    }
                } catch (NullPointerException e) {
                    e.printStackTrace();
                } catch (Exception ex) {
                }

                // Empty when the lookup failed; onPostExecute still passes it to setAAID.
                return id;
            }

            @Override
            protected void onPostExecute(String Id) {
                // print the id
                Log.i(SDK_VERSION, "AAID : " + Id);
                // Runs on the UI thread. The id, empty on failure, is formatted into AAIDorIDFV
                // and saved.
                _inst.setAAID(Id);
            }

        }.execute();

    }

    /**
     * Clear cache source and Clear isSentAppInstall <br>
     * Function only use for test {@link #_testSDK _testSDK} == true
     */
    public static void clearCache() {
        // Works only after changeLocalURL(LOCAL_TEST). It removes the plain source payload, its
        // logged flag and the first-open flag, so the next sendTracking sends INSTALL again. The
        // Facebook source keys and the cached AAID are kept.
        if (!_inst._testSDK) {
            return;
        }
        SharedPreferences pre = _inst._activity.getPreferences(Activity.MODE_PRIVATE);
        SharedPreferences.Editor editor = pre.edit();
        editor.remove(KEY_SOURCE);
        editor.remove(KEY_FIRST_OPEN);
        editor.remove(KEY_SOURCE_LOG);
        editor.commit();
    }

    /**
     * Does nothing
     */
    public static void setTestSDK(boolean b) {
    }
}
