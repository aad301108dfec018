// Plain stand-in for Facebook's deferred deep-link service (ad attribution), which is not rebuilt.
// With no ad click it hands the handler null; a test's own setDeferredTargetUri call makes it hand
// an AppLinkData with that URI.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;

public class AppLinkData {
    private static Uri sDeferredTargetUri = null;

    private final Uri targetUri;

    private AppLinkData(Uri targetUri) {
        this.targetUri = targetUri;
    }

    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    public static void setDeferredTargetUri(Uri uri) {
        sDeferredTargetUri = uri;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler completionHandler) {
        // Calls back synchronously, unlike Facebook's background-thread callback.
        completionHandler.onDeferredAppLinkDataFetched(sDeferredTargetUri == null ? null : new AppLinkData(sDeferredTargetUri));
    }

    public Uri getTargetUri() {
        return targetUri;
    }
}
