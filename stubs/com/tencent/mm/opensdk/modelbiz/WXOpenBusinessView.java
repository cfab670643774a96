// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the request to open a
// business view (type 26).
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXOpenBusinessView {
    public static class Req extends BaseReq {
        public String businessType;
        public String query;
        public String extInfo;

        @Override
        public int getType() {
            return 26;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_businessType", businessType);
            bundle.putString("wx_query", query);
            bundle.putString("wx_extInfo", extInfo);
        }
    }
}
