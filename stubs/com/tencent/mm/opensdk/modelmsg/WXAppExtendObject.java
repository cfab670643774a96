// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): a media object
// (wx_mediaType "appExtend").
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXAppExtendObject implements WXMediaMessage.IMediaObject {
    public String extInfo;

    @Override
    public boolean checkArgs() {
        return extInfo != null && extInfo.length() > 0;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_mediaType", "appExtend");
        bundle.putString("wx_extInfo", extInfo);
    }
}
