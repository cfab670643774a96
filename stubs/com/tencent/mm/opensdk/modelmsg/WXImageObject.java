// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): a media object
// (wx_mediaType "image").
package com.tencent.mm.opensdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {
    public String imagePath;

    public void setImagePath(String path) {
        imagePath = path;
    }

    @Override
    public boolean checkArgs() {
        return imagePath != null && imagePath.length() > 0;
    }

    @Override
    public void serialize(Bundle bundle) {
        bundle.putString("wx_mediaType", "image");
        bundle.putString("wx_imagePath", imagePath);
    }
}
