/*
 * Group results are plain MSDKRets. Both constructors pass straight to the base, so retMsg and
 * extraJson stay "", and the short form also leaves thirdCode at 0.
 */
package com.tencent.gcloud.msdk.api.group;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * The result of a group operation.
 */
public class MSDKGroupRet extends MSDKRet {

    public MSDKGroupRet(int methodNameID, int retCode) {
        super(methodNameID, retCode);
    }

    public MSDKGroupRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        super(methodNameID, retCode, thirdCode, thirdMsg);
    }
}
