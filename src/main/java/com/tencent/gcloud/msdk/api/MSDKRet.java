/*
 * Carries a plugin's answer to the game's observer as plain public fields: methodNameID names the
 * call, retCode is MSDK's code, and thirdCode and thirdMsg are the channel's own code and message.
 * Each constructor chains to a shorter one and adds one field. The strings start as "", so
 * toString prints empty text rather than null for any string that was never set.
 */
package com.tencent.gcloud.msdk.api;

/**
 * The result a plugin hands to the game's observer: the method it answers, MSDK's return code and
 * the third-party (channel) code and message.
 */
public class MSDKRet {
    public int methodNameID;
    public int retCode;
    public String retMsg = "";
    public int thirdCode;
    public String thirdMsg = "";
    public String extraJson = "";

    public MSDKRet() {
    }

    public MSDKRet(int methodNameID, int retCode) {
        this.methodNameID = methodNameID;
        this.retCode = retCode;
    }

    /**
     * thirdMsg stays "" here; the four-argument constructor adds it on top of this one.
     */
    public MSDKRet(int methodNameID, int retCode, int thirdCode) {
        this(methodNameID, retCode);
        this.thirdCode = thirdCode;
    }

    public MSDKRet(int methodNameID, int retCode, String retMsg) {
        this(methodNameID, retCode);
        this.retMsg = retMsg;
    }

    public MSDKRet(int methodNameID, int retCode, int thirdCode, String thirdMsg) {
        this(methodNameID, retCode, thirdCode);
        this.thirdMsg = thirdMsg;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{methodNameID=" + methodNameID + ", retCode=" + retCode
                + ", retMsg='" + retMsg + "', thirdCode=" + thirdCode + ", thirdMsg='" + thirdMsg
                + "', extraJson='" + extraJson + "'}";
    }
}
