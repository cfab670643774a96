package com.tencent.gcloud.msdk.core;

import com.tencent.gcloud.msdk.api.MSDKRet;

/**
 * An answer inside the SDK: onNotify carries the value, onResult a failure.
 */
public abstract class MSDKInnerCallback<T> {
    private String mInvokeSeqId = "";

    public MSDKInnerCallback() {
    }

    public MSDKInnerCallback(String seqId) {
        mInvokeSeqId = seqId;
    }

    public String getInvokeSeqId() {
        return mInvokeSeqId;
    }

    public abstract void onNotify(T result);

    public abstract void onResult(MSDKRet result);
}
