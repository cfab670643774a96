package com.tencent.gcloud.msdk;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

/**
 * What the QQ plugins share: the QQ app id from the config, whether QQ or TIM is installed, and
 * the listener that answers the observer with the QQ app's result.
 */
public class QQAgent {

    public static String getQQAppId(Context context) {
        String appId = IT.getConfig("QQ_APP_ID", "");
        if (IT.isEmpty(appId)) {
            MSDKLog.e("make sure QQ_APP_ID have included in 'assets/MSDKConfig.ini'");
        }
        return appId;
    }

    public static boolean isQQorTimInstalled(Activity activity, Tencent tencent) {
        return isInstalled(activity, Tencent.QQ_PACKAGE) || isInstalled(activity, Tencent.TIM_PACKAGE);
    }

    private static boolean isInstalled(Activity activity, String packageName) {
        try {
            activity.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            MSDKLog.d(packageName + " is not installed");
            return false;
        }
    }

    /**
     * Success hands the QQ app's JSON to doReceiveData; cancel answers the observer with 2 and an
     * error with 9999, the QQ error code and message as the third code and message.
     */
    public static abstract class QQListener implements IUiListener {
        protected int label;
        protected String seqID;
        protected int methodID;
        protected int observerID;

        public QQListener(int label, String seqID, int methodID, int observerID) {
            this.label = label;
            this.seqID = seqID;
            this.methodID = methodID;
            this.observerID = observerID;
        }

        protected abstract void doReceiveData(JSONObject obj);

        @Override
        public void onComplete(JSONObject response) {
            MSDKLog.d("[ " + seqID + " ] QQListener " + label + " onComplete");
            doReceiveData(response);
        }

        @Override
        public void onCancel() {
            MSDKLog.d("[ " + seqID + " ] QQListener " + label + " onCancel");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 2), seqID);
        }

        @Override
        public void onError(UiError error) {
            MSDKLog.e("[ " + seqID + " ] QQListener " + label + " onError : " + error);
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 9999, error.errorCode, error.errorMessage), seqID);
        }
    }
}
