package com.tencent.gcloud.msdk.api.group;

/**
 * A message sent to a group; the plugins only pass it on and log it.
 */
public class MSDKGroupMessage {
    public int type;
    public String title;
    public String desc;
    public String link;
    public String imagePath;
    public String extraJson;

    @Override
    public String toString() {
        return "MSDKGroupMessage{type=" + type + ", title='" + title + "', desc='" + desc + "', link='" + link
                + "', imagePath='" + imagePath + "', extraJson='" + extraJson + "'}";
    }
}
