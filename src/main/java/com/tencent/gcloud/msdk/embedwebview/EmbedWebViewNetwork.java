package com.tencent.gcloud.msdk.embedwebview;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class EmbedWebViewNetwork {

    /**
     * The ConnectivityManager type of the active, connected network (TYPE_MOBILE 0, TYPE_WIFI 1,
     * TYPE_ETHERNET 9, ...), or -1 when there is none.
     */
    public static int getNetworkType(Context context) {
        if (context == null) {
            return -1;
        }
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info.getType() : -1;
    }
}
