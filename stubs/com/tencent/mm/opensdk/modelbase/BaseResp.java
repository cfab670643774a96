// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the WeChat app's answer,
// read from the extras of the intent it sends back: wx_type (int, the request's type), wx_errCode
// (int), wx_errStr, wx_transaction (echoes the request's), wx_openId.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public class BaseResp {
    public interface ErrCode {
        int ERR_OK = 0;
        int ERR_USER_CANCEL = -2;
        int ERR_AUTH_DENIED = -4;
    }

    public int errCode;
    public String errStr;
    public String transaction;
    public String openId;
    private final int type;

    public BaseResp(Bundle bundle) {
        type = bundle.getInt("wx_type");
        errCode = bundle.getInt("wx_errCode");
        errStr = bundle.getString("wx_errStr");
        transaction = bundle.getString("wx_transaction");
        openId = bundle.getString("wx_openId");
    }

    public int getType() {
        return type;
    }
}
