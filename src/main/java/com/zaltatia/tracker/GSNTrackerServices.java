/*
 * Collects device and app details once, keeps them on one static instance, and sends tracking
 * events to a remote server over HTTP. initTracker builds the instance, initApp reads and
 * URL-encodes the device data into fields, and changeLocalURL picks the endpoint set. setPartnerID
 * and setAppInfo should run before any event so the signatures and queries carry their values.
 * logCustom goes through sendLogCustom, which stamps the action time, signs shared fields with
 * MD5, builds a GET query and hands it to an AsyncTask. logClientCustom instead POSTs a '$'-joined
 * parameter string with an HMAC-SHA256 tag to a fixed endpoint.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.security.MessageDigest;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Tracker whose static methods all act on the single instance held in _inst; except for
 * logClientCustom, they catch every exception, so calling them before initTracker only logs the
 * NullPointerException and does nothing.
 */
public class GSNTrackerServices extends GSNTracker {


    //Singleton entry data
    protected Context _context;
    /**
     * Replaced on every initTracker call, so settings made through the static setters are lost
     * when it is called again.
     */
    private static GSNTrackerServices _inst;

    /**
     * Base URLs end in '?', so the query fields are appended directly after them.
     */
    protected String urlRequest;
    protected String urlLog;

    protected String partnerId;
    protected String appName;
    protected String appOS;
    protected String appVersion;
    protected String uniqueId;
    protected String actionTime;
    protected String actionType;

    protected String deviceInfo;
    protected String urlDirect;
    protected String sessionStartTime;
    protected String networkOperator;
    protected String networkName;
    protected String osVersion;
    protected String deviceModel;

    protected String packageName;
    protected String deviceIP;
    protected String AAIDorIDFV;

    /**
     * Hex MD5 written by the initSignature methods and read by sendLogCustom; it holds whichever
     * signature was computed last.
     */
    protected String signature;

    /**
     * clear supplies defaults, but the device fields stay unset until initApp runs.
     */
    public GSNTrackerServices() {
        clear();
    }

