/*
 * Base Cocos2d-x game activity that wires platform plugins into the Android lifecycle. onCreate
 * stores the activity as the static main activity, reads launch extras and deep links into
 * PlatformWrapper fields, then starts optional SDKs by reflection; onCreateView builds the GL
 * surface and hooks the keyboard listener. onResume and onNewIntent refresh the deep link and
 * notification fields, and lifecycle and result callbacks go to PluginWrapper and FacebookWrapper.
 * State is shared through static fields of PlatformWrapper and FacebookWrapper plus the static
 * main activity reference.
 */
package com.zaltatia.baseframework;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;

import com.facebook.applinks.AppLinkData;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.zaltatia.tracker.GSNTrackerServices;

import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.plugin.FacebookWrapper;
import org.cocos2dx.plugin.PlatformWrapper;
import org.cocos2dx.plugin.PluginWrapper;

public class FrameworkActivity extends Cocos2dxActivity {
    static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;
    /**
     * Set through setMainActivity from onCreate and read by the deferred app-link callback, which
     * runs later without a direct reference to this activity; null before that.
     */
    private static Activity app = null;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        FacebookWrapper.onCreate(this);
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setMainActivity(this);
        // Reset first so a launch without extras, or one whose extras fail to read, counts as not
        // coming from a notification.
        PlatformWrapper.typeCameFrom = 0; // 0 is not notification trigger
        if (getIntent().getExtras() != null) {
            try {
                Bundle data = getIntent().getExtras();
                if (data != null) {
                    PlatformWrapper.typeCameFrom = data.getInt(
                            "fromNotification", 0);
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        // Runs after setMainActivity, because the deferred app-link callback reaches the activity
        // through getMainActivity.
        processDeepLink();
        updateDynamicLink();
        // Each of these starts an optional SDK by reflection and does nothing when its class is
        // absent from the build.
        initMyTracker();
        initUXCam();
        initAppsflyer();
    }


    public final Cocos2dxGLSurfaceView onCreateView() {
        final Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(
                this);
        // request an 8-bit stencil buffer
        glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);

        PluginWrapper.init(this);
        PluginWrapper.setGLSurfaceView(glSurfaceView);
        // Needs the Cocos2d-x frame layout, reached through Cocos2dxActivity.getContext(); a
        // failure only logs a warning.
        initKeyboardVisibilityListener();
        return glSurfaceView;
    }

    @Override
    public void onResume() {
        updateDynamicLink();
        super.onResume();
        final Intent intent = getIntent();

        if (intent != null) {
            final Uri uri = intent.getData();

            // The link is taken when it differs from the stored one, or when isResetDeepLink asks
            // for the same link again; the flag is then cleared so it applies once.
            if (uri != null
                    && (uri.toString().equals(PlatformWrapper.deepLink) == false || PlatformWrapper.isResetDeepLink == true)) {

                PlatformWrapper.deepLink = uri.toString();
                PlatformWrapper.isResetDeepLink = false;
            }
        }
        processNotification();
        PluginWrapper.onResume();
        FacebookWrapper.onResume(this);
    }

    @Override
    public void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Replacing the stored intent makes later getIntent calls, in processNotification here and
        // in onResume, see the new launch data instead of the first one.
        this.setIntent(intent);
        processNotification();
        PlatformWrapper.triggerOpenGame();
    }

    @Override
    public void onPause() {
        super.onPause();
        PluginWrapper.onPause();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Both wrappers see every result, including the Play services dialog opened by
        // checkPlayServices with request code 9000.
        PluginWrapper.onActivityResult(requestCode, resultCode, data);
        FacebookWrapper.onActivityResult(requestCode, resultCode, data);
        super.onActivityResult(requestCode, resultCode, data);
    }

