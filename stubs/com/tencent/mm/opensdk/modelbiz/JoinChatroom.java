// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the request to join a
// group chat (type 15).
package com.tencent.mm.opensdk.modelbiz;

import android.os.Bundle;

import com.tencent.mm.opensdk.modelbase.BaseReq;

public class JoinChatroom {
    public static class Req extends BaseReq {
        public String groupId;
        public String chatroomNickName;

        @Override
        public int getType() {
            return 15;
        }

        @Override
        public void toBundle(Bundle bundle) {
            super.toBundle(bundle);
            bundle.putString("wx_groupId", groupId);
            bundle.putString("wx_chatroomNickName", chatroomNickName);
        }
    }
}
