// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the request to create a
// group chat (type 14).
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class CreateChatroom {
    public static class Req extends BaseReq {
        public String groupId;
        public String chatroomName;
        public String chatroomNickName;

        @Override
        public int getType() {
            return 14;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_groupId", groupId);
            bundle.putString("wx_chatroomName", chatroomName);
            bundle.putString("wx_chatroomNickName", chatroomNickName);
        }
    }
}
