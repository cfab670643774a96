// Stand-in for the WeChat open SDK (the WeChat app and its SDK are not rebuilt): the message a
// SendMessageToWX.Req carries; its media object says what is shared (extra wx_mediaType).
package com.tencent.mm.opensdk.modelmsg;

import android.graphics.Bitmap;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;

public class WXMediaMessage {
    public interface IMediaObject {
        boolean checkArgs();

        void serialize(Bundle bundle);
    }

    public String title;
    public String description;
    public byte[] thumbData;
    public String mediaTagName;
    public String messageAction;
    public String messageExt;
    public IMediaObject mediaObject;

    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    void toBundle(Bundle bundle) {
        bundle.putString("wx_title", title);
        bundle.putString("wx_description", description);
        bundle.putByteArray("wx_thumbData", thumbData);
        bundle.putString("wx_mediaTagName", mediaTagName);
        bundle.putString("wx_messageAction", messageAction);
        bundle.putString("wx_messageExt", messageExt);
        mediaObject.serialize(bundle);
    }
}
