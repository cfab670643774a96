// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the IWXAPI that
// WXAPIFactory makes. sendReq starts the WeChat app (package com.tencent.mm, action
// com.tencent.mm.opensdk.action.REQ) with the request's fields as extras (see BaseReq) plus
// wx_appId and wx_package (the app to answer); the WeChat app answers by starting the app's
// com.tencent.gcloud.msdk.WeChatAgentActivity with the extras BaseResp reads. The level that
// getWXAppSupportAPI gives is the installed WeChat app's version code.
package com.tencent.mm.opensdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

class WXApiStandIn implements IWXAPI {
    private static final String TAG = "WXApiStandIn";
    static final String WECHAT_PACKAGE = "com.tencent.mm";
    static final String ACTION_REQ = "com.tencent.mm.opensdk.action.REQ";

    private final Context mContext;
    private String mAppId;
    private boolean mRegistered = false;

    WXApiStandIn(Context context, String appId) {
        mContext = context;
        mAppId = appId;
    }

    @Override
    public boolean registerApp(String appId) {
        mAppId = appId;
        mRegistered = true;
        return true;
    }

    @Override
    public boolean isWXAppInstalled() {
        return getWeChat() != null;
    }

    @Override
    public int getWXAppSupportAPI() {
        PackageInfo info = getWeChat();
        return info == null ? 0 : info.versionCode;
    }

    @Override
    public boolean sendReq(BaseReq req) {
        if (!mRegistered || !isWXAppInstalled()) {
            Log.e(TAG, "sendReq refused, registered = " + mRegistered);
            return false;
        }
        Bundle extras = new Bundle();
        req.toBundle(extras);
        extras.putString("wx_appId", mAppId);
        extras.putString("wx_package", mContext.getPackageName());
        Intent intent = new Intent(ACTION_REQ).setPackage(WECHAT_PACKAGE).putExtras(extras);
        if (!(mContext instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            mContext.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "sendReq, no WeChat activity : " + e.getMessage());
            return false;
        }
    }

    @Override
    public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
        if (intent == null || !intent.hasExtra("wx_errCode")) {
            return false;
        }
        handler.onResp(new BaseResp(intent.getExtras()));
        return true;
    }

    private PackageInfo getWeChat() {
        try {
            return mContext.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }
}
