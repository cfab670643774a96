// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): a request to the
// WeChat app. Its fields travel as the extras of the intent IWXAPI.sendReq starts, named "wx_" and
// the field name.
package com.tencent.mm.opensdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {
    public String transaction;
    public String openId;

    public abstract int getType();

    public void toBundle(Bundle bundle) {
        bundle.putInt("wx_type", getType());
        bundle.putString("wx_transaction", transaction);
        bundle.putString("wx_openId", openId);
    }
}
