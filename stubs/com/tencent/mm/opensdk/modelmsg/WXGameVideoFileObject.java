// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): a media object
// (wx_mediaType "gameVideo").
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXGameVideoFileObject implements WXMediaMessage.IMediaObject {
    public String videoUrl;
    public String filePath;

    @Override
    public boolean checkArgs() {
        return filePath != null && filePath.length() > 0;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_mediaType", "gameVideo");
        bundle.putString("wx_videoUrl", videoUrl);
        bundle.putString("wx_filePath", filePath);
    }
}
