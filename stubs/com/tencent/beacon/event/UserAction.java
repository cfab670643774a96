/*
 * Stand-in for the Beacon analytics SDK, which this build does not ship. The analytics service is
 * not rebuilt: each event is written to logcat (tag "UserAction") with its fields, the channel,
 * the user id and the app key; events before initUserAction are refused.
 */
package com.tencent.beacon.event;

import android.content.Context;
import android.util.Log;

import com.tencent.beacon.upload.UploadStrategy;

import java.util.Map;

public class UserAction {

    private static final String TAG = "UserAction";
    private static String sChannelID = "";
    private static String sUserID = "";
    private static String sAppKey = "";
    private static boolean sInitialized = false;

    public static void setLogAble(boolean isLogAble, boolean isDetail) {
        Log.i(TAG, "log able " + isLogAble + ", detail " + isDetail);
    }

    public static void setChannelID(String channelID) {
        sChannelID = channelID;
    }

    public static void setUserID(String userID) {
        sUserID = userID;
    }

    public static void setAppKey(String appKey) {
        sAppKey = appKey;
    }

    public static void initUserAction(Context context, boolean isAutoUpload) {
        sInitialized = context != null && sAppKey != null && !sAppKey.isEmpty();
        Log.i(TAG, "init appKey=" + sAppKey + " channel=" + sChannelID + " ok=" + sInitialized
                + " sensor=" + UploadStrategy.DEFAULT_SENSOR_ENABLE + " cc=" + UploadStrategy.DEFAULT_CC_ENABLE
                + " pagePath=" + UploadStrategy.DEFAULT_PAGE_PATH_ENABLE + " mac=" + UploadStrategy.IS_COLLECT_MAC);
    }

    public static String getSDKVersion() {
        return "stand-in";
    }

    public static boolean onUserAction(String eventName, boolean isSucceed, long elapse, long size,
                                       Map<String, String> params, boolean isRealTime) {
        if (!sInitialized) {
            Log.e(TAG, "event " + eventName + " before initUserAction, dropped");
            return false;
        }
        Log.i(TAG, "event name=" + eventName + " user=" + sUserID + " channel=" + sChannelID + " appKey=" + sAppKey
                + " realTime=" + isRealTime + " fields=" + params);
        return true;
    }
}
