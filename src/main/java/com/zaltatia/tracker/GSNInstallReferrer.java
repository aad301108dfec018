/*
 * Fetches install details from the Google Play Install Referrer library and reports the install to
 * GSNTracker when no referrer has been stored yet. The constructor opens an asynchronous
 * connection. When setup answers OK, onInstallReferrerSuccess reads the details into fields, and
 * the connection is ended whatever the response. The referrer is saved in private shared
 * preferences, so a later run that finds it stored skips GSNTracker.install. The getters read
 * those fields, which stay null and false until that callback has succeeded.
 */
package com.zaltatia.tracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.installreferrer.api.InstallReferrerClient;
import com.android.installreferrer.api.InstallReferrerStateListener;
import com.android.installreferrer.api.ReferrerDetails;

public class GSNInstallReferrer {
    public static final String KEY_REFERRER                = "gsn_tracker_sdk_referrer";
    public static final String KEY_REFERRER_CLICK_TIME     = "gsn_tracker_sdk_referrer_click_time";
    public static final String KEY_APP_INSTALL_TIME        = "gsn_tracker_sdk_app_install_time";
    public static final String KEY_INSTANT_LAUNCHER        = "gsn_tracker_sdk_instant_launcher";

    public static final String GSN_TRACKER_PREF = "gsn_tracker_sdk";

    /**
     * Set only after the referrer details have been read without error.
     */
    boolean isSuccess = false;
    InstallReferrerClient mReferrerClient;
    Context context;

    String referrerURL;
    String refClickTime;
    String appInstallTime;
    /**
     * 1 when the details report the Google Play Instant flag, otherwise 0.
     */
    int instantLauncher;

    public GSNInstallReferrer(Context ctx){
        try {
            context = ctx;
            isSuccess = false;
            mReferrerClient = InstallReferrerClient.newBuilder(ctx).build();
            mReferrerClient.startConnection(new InstallReferrerStateListener() {
                @Override
                public void onInstallReferrerSetupFinished(int responseCode) {
                    Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::onInstallReferrerSetupFinished " + responseCode);
                    switch(responseCode) {
                        case InstallReferrerClient.InstallReferrerResponse.OK:
                            onInstallReferrerSuccess();
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.FEATURE_NOT_SUPPORTED:
                            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::InstallReferrerResponse.FEATURE_NOT_SUPPORTED");
                            break;
                        case InstallReferrerClient.InstallReferrerResponse.SERVICE_UNAVAILABLE:
                            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::InstallReferrerResponse.SERVICE_UNAVAILABLE");
                            break;
                    }
                    // Runs after every response code, including ones the switch does not list.
                    mReferrerClient.endConnection();
                }

                @Override
                public void onInstallReferrerServiceDisconnected() {
                    Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::onInstallReferrerServiceDisconnected");
                }
            });

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::init error " + e.getMessage());
        }
    }

    public void onInstallReferrerSuccess()
    {
        Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::onInstallReferrerSuccess");
        try {
            ReferrerDetails details = mReferrerClient.getInstallReferrer();

            referrerURL = details.getInstallReferrer();
            // Both timestamps are in seconds, as the method names state, and are kept as decimal
            // strings for GSNTracker.install.
            refClickTime = String.valueOf(details.getReferrerClickTimestampSeconds());
            appInstallTime = String.valueOf(details.getInstallBeginTimestampSeconds());
            instantLauncher = details.getGooglePlayInstantParam() ? 1 : 0;
            isSuccess = true;

            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::referrerClickTime " + referrerURL);
            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::appInstallTime " + appInstallTime);
            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::referrerClickTime " + refClickTime);
            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::instantExperienceLaunched " + instantLauncher);

            boolean isNeedInstall = false;

            SharedPreferences sharedPref = context.getSharedPreferences(GSN_TRACKER_PREF, Context.MODE_PRIVATE);
            if (sharedPref != null) {
                String refer = sharedPref.getString(GSNInstallReferrer.KEY_REFERRER, "");
                // An empty stored value means no earlier run saved a referrer, so this one is
                // saved and reported as the install.
                if(refer.equalsIgnoreCase("")) {
                    isNeedInstall = true;
                    Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::SaveInstallReferrer : " + context.getPackageName() + " : " + referrerURL);
                    sharedPref.edit().putString(GSNInstallReferrer.KEY_REFERRER, referrerURL).apply();
                }
            } else {
                // Without preferences there is no record of an earlier report, so the install is
                // sent anyway.
                isNeedInstall = true;
            }

            if(isNeedInstall) {
                GSNTracker.install(referrerURL,refClickTime,appInstallTime,String.valueOf(instantLauncher));
            }

        } catch (Exception e) {
            e.printStackTrace();
            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::InstallReferrer error " + e.getMessage());
        }
    }

    public boolean isGetReffererSuccess() { return isSuccess; }
    public String getReferrer() { return referrerURL; }

    public String getKeyReferrerParam(String key) {
        try {
            // With referrer "utm_source=abc&utm_medium=cpc" and key "utm_medium", the second pair
            // splits to "utm_medium" and "cpc", and "cpc" is returned as written, without
            // percent-decoding.
            String[] params = referrerURL.split("&");
            for (int i = 0; i < params.length; i++) {
                try {
                    String[] tmp = params[i].split("=");
                    if(tmp[0].equals(key))
                        return tmp[1];
                }catch (Exception e){
                    // A matching pair with no value, such as "utm_medium" or "utm_medium=", throws
                    // on tmp[1]; the error is printed and the scan moves on to later pairs.
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            // A null referrer fails here and gives "", the same result as a missing key.
            e.printStackTrace();
            Log.i(GSNTracker.SDK_VERSION,"GSNInstallReferrer::getKeyReferrerParam " + key + " error " + e.getMessage());
        }

        return "";
    }

    public String getStringInSplit(String s, String regText, int index) {
        try {
            // regText is a regular expression, not literal text. Splitting "a,b," on "," drops the
            // trailing empty string, so index 1 gives "b" and index 2 gives "".
            String[] split = s.split(regText);
            if(split.length > index)
                return split[index];
        }catch (Exception e){
        }
        // Reached when the index is past the end, or when a null s, an invalid pattern or a
        // negative index throws.
        return "";
    }
}
