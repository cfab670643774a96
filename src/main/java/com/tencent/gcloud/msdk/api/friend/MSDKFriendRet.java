package com.tencent.gcloud.msdk.api.friend;

import com.tencent.gcloud.msdk.api.MSDKRet;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of a friend query; the ret fields are read from the JSON answer when it has them.
 */
public class MSDKFriendRet extends MSDKRet {

    public MSDKFriendRet(JSONObject json) throws JSONException {
        methodNameID = json.optInt("methodNameID");
        retCode = json.optInt("retCode");
        retMsg = json.optString("retMsg");
        thirdCode = json.optInt("thirdCode");
        thirdMsg = json.optString("thirdMsg");
        extraJson = json.optString("extraJson");
    }
}
