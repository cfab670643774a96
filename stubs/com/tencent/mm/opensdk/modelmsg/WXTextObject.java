// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): a media object
// (wx_mediaType "text").
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public boolean checkArgs() {
        return text != null && text.length() > 0;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_mediaType", "text");
        bundle.putString("wx_text", text);
    }
}
