// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): a media object
// (wx_mediaType "miniProgram").
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMiniProgramObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;
    public String userName;
    public String path;
    public boolean withShareTicket;
    public int miniprogramType;

    @Override
    public boolean checkArgs() {
        return webpageUrl != null && webpageUrl.length() > 0 && userName != null && userName.length() > 0;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_mediaType", "miniProgram");
        bundle.putString("wx_webpageUrl", webpageUrl);
        bundle.putString("wx_userName", userName);
        bundle.putString("wx_path", path);
        bundle.putBoolean("wx_withShareTicket", withShareTicket);
        bundle.putInt("wx_miniprogramType", miniprogramType);
    }
}
