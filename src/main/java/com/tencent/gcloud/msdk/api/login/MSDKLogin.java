package com.tencent.gcloud.msdk.api.login;

/**
 * Signing in is a service this build does not rebuild: nobody is ever signed in, so there is no
 * login result.
 */
public class MSDKLogin {

    public static MSDKLoginRet getLoginRet() {
        return null;
    }
}