    public void onRequestPermissionsResult(final int requestCode,
                                           final String[] permissions, final int[] grantResults) {
        PluginWrapper.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
        super.onRequestPermissionsResult(requestCode, permissions,
                grantResults);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true only when Play services report SUCCESS; a user-resolvable error also shows the
     * resolution dialog, any other error is only logged, and both return false.
     */
    public boolean checkPlayServices() {
        final GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
        final int result = googleAPI.isGooglePlayServicesAvailable(this);
        if (result != ConnectionResult.SUCCESS) {
            if (googleAPI.isUserResolvableError(result)) {
                googleAPI.getErrorDialog(this, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
            } else {
                Log.i("BaseFramework", "This device is not supported.");
            }
            return false;
        }
        return true;
    }

    /**
     * Returns the Base64 text of the SHA digest of the first signature giving non-empty text,
     * trimmed of the newline Base64.DEFAULT appends; returns an empty string when there are no
     * signatures or the lookup or digest fails.
     */
    public String getApplicationHashKey() {
        try {
            final PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(), PackageManager.GET_SIGNATURES);
            for (final Signature signature : info.signatures) {
                final MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String resultSHA = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                resultSHA = resultSHA.trim();
                if (resultSHA.trim().length() > 0) {
                    return resultSHA;
                }
            }
        } catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException ignored) {
        }

        return "";
    }

    public void logFabric(String event) {
        Log.i("fabric", "Need implement in Your activity to use");
    }

    /**
     * Implemented in native code; receives 1 or 0 for visibility and the keyboard height in pixels
     * from the layout listener.
     */
    private static native void nativeOnKeyboardVisibilityChanged(int visible, int keyboard_height);

    public static void setMainActivity(Activity activity) {
        app = activity;
    }

    public static Activity getMainActivity() {
        return app;
    }

    /**
     * Calls FirebaseDynamicWrapper.updateDynamicLink(Activity) by reflection from both onCreate
     * and onResume; any failure, including an absent class, is ignored.
     */
    private void updateDynamicLink() {
        try {
            Class<?> clazz = Class.forName("org.cocos2dx.plugin.FirebaseDynamicWrapper");
            Method updateDynamicLink = clazz.getDeclaredMethod("updateDynamicLink", Activity.class);
            updateDynamicLink.invoke(null, this);
        } catch (Exception ignore) {
        }
    }

    private void processDeepLink() {
        Intent intent = getIntent();
        if (intent != null) {
            final Uri uri = intent.getData();

            if (uri != null) {
                PlatformWrapper.deepLink = uri.toString();
            }
        }
        // A source saved by an earlier deferred fetch is reused and sent again, so the network
        // fetch below repeats only until a non-empty source has been stored.
        SharedPreferences sharedpref = getSharedPreferences("fb_tracking", Context.MODE_PRIVATE);
        String sourceFB = sharedpref.getString("sourceFB", "");
        if (sourceFB != "") {
            PlatformWrapper.sourceFB = sourceFB;
            PlatformWrapper.sendTrackingSourceFB(this);
        } else {
            // Runs asynchronously and uses getMainActivity rather than this. Example: a target
            // link with query source=ads stores and sends sourceFB fbads; a link without a source
            // only sets FacebookWrapper.deepLink and saves nothing, so the fetch runs again next
            // launch.
            AppLinkData.fetchDeferredAppLinkData(this, new AppLinkData.CompletionHandler() {
                @Override
                public void onDeferredAppLinkDataFetched(AppLinkData appLinkData) {
                    if (appLinkData != null) {
                        Uri targetUri = appLinkData.getTargetUri();
                        if (targetUri == null) {
                            return;
                        }
                        FacebookWrapper.deepLink = targetUri.toString();
                        String source = targetUri.getQueryParameter("source");
                        if (source != null && !source.isEmpty()) {
                            PlatformWrapper.sourceFB = "fb" + source;
                            PlatformWrapper.sendTrackingSourceFB(getMainActivity());

                            //Save
                            SharedPreferences sharedpref = getMainActivity().getSharedPreferences("fb_tracking", Context.MODE_PRIVATE);
                            SharedPreferences.Editor editor = sharedpref.edit();
                            editor.putString("sourceFB", PlatformWrapper.sourceFB);
                            editor.commit();
                        }

                        Log.i("facebook", "onDeferredAppLinkDataFetched: " + targetUri.toString());
                    } else {
                        Log.i("facebook", "onDeferredAppLinkDataFetched: empty");
                    }
                }
            });
        }
    }

