// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): a media object
// (wx_mediaType "music").
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXMusicObject implements WXMediaMessage.IMediaObject {
    public String musicUrl;
    public String musicDataUrl;

    @Override
    public boolean checkArgs() {
        return (musicUrl != null && musicUrl.length() > 0) || (musicDataUrl != null && musicDataUrl.length() > 0);
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_mediaType", "music");
        bundle.putString("wx_musicUrl", musicUrl);
        bundle.putString("wx_musicDataUrl", musicDataUrl);
    }
}
