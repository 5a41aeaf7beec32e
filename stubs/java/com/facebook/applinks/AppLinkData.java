// Stand-in for the Facebook SDK (com.facebook): no Facebook sign-in service here;
// there is no deferred app link, so the handler gets null.
package com.facebook.applinks;

import android.content.Context;
import android.net.Uri;
import org.json.JSONObject;

public class AppLinkData {
    public interface CompletionHandler {
        void onDeferredAppLinkDataFetched(AppLinkData appLinkData);
    }

    private final Uri targetUri;
    private final JSONObject appLinkData;

    private AppLinkData(Uri targetUri, JSONObject appLinkData) {
        this.targetUri = targetUri;
        this.appLinkData = appLinkData;
    }

    public static void fetchDeferredAppLinkData(Context context, CompletionHandler handler) {
        handler.onDeferredAppLinkDataFetched(null);
    }

    public Uri getTargetUri() {
        return targetUri;
    }

    public JSONObject getAppLinkData() {
        return appLinkData;
    }

    public boolean isAutoAppLink() {
        return false;
    }
}
