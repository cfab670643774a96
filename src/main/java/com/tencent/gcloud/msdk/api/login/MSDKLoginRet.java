package com.tencent.gcloud.msdk.api.login;

/**
 * The result of a sign-in.
 */
public class MSDKLoginRet {
    public String openID = "";
}
