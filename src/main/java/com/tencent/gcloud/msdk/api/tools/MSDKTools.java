package com.tencent.gcloud.msdk.api.tools;

import com.tencent.gcloud.msdk.api.login.MSDKLogin;
import com.tencent.gcloud.msdk.api.login.MSDKLoginRet;

public class MSDKTools {

    /**
     * The openid of the signed-in user of the channel, "" when nobody is signed in.
     */
    public static String getLoginChannelOpenID(String channel) {
        MSDKLoginRet ret = MSDKLogin.getLoginRet();
        return ret == null || ret.openID == null ? "" : ret.openID;
    }
}
