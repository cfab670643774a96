/*
 * Sends MSDK report events to the Beacon SDK through UserAction. init sets debug logging, the
 * channel and the UploadStrategy collection switches, then calls resetAppEnv. resetAppEnv compares
 * against the cached mOpenId and mCurrentAppKey and pushes the logged-in openID and the configured
 * app key to UserAction only when they have changed. reportEvent calls resetAppEnv again before
 * each event, so a later login or key change is applied before the event is recorded.
 */
package com.tencent.gcloud.msdk.report;

import com.tencent.beacon.event.UserAction;
import com.tencent.beacon.upload.UploadStrategy;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.util.HashMap;

public class BeaconReport implements ReportInterface {

	/**
	 * Config keys whose boolean values, default false, are copied into the UploadStrategy static
	 * switches during init.
	 */
	private static final String MSDK_BEACON_SENSOR_ENABLE = "MSDK_BEACON_SENSOR_ENABLE";
	private static final String MSDK_BEACON_CC_ENABLE = "MSDK_BEACON_CC_ENABLE";
	private static final String MSDK_BEACON_PAGE_PATH_ENABLE = "MSDK_BEACON_PAGE_PATH_ENABLE";
	private static final String MSDK_BEACON_IS_COLLECT_MAC = "MSDK_BEACON_IS_COLLECT_MAC";
    private static final String MSDK_BEACON_DEBUG = "Beacon";
    private static final String MSDK_BEACON_CHANNEL = "Beacon";
    private static final String MASK_BEACON_KEY = "BEACON_APP_KEY_ANDROID";
    /**
     * Last openID pushed to UserAction; because it starts empty, the first non-empty login
     * triggers setUserID.
     */
    private String mOpenId = "";

    /**
     * Last app key passed to setAppKey; any change to it also re-runs initUserAction.
     */
    private String mCurrentAppKey = "";

    @Override
    public void init() {
        MSDKLog.d("init start");
        boolean isDebug = IT.getDebugConfig(MSDK_BEACON_DEBUG, false);
        UserAction.setLogAble(isDebug, false);
        UserAction.setChannelID(IT.getConfigChannelID(""));
        UploadStrategy.DEFAULT_SENSOR_ENABLE = IT.getConfig(MSDK_BEACON_SENSOR_ENABLE, false);
        UploadStrategy.DEFAULT_CC_ENABLE = IT.getConfig(MSDK_BEACON_CC_ENABLE, false);
        UploadStrategy.DEFAULT_PAGE_PATH_ENABLE = IT.getConfig(MSDK_BEACON_PAGE_PATH_ENABLE, false);
        UploadStrategy.IS_COLLECT_MAC = IT.getConfig(MSDK_BEACON_IS_COLLECT_MAC, false);

        // Runs after the UploadStrategy switches are set, so any initUserAction call it triggers
        // comes after them.
        resetAppEnv();

		IT.reportPlugin("5.13.000.3375", MSDK_BEACON_CHANNEL, UserAction.getSDKVersion(), null, null);
	}

    @Override
    public void reportEvent(String seqID, String eventName, HashMap<String, String> params, boolean isRealTime, String extraJson) {
		MSDKLog.d("[" + seqID + "] reportEvent eventName : " + eventName + ", isRealTime : " + isRealTime
				+ ", params : " + (null != params ? params.toString() : "NULL" )
		          + " extraJson : " + extraJson);

		if(IT.isEmpty(eventName)) {
			MSDKLog.e("eventName is empty, return");
			return;	
		}

        resetAppEnv();

		// A false result is only logged; the event is not retried.
		if(UserAction.onUserAction(eventName, true, -1L, -1L, params, isRealTime)) {
			MSDKLog.d(eventName + " report success");
		}else {
			MSDKLog.d("beacon event record error, make an attend on beacon log");
		}
	}

	@Override
	public void setPushToken(String seqID, String token) {
        // Beacon takes no push token, so this call only logs.
        MSDKLog.e("[ " + seqID + " ] Beacon push token, not need");
	}

    private void resetAppEnv() {
        String openId = getOpenId();
        // Example: with mOpenId "" and a login openID "abc", setUserID("abc") runs once; after
        // logout getOpenId returns "", so setUserID("") is pushed.
        if (!mOpenId.equals(openId)) {
            MSDKLog.d("setOpenId while not the same : " + mOpenId + " to " + openId);
            mOpenId = openId;
            UserAction.setUserID(openId);
        }

        String tmpBeaconAppKey = IT.getConfig(MASK_BEACON_KEY, "");
        if (!mCurrentAppKey.equals(tmpBeaconAppKey)) {
            MSDKLog.d("setAppKey while not the same : " + mCurrentAppKey + " to " + tmpBeaconAppKey);
            mCurrentAppKey = tmpBeaconAppKey;
            UserAction.setAppKey(mCurrentAppKey);
            // MSDKPlatform.getActivity() must be non-null whenever the configured key differs from
            // the cached one.
            UserAction.initUserAction(MSDKPlatform.getActivity().getApplicationContext(), true);
        }
    }

	private String getOpenId() {
        MSDKLog.d("getOpenId start");
        String openId = null;
        MSDKLoginRet ret = MSDKLogin.getLoginRet();
        if (null != ret && IT.isNonEmpty(ret.openID)) {
            openId = ret.openID;
            if (!mOpenId.equals(openId)) {
                MSDKLog.d("get new openId : " + openId);
            }
        }
        // Never returns null; a missing login result or an empty openID gives "", which
        // resetAppEnv compares with equals.
        return openId == null ? "" : openId;
	}
    
}
