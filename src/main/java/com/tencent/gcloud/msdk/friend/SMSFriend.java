/*
 * Implements the friend-plugin interface for SMS, where only sendMessage with type 10000 does real
 * work. It checks the request and the platform activity, then SMSSendText opens the device's
 * messaging app with the request's desc pre-filled as the body. Every other method only logs and
 * either sends a not-supported result to the caller's observer or returns false for the two
 * capability queries. Results go back through IT.onPluginRetCallback, keyed by observerId and
 * traceId, and nothing is kept between calls.
 */
package com.tencent.gcloud.msdk.friend;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import org.json.JSONException;
import org.json.JSONObject;

public class SMSFriend implements IFriend {

    /**
     * Tag passed to IT.reportLog so sendMessage calls are attributed to this plugin.
     */
    private final String SMS_FRIEND_REPORT_TYPE = "SMSFriend";
    private static final String SMS_URI = "smsto:";
    private static final String BODY_KEY = "sms_body";

    /**
     * Holds no state; the traceId is used only to tag the log line.
     */
    public SMSFriend(String traceId) {
        MSDKLog.d("[ " + traceId + " ] SMSFriend initialize");
    }

    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){

        // Checks run in order, null request first and then missing activity; each failure answers
        // the observer and returns before the report log at the end is written.
        if (reqInfo == null) {
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 11, 1, "execute MSDKPlatform.initialize() first"), traceId);
            MSDKLog.e("[ " + traceId + " ] SMS sendMessage failed, reqInfo is null");
            return;
        } else {
            MSDKLog.d("[ " + traceId + " ] SMS sendMessage with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);
        }

        if(MSDKPlatform.getActivity() == null){
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 17, 1, "execute MSDKPlatform.initialize() first"), traceId);
            MSDKLog.e("[ " + traceId + " ] SMS sendMessage failed, execute MSDKPlatform.initialize() first");
            return;
        }

        // Only type 10000 is handled; any other type gets an error callback but still reaches the
        // reportLog call below, unlike the early returns above.
        switch (reqInfo.type) {
            case 10000: // 文本
                SMSSendText(reqInfo, observerId, traceId);
                break;
            default:
                IT.onPluginRetCallback(observerId, new MSDKRet(212, 7, -1, "sendMessage type is not support"), traceId);
                MSDKLog.e("[ " + traceId + " ] SMS send type = " + reqInfo.type + " is not support ");
        }
        IT.reportLog(SMS_FRIEND_REPORT_TYPE, traceId, "{\"method\":\"sendMessage\"}");
    }

    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){
        MSDKLog.d("[ " + traceId + " ] SMS sendToGameCenter is not support");
        IT.onPluginRetCallback(observerId, new MSDKRet(215, 7), traceId);
    }

    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){
        MSDKLog.d("[ " + traceId + " ] SMS addFriend is not support");
        IT.onPluginRetCallback(observerId, new MSDKRet(214, 7), traceId);
    }

    @Override
    public void queryFriends(String subChannel, int page, int count, boolean isInGame, final String traceId, String extra){
        MSDKLog.d("[ " + traceId + " ] SMS queryFriends support by sever not SDK");
        MSDKFriendRet ret = null;
        try {
            ret = new MSDKFriendRet(new JSONObject());
            ret.retCode = 7;
            ret.retMsg = IT.getRetMsg(ret.retCode);
            ret.methodNameID = 213;
        } catch (JSONException e) {
            MSDKLog.e("[ " + traceId + " ] SMS queryFriends json exception, e = " + e.getMessage());
        }

        IT.onPluginRetCallback(202, ret, traceId);

    }

    @Override
    public boolean isBackendSupported(int methodID, int type, final String traceId){
        MSDKLog.d("[ " + traceId + " ] SMSFriend isBackendSupported returns false");
        return false;
    }

    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, final String traceId){
        MSDKLog.d("[ " + traceId + " ] SMSFriend needOpenid2Uid returns false");
        return false;
    }

    @Override
    public void share(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){
        MSDKLog.d("[ " + traceId + " ] SMS share is not support");
        IT.onPluginRetCallback(observerId, new MSDKRet(211, 7), traceId);
    }

    public void SMSSendText(MSDKFriendReqInfo reqInfo, int observerId, final String traceId) {
        MSDKLog.d("[ " + traceId + " ] SMSSendText with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        // The bare smsto: URI names no recipient, so the user picks one in the messaging app, and
        // the text travels in the sms_body extra.
        Uri uri = Uri.parse(SMS_URI);
        Intent intent = new Intent(Intent.ACTION_SENDTO, uri);
        // FLAG_ACTIVITY_NEW_TASK makes the messaging app open in its own task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(BODY_KEY, reqInfo.desc);

        Activity mActivity = MSDKPlatform.getActivity();
        // The activity is fetched again even though sendMessage already checked it, which covers
        // direct callers of this public method; success is reported as soon as startActivity
        // returns, before the user has sent anything.
        if(mActivity != null) {
            mActivity.startActivity(intent);
            MSDKLog.d("[ " + traceId + " ] SMSSendText success ");
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 0, 1), traceId);
        }else{
            MSDKLog.e("[ " + traceId + " ] SMSSendText failed, execute MSDKPlatform.initialize() first!");
            IT.onPluginRetCallback(observerId, new MSDKRet(212, 17, 1), traceId);
        }
    }
}