    public void processNotification() {
        Intent intent = getIntent();

        final String action = intent.getAction();
        // Only intents with action resume.notification and fromNotification equal to 1 are read;
        // any other action clears the stored extra data and game id.
        if ("resume.notification".equals(action)) {
            final Bundle extras = intent.getExtras();
            if (extras != null && extras.getInt("fromNotification", 0) == 1) {
                PlatformWrapper.extraDataNotification = extras.getString("extraDataNotification");
                // Each value is copied into PlatformWrapper, then overwritten on the intent; since
                // fromNotification becomes a string, a later getInt on it falls back to 0, so the
                // same intent is not handled twice.
                intent.putExtra("extraDataNotification", "");

                PlatformWrapper.typeCameFrom = extras.getInt("fromNotification");
                intent.putExtra("fromNotification", "");

                PlatformWrapper.gameIdNotification = extras.getString("gameIdNotification");
                intent.putExtra("gameIdNotification", "");

                String countryId = extras.getString("countryIdNotification");
                intent.putExtra("countryIdNotification", "");

                String notiLabel = extras.getString("notiLabelNotification");
                intent.putExtra("notiLabelNotification", "");

                // The country id and label are used only for this OPEN event and are not kept
                // anywhere else.
                GSNTrackerServices.logClientCustom(getContext(), "notifyOffline", "OPEN", PlatformWrapper.gameIdNotification, countryId, notiLabel);
            }
        } else {
            PlatformWrapper.extraDataNotification = "";
            PlatformWrapper.gameIdNotification = "";
        }
    }

    private void initMyTracker() {
        try {
            Class<?> clazz = Class.forName("org.cocos2dx.plugin.MyTracker");
            Method onCreateMT = clazz.getDeclaredMethod("onCreate", Activity.class);
            onCreateMT.invoke(null, this);
        } catch (Exception ignore) {
        }
    }

    private void initUXCam() {
        try {
            // The key is looked up by resource name at runtime, so an app without a uxcam_app_key
            // string skips UXCam through the caught exception.
            String uxcam_app_key = getResources().getString(getResources().getIdentifier("uxcam_app_key", "string", getPackageName()));

            Class<?> clazz = Class.forName("com.uxcam.UXCam");
            Method startWithKey = clazz.getDeclaredMethod("startWithKey", String.class);
            startWithKey.invoke(null, uxcam_app_key);
            Log.d("cocos_uxcam", "startWithKey: " + uxcam_app_key);
        } catch (Exception ignore) {
        }
    }

    private void initAppsflyer() {
        try {
            Class<?> clazz = Class.forName("org.cocos2dx.plugin.AppsFlyer");
            Method onCreateAF = clazz.getDeclaredMethod("onCreate", Activity.class);
            onCreateAF.invoke(null, this);
        } catch (Exception e) {
        }
    }

    private static void initKeyboardVisibilityListener() {
        try {
            View contentView = ((Cocos2dxActivity) Cocos2dxActivity.getContext()).getFrameLayout();
            final View rootView = contentView.getRootView();
            rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                // Last state sent to native code, so native code is called only on a change rather
                // than on every layout pass.
                private boolean wasKeyboardVisible = false;

                @Override
                public void onGlobalLayout() {
                    try {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = rootView.getHeight();

                        // Keyboard height is the root view height minus the visible window frame,
                        // and it counts as shown above 15 percent of the root height. Example:
                        // root 2000 px and visible frame 1200 px give 800, above 300, so visible.
                        int keyboard_height = screenHeight - (r.bottom - r.top);
                        boolean isKeyboardVisible = keyboard_height > screenHeight * 0.15;

                        if (isKeyboardVisible != wasKeyboardVisible) {
                            wasKeyboardVisible = isKeyboardVisible;
                            int visible = isKeyboardVisible ? 1 : 0;
                            nativeOnKeyboardVisibilityChanged(visible, keyboard_height);
                        }
                    } catch (Exception ignore) {
                    }
                }
            });
        } catch (Exception e) {
            Log.w("cocos.libbase.FrameworkActivity", "failed to initKeyboardVisibilityListener");
        }
    }
}
