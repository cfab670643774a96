package com.tencent.gcloud.msdk.tools.apkchannel.v1;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipFile;

/**
 * Reads values stored in the APK's ZIP comment (v1 signing leaves the comment outside the
 * signature). The comment is a JSON object: {"channelId":"...","adjustTrackerToken":"..."}.
 */
public class ApkExternalInfoTool {

    private static final String KEY_CHANNEL_ID = "channelId";
    private static final String KEY_ADJUST_TRACKER_TOKEN = "adjustTrackerToken";

    public static String readChannelId(File apkFile) throws IOException {
        return readValue(apkFile, KEY_CHANNEL_ID);
    }

    public static String readAdjustTrackerToken(File apkFile) throws IOException {
        return readValue(apkFile, KEY_ADJUST_TRACKER_TOKEN);
    }

    /**
     * The value under key in the comment, or null when there is no comment, it is not JSON or it
     * lacks the key.
     */
    private static String readValue(File apkFile, String key) throws IOException {
        ZipFile zip = new ZipFile(apkFile);
        try {
            String comment = zip.getComment();
            if (comment == null || comment.isEmpty()) {
                return null;
            }
            return new JSONObject(comment).optString(key, null);
        } catch (JSONException e) {
            return null;
        } finally {
            zip.close();
        }
    }
}