    public static void initTracker(Context context) {
        try {
            Log.i(SDK_VERSION, SDK_VERSION);
            // _inst is assigned before initApp, so if initApp throws, the instance still exists
            // but keeps the values set by clear.
            _inst = new GSNTrackerServices();
            _inst.initApp(context);
            // This call is needed because clear does not set urlDirect, and sendLogCustom builds
            // its query on urlDirect.
            changeLocalURL(LOCAL_VIETNAM);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "initTrackerServices error " + e.getMessage());
        }
    }

    public static void changeLocalURL(int urlEnv) {
        try {
            // _testSDK is set even when urlEnv matches no case; in that case the three URLs stay
            // as they were.
            _inst._testSDK = (urlEnv == LOCAL_TEST);
            switch (urlEnv) {
                case LOCAL_TEST:
                    _inst.urlRequest = "https://203.0.113.28/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://203.0.113.28/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://203.0.113.28/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_VIETNAM:
                    _inst.urlRequest = "https://trackingvn.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://trackingvn.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://trackingvn.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_SEA:
                    _inst.urlRequest = "https://trackingsea.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://trackingsea.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://trackingsea.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_INDIA:
                    _inst.urlRequest = "https://trackingin.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://trackingin.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://trackingin.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
                case LOCAL_BRAZIL:
                    _inst.urlRequest = "https://trackingbr.tracker.example/TrackClickInstall/log_directclient.php?";
                    _inst.urlLog = "https://trackingbr.tracker.example/TrackClickInstall/log_direct_debug.php?";
                    _inst.urlDirect = "https://trackingbr.tracker.example/TrackClickInstall/log_directstep.php?";
                    break;
            }
            Log.i(SDK_VERSION, "changeLocalURL " + urlEnv + " : " + _inst.urlRequest);
        } catch (Exception e) {
            Log.i(SDK_VERSION, "changeLocalURL Error");
        }
    }

    public static void setPartnerID(String partnerId) {
        try {
            _inst.partnerId = partnerId;
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setPartnerId Error");
        }
    }

    public static void setAppInfo(String appName, String appVersion) {
        try {
            _inst.appName = appName;
            _inst.appVersion = appVersion;
            // appOS is fixed here; clear leaves it empty, so queries carry an empty appOS until
            // this setter runs.
            _inst.appOS = "Android";
        } catch (Exception e) {
            Log.i(SDK_VERSION, "setAppInfo Error");
        }
    }


    public static void logCustom(String logName, String data) {
        try {
            _inst.sendLogCustom(logName, data);
        } catch (Exception ex) {
            Log.e(SDK_VERSION, "logCustom " + ex.getMessage());
        }
    }

    public static void logClientCustom(Context context, String name, String money, String currency, String id, String level) {
        // This is the only entry point that creates the instance on demand. It has no try/catch,
        // so failures after this point reach the caller.
        if (_inst == null) {
            initTracker(context);
        }

        String params = _inst.buildParam(money, currency, id, level);
        // The tag covers the action name followed directly by the parameters, with no separator.
        // For name "buy", money "10", currency "USD", id "p1" and level "3", it signs
        // "buyAndroid$<pkg>$<id>$10$USD$p1$3".
        String mac = _inst.hmacSha256(name + params);

        // Both param and mac are URL-encoded as whole strings, so the '$' separators travel as
        // %24. sessionKey is sent with an empty value.
        String postParams = "action=" + name
                + "&param=" + formatString(params)
                + "&sessionKey="
                + "&mac=" + formatString(mac);

        String url = "https://portal-sea.portal.example/api/log/logclient2";
        Log.e(SDK_VERSION, "logClientCustom url :" + url);
        Log.e(SDK_VERSION, "logClientCustom name :" + name);
        Log.e(SDK_VERSION, "logClientCustom param :" + params);
        Log.e(SDK_VERSION, "logClientCustom mac :" + mac);

        // The static nested task needs no outer instance; it runs the POST off the main thread and
        // only logs the reply.
        new GSNTrackerServices.TrackerPostServices2().execute(url, postParams);
    }

    protected String buildParam(String money, String currency, String id, String level) {
        // packageName and uniqueId are already URL-encoded from initApp. A null argument is
        // concatenated as the text "null".
        return "Android" + "$" + packageName + "$" + uniqueId + "$" + money + "$" + currency + "$" + id + "$" + level;
    }

    protected String hmacSha256(String msg) {
        try {
            Mac sha256_HMAC = Mac.getInstance("HmacSHA256");
            String SECRET_KEY = "HMAC_SECRET_PLACEHOLDER";
            // String.getBytes here and at the digest use the platform default charset.
            SecretKeySpec secret_key = new SecretKeySpec(SECRET_KEY.getBytes(), "HmacSHA256");
            sha256_HMAC.init(secret_key);
            byte[] raw = sha256_HMAC.doFinal(msg.getBytes());

            // Base64.DEFAULT appends a trailing line break, which becomes part of the mac and is
            // then encoded by formatString. On any failure the method returns "".
            return Base64.encodeToString(raw, Base64.DEFAULT);
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    protected void clear() {
        _context = null;
        // Only the request and log URLs get defaults here. urlDirect and the device fields are
        // left untouched.
        this.urlRequest = "https://tracking.tracker.example/TrackClickInstall/log_directclient.php?";
        this.urlLog = "https://tracking.tracker.example/TrackClickInstall/log_direct_debug.php?";
        this.partnerId = "GSN";
        this.appName = "";
        this.appOS = "";
        this.appVersion = "";
        this.uniqueId = "";
        this.actionTime = "";
        this.actionType = "";
        this.deviceInfo = "";
        this.signature = "";
    }

    protected void initApp(Context context) {
        _context = context;
        sessionStartTime = String.valueOf(System.currentTimeMillis());

        //getDeviceUniqueID
        String deviceId = "uniqueId_error";
        // If the lookup throws, deviceId keeps the "uniqueId_error" placeholder.
        try {
            deviceId = Settings.Secure.getString(_context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (final Exception ignored) { }

        //getDeviceModel
        String deviceModel = "";
        try {
            deviceModel = Build.MANUFACTURER + "_" + Build.MODEL;
        } catch (final Exception ex) {
            deviceModel = "model_error";
        }

        //getIPAddress
        String deviceIP = "";
        try {
            WifiManager wm = (WifiManager) _context.getSystemService(Context.WIFI_SERVICE);
            int ipAddress = wm.getConnectionInfo().getIpAddress();
            deviceIP = ((ipAddress & 0xFF)
                    + "." + ((ipAddress >> 8) & 0xFF)
                    + "." + ((ipAddress >> 16) & 0xFF)
                    + "." + ((ipAddress >> 24) & 0xFF));

        } catch (Exception e) {
            Log.e("GSNTracker", "Network Error " + e.getMessage());
            deviceIP = "ip_error";
        }

        //getDeviceVersion
        String deviceVersion = Build.VERSION.RELEASE;

        //getNetworkOperator
        TelephonyManager telephonyManager = (TelephonyManager) _context.getSystemService(Context.TELEPHONY_SERVICE);
        // These telephony calls are outside any try. An exception here escapes to initTracker
        // before any field below is assigned, so uniqueId stays "".
        String networkOperator = telephonyManager.getNetworkOperator();
        String networkOperatorName = telephonyManager.getNetworkOperatorName();

        //buildDeviceInfo
        String deviceInfo = "{\"IP\":\"" + deviceIP + "\",";
        deviceInfo += "\"DeviceModel\":\"" + deviceModel + "\",";
        deviceInfo += "\"DeviceID\":\"" + deviceId + "\",";
        deviceInfo += "\"MAC\":\"\",";
        deviceInfo += "\"OSVersion\":\"" + deviceVersion + "\"";
        deviceInfo += "}";

        //init info & formatString
        this.networkOperator = formatString(networkOperator);
        this.networkName = formatString(networkOperatorName);
        this.osVersion = formatString(deviceVersion);
        this.deviceModel = formatString(deviceModel);
        this.uniqueId = formatString(deviceId);
        this.packageName = formatString(_context.getPackageName());
        this.deviceIP = formatString(deviceIP);
        this.deviceInfo = formatString(deviceInfo);
    }

    @Override
    protected void initSignature() {
        String str;
        String newtime = generateActionTime();
        // The digest mixes the raw appName with the already-encoded uniqueId, plus the trimmed
        // action time. actionTime and actionType must be set before this call.
        str = partnerId + appName + uniqueId + newtime + actionType;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes());
            byte[] digest = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                // Masking with 0xFF turns a negative byte into 0..255; for example, -1 becomes
                // "ff". Padding turns 0x0A into "0a", so the result always has 32 hex characters.
                String hex = Integer.toHexString(0xFF & aDigest);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            signature = hexString.toString();
        } catch (Exception ex) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    @Override
    protected String generateSignature(String actionID, String appID) {
        String sig;
        String newtime = generateActionTime();
        String str = actionID + appID + uniqueId + newtime + actionType;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes());
            byte[] digest = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                String hex = Integer.toHexString(0xFF & aDigest);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            sig = hexString.toString();
        } catch (Exception ex) {
            sig = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
        return sig;
    }

    @Override
    protected void initSignatureLog() {
        String str;
        String newtime = generateActionTime();
        // Unlike initSignature, partnerId is left out, so this signature differs even for the same
        // app, device and time.
        str = appName + uniqueId + newtime + actionType;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes());
            byte[] digest = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                String hex = Integer.toHexString(0xFF & aDigest);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            signature = hexString.toString();
        } catch (Exception ex) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    @Override
    protected void initSignatureDirect() {
        String str;
        String newtime = generateActionTime();
        // Uses the same inputs as initSignature, which sendLogCustom relies on when it signs a
        // custom log.
        str = partnerId + appName + uniqueId + newtime + actionType;
        try {
            MessageDigest digester = MessageDigest.getInstance("MD5");
            digester.update(str.getBytes());
            byte[] digest = digester.digest();
            StringBuilder hexString = new StringBuilder();
            for (byte aDigest : digest) {
                String hex = Integer.toHexString(0xFF & aDigest);
                while (hex.length() < 2) hex = "0" + hex;
                hexString.append(hex);
            }
            signature = hexString.toString();
        } catch (Exception ex) {
            signature = "md5_error_encrypt";
            Log.i(SDK_VERSION, "String-MD5 encrypt error");
        }
    }

    @Override
    protected void sendLogCustom(String logName, String extraData) {
        try {
            // The time and type must be set before initSignatureDirect, because the signature
            // reads both through generateActionTime.
            actionTime = String.valueOf(System.currentTimeMillis());
            actionType = "CUSTOM_LOG";
            initSignatureDirect();

            // partnerId and actiontype are appended without encoding. A value containing '&' or
            // '=' would split into extra query fields.
            String logString = urlDirect + "partnerid=" + partnerId;
            logString += "&appname=" + formatString(appName);
            logString += "&appOS=" + appOS;
            logString += "&appVersion=" + formatString(appVersion);
            logString += "&uniqueid=" + uniqueId;
            logString += "&actiontype=" + actionType;
            logString += "&actiontime=" + actionTime;
            logString += "&SDKVersion=" + SDK_VERSION_SHORT;
            logString += "&IP=" + deviceIP;
            logString += "&OSVersion=" + osVersion;
            logString += "&DeviceModel=" + deviceModel;
            logString += "&NetworkOperator=" + networkOperator;
            logString += "&NetworkName=" + networkName;
            logString += "&AAIDorIDFV=" + AAIDorIDFV;
            logString += "&PackageName=" + packageName;
            logString += "&SessionStartTime=" + sessionStartTime;
            // The caller-supplied values (app info, log name, extra data) are encoded here. The
            // other fields were already passed through formatString in initApp, so encoding them
            // again would double-escape them.
            logString += "&LogName=" + formatString(logName);
            logString += "&ExtraData=" + formatString(extraData);
            // signature comes from initSignatureDirect just above, so it matches this actiontime
            // and actiontype.
            logString += "&sig=" + signature;

            // The actionType is passed along so the response callback can report which event it
            // belongs to.
            sendLogDebug(actionType, logString);
        } catch (Exception e) {
            Log.e(SDK_VERSION, "sendLogScreenView Exception " + e.getMessage());
        }
    }

    @Override
    protected void sendLogDebug(final String actionType, final String url) {
        try {
            // The thread only calls execute; the request itself runs on the AsyncTask's worker,
            // and the reply is delivered through onPostExecute.
            new Thread(new Runnable() {
                public void run() {
                    try {
                        new GSNTrackerServices.TrackerServices().execute(url, actionType);
                    } catch (Exception e) {
                        Log.i(SDK_VERSION, "sendLogDebug Thread Exception " + e.getMessage());
                    }
                }
            }).start();
        } catch (Exception ex) {
            Log.i(SDK_VERSION, "sendLogDebug Exception " + ex.getMessage());
        }
    }

    @Override
    protected String generateActionTime() {
        String time;
        // Keeps only the last LENGHT_SIGNATURE_SPLIT characters of the time. For example, with a
        // length of 5, "1234567890123" gives "90123"; shorter or equal strings are kept whole.
        if (actionTime.length() > LENGHT_SIGNATURE_SPLIT) {
            time = actionTime.substring(actionTime.length() - LENGHT_SIGNATURE_SPLIT, actionTime.length());
        } else {
            time = actionTime;
        }
        return time;
    }

    protected static String filterString(String currentString) {
        String temp = currentString;
        // A null input is returned as null; formatString maps null to "" before calling this.
        if (temp == null) return temp;
        try {
            for (int i = 0; i < FILTER_STRING.length; i++) {
                String tempFilter = FILTER_STRING[i];
                // The loop repeats the replacement until no match remains, so matches formed by
                // earlier removals go too. With the filter "ab", "aabb" becomes "ab" and then "".
                while (temp.indexOf(tempFilter) > -1) {
                    temp = temp.replace(tempFilter, "");
                }
            }
        } catch (Exception ex) {
            // On any error the original text is returned unfiltered.
            temp = currentString;
            Log.i(SDK_VERSION, "FilterString error !");
        }
        return temp;
    }

    /**
     * Turns null into "", strips the filtered substrings, then URL-encodes as UTF-8. For example,
     * "Samsung Galaxy" becomes "Samsung+Galaxy".
     */
    protected static String formatString(String currentString) {
        String temp = currentString;
        if (temp == null) {
            temp = "";
        }

        //filter
        try {
            temp = filterString(temp);
        } catch (Exception ex) {
            // filterString catches its own exceptions, so this prefix is a fallback that shows up
            // only if the call itself throws.
            temp = "filter_" + temp;
        }

        //url-encode
        try {
            temp = URLEncoder.encode(temp, "utf-8");
        } catch (Exception ex) {
            temp = "exception_" + temp;
        }

        return temp;
    }

    @Override
    protected void onResponseService(String actionType, String result) {
        // Only logs the reply; it has no effect on tracker state.
        Log.i(SDK_VERSION, "onResponseService with action " + actionType + " : " + result);
    }

    /**
     * An inner, non-static task that is run once per request. The actionType it keeps is read
     * later in onPostExecute.
     */
    private class TrackerServices extends AsyncTask<String, Void, String> {
        private String actionType;
        public TrackerServices() {
            actionType = "";
        }

        protected String doInBackground(String... params) {
            String _result = "";

            String url = "";
            try {
                // A missing URL parameter leaves url as "", so new URL throws below and the task
                // returns "".
                url = params[0];
            } catch (Exception ex) {
            }

            try {
                actionType = params[1];
            } catch (Exception ex) {
                actionType = "";
            }

            Log.i(SDK_VERSION, "TrackerService URL : " + url);
            try {
                URL requestUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();
                conn.setRequestMethod("GET");
                conn.connect();

                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader bufferReader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                // readLine drops line breaks, so a reply with several lines arrives joined into
                // one string.
                while ((line = bufferReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                bufferReader.close();
                in.close();

                _result = stringBuilder.toString();
            } catch (Exception e) {
                // Any network or HTTP error is printed and swallowed, and the result stays "".
                e.printStackTrace();
            }

            return _result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // This runs on the main thread and goes through _inst, not the enclosing instance.
            // Both are the same object unless initTracker was called again meanwhile.
            _inst.onResponseService(actionType, s);
        }
    }

    /**
     * Static, so logClientCustom can start it without a tracker instance; it posts the form body
     * given as the second parameter.
     */
    private static class TrackerPostServices2 extends AsyncTask<String, Void, String> {
        private String actionType;
        public TrackerPostServices2() {
            actionType = "";
        }

        protected String doInBackground(String... params) {
            String _result = "";

            String url = "";
            try {
                url = params[0];
            } catch (Exception ex) {
            }

            String postParams = "";
            byte[] postData;
            try {
                postParams = params[1];
                // If params[1] is missing, the body falls back to zero bytes, but the request is
                // still sent.
                postData = postParams.getBytes(Charset.forName("UTF-8"));
            } catch (Exception ex) {
                postData = new byte[0];
            }
            // The log joins the URL and the body with '?' for readability only; the body is sent
            // as the POST payload, not in the URL.
            Log.i(SDK_VERSION, "TrackerPostService URL : " + url + "?" + postParams);

            try {
                URL requestUrl = new URL(url);
                HttpURLConnection conn = (HttpURLConnection) requestUrl.openConnection();

                conn.setRequestMethod("POST");
                // a request body can only be written when output is enabled before connecting
                conn.setDoOutput(true);
                conn.connect();
                OutputStream os = conn.getOutputStream();
                os.write(postData);

                // Reading the response completes the request. On any error the task returns "".
                InputStreamReader in = new InputStreamReader(conn.getInputStream());
                BufferedReader bufferReader = new BufferedReader(in);
                StringBuilder stringBuilder = new StringBuilder();

                String line = null;
                while ((line = bufferReader.readLine()) != null) {
                    stringBuilder.append(line);
                }

                bufferReader.close();
                in.close();

                _result = stringBuilder.toString();
            } catch (Exception e) {
                e.printStackTrace();
            }

            return _result;
        }

        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            // The reply is only logged here; unlike TrackerServices, nothing is passed back to the
            // tracker.
            Log.d("TrackerPostService", "_result " + s);
        }
    }

}
