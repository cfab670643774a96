// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): receives what IWXAPI.handleIntent
// reads from the WeChat app's intent.
package com.tencent.mm.opensdk.openapi;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;

public interface IWXAPIEventHandler {
    void onReq(BaseReq req);

    void onResp(BaseResp resp);
}
