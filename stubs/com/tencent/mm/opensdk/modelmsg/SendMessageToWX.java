// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the request to share or
// send a message (type 2). scene: 0 a chat, 1 the moments, 3 the chat with userOpenId.
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class SendMessageToWX {
    public static class Req extends BaseReq {
        public WXMediaMessage message;
        public int scene;
        public String userOpenId;

        @Override
        public int getType() {
            return 2;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putInt("wx_scene", scene);
            bundle.putString("wx_userOpenId", userOpenId);
            message.toBundle(bundle);
        }
    }
}
