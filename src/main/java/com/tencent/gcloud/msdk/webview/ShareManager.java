package com.tencent.gcloud.msdk.webview;

import android.content.Context;
import android.widget.Toast;

import com.tencent.gcloud.msdk.tools.IT;

public class ShareManager {

    /**
     * Shows the message of a return code as a short toast. Must be called on the UI thread.
     */
    public static void showToast(Context context, int retCode) {
        Toast.makeText(context, IT.getRetMsg(retCode), Toast.LENGTH_SHORT).show();
    }
}
