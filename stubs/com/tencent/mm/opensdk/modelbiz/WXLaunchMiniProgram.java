// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the request to open a
// mini program (type 19).
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class WXLaunchMiniProgram {
    public static class Req extends BaseReq {
        public String userName;
        public String path;
        public int miniprogramType;

        @Override
        public int getType() {
            return 19;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_userName", userName);
            bundle.putString("wx_path", path);
            bundle.putInt("wx_miniprogramType", miniprogramType);
        }
    }
}
