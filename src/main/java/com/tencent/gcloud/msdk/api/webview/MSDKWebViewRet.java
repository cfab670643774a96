package com.tencent.gcloud.msdk.api.webview;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * A result of the embedded web view for the game's web view observer.
 */
public class MSDKWebViewRet extends MSDKRet {

    public MSDKWebViewRet() {
    }

    public MSDKWebViewRet(int retCode) {
        this.retCode = retCode;
    }
}
