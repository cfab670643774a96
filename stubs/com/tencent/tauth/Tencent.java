// Stand-in for the QQ open SDK's entry class (the QQ app and its SDK are not rebuilt). A share
// starts the QQ app (com.tencent.mobileqq, else TIM com.tencent.tim) for a result, the params
// bundle as the intent's extras; the QQ app's answer comes back to the game activity's
// onActivityResult and is read by onActivityResultData.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class Tencent {
    private static final String TAG = "Tencent";
    public static final String QQ_PACKAGE = "com.tencent.mobileqq";
    public static final String TIM_PACKAGE = "com.tencent.tim";
    public static final int REQUEST_QQ_SHARE = 10103;
    public static final int REQUEST_QZONE_SHARE = 10104;
    // Actions of the intents the QQ app receives, one an operation.
    public static final String ACTION_SHARE_TO_QQ = "com.tencent.tauth.action.SHARE_TO_QQ";
    public static final String ACTION_SHARE_TO_QZONE = "com.tencent.tauth.action.SHARE_TO_QZONE";
    public static final String ACTION_PUBLISH_TO_QZONE = "com.tencent.tauth.action.PUBLISH_TO_QZONE";
    public static final String ACTION_MAKE_FRIEND = "com.tencent.tauth.action.MAKE_FRIEND";
    // Extras the stand-in adds to the params: who asks, and the answer's JSON in the result intent.
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_OPEN_ID = "openid";
    public static final String EXTRA_RESPONSE = "response";

    private final String mAppId;
    private String mOpenId = "";

    private Tencent(String appId) {
        mAppId = appId;
    }

    public static Tencent createInstance(String appId, Context context, String authorities) {
        Log.d(TAG, "createInstance appId = " + appId + ", authorities = " + authorities + ", context = " + context);
        return new Tencent(appId);
    }

    public void setOpenId(String openId) {
        mOpenId = openId == null ? "" : openId;
    }

    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, ACTION_SHARE_TO_QQ, REQUEST_QQ_SHARE, params, listener);
    }

    public void shareToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, ACTION_SHARE_TO_QZONE, REQUEST_QZONE_SHARE, params, listener);
    }

    public void publishToQzone(Activity activity, Bundle params, IUiListener listener) {
        startQQ(activity, ACTION_PUBLISH_TO_QZONE, REQUEST_QZONE_SHARE, params, listener);
    }

    // Adding a friend is finished inside the QQ app, which answers nothing.
    public void makeFriend(Activity activity, Bundle params) {
        try {
            activity.startActivity(buildIntent(activity, ACTION_MAKE_FRIEND, params));
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "makeFriend, no QQ activity : " + e.getMessage());
        }
    }

    public void releaseResource() {
        Log.d(TAG, "releaseResource appId = " + mAppId);
    }

    /**
     * The QQ app's answer: RESULT_OK with the JSON text under "response" is onComplete, a
     * cancelled activity is onCancel, anything else onError.
     */
    public static void onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        Log.d(TAG, "onActivityResultData requestCode = " + requestCode + ", resultCode = " + resultCode);
        if (listener == null) {
            return;
        }
        if (resultCode == Activity.RESULT_CANCELED) {
            listener.onCancel();
        } else if (resultCode != Activity.RESULT_OK) {
            listener.onError(new UiError(resultCode, "QQ answered result code " + resultCode, null));
        } else {
            String response = data == null ? null : data.getStringExtra(EXTRA_RESPONSE);
            try {
                listener.onComplete(new JSONObject(response == null ? "" : response));
            } catch (JSONException e) {
                listener.onError(new UiError(-4, "QQ answer is not JSON", response));
            }
        }
    }

    private void startQQ(Activity activity, String action, int requestCode, Bundle params, IUiListener listener) {
        try {
            activity.startActivityForResult(buildIntent(activity, action, params), requestCode);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(-1, "no QQ activity for " + action, e.getMessage()));
        }
    }

    private Intent buildIntent(Context context, String action, Bundle params) {
        Intent intent = new Intent(action);
        intent.setPackage(isInstalled(context, QQ_PACKAGE) ? QQ_PACKAGE : TIM_PACKAGE);
        intent.putExtras(params);
        intent.putExtra(EXTRA_APP_ID, mAppId);
        intent.putExtra(EXTRA_OPEN_ID, mOpenId);
        return intent;
    }

    private static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }
}
