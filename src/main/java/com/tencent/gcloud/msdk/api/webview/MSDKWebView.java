package com.tencent.gcloud.msdk.api.webview;

import android.net.Uri;

import com.tencent.gcloud.msdk.embedwebview.EmbedWebViewManager;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

public class MSDKWebView {

    /**
     * Opens url in the embedded web view over the game's activity, or in the browser when
     * isBrowser. With isUseURLEncode the query values are percent-encoded first. The embedded view
     * always covers the activity's content, so screenType and isFullScreen change nothing;
     * extraJson is only logged.
     */
    public static void openUrl(String url, int screenType, boolean isFullScreen, boolean isUseURLEncode,
                               String extraJson, boolean isBrowser) {
        MSDKLog.d("openUrl url : " + url + ", screenType : " + screenType + ", isFullScreen : " + isFullScreen
                + ", isUseURLEncode : " + isUseURLEncode + ", extraJson : " + extraJson + ", isBrowser : " + isBrowser);
        if (isUseURLEncode) {
            url = encodeQuery(url);
        }
        if (isBrowser) {
            IT.openDeepLink(url);
        } else {
            EmbedWebViewManager.getInstance().openUrl(url);
        }
    }

    // "a?x=b c&y=d" gives "a?x=b%20c&y=d"; values already encoded are decoded first, so stay as they are.
    private static String encodeQuery(String url) {
        Uri uri = Uri.parse(url);
        if (uri.isOpaque() || uri.getQuery() == null) {
            return url;
        }
        Uri.Builder builder = uri.buildUpon().clearQuery();
        for (String name : uri.getQueryParameterNames()) {
            for (String value : uri.getQueryParameters(name)) {
                builder.appendQueryParameter(name, value);
            }
        }
        return builder.build().toString();
    }
}
