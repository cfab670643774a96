/*
 * Turns a share or send request from JSON into fields and writes it back in the same shape, so the
 * request can move between the game's JSON and the friend plugins. The constructor reads each of
 * the nine keys with optInt or optString. toJSONString rebuilds an object under the same keys, and
 * toString puts the class name in front of that text.
 */
package com.tencent.gcloud.msdk.api.friend;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A share or send request. The JSON keys are the field names; absent keys leave "" (type 0).
 */
public class MSDKFriendReqInfo {
    public int type;
    public String user = "";
    public String title = "";
    public String desc = "";
    public String link = "";
    public String thumbPath = "";
    public String imagePath = "";
    public String mediaPath = "";
    public String extraJson = "";

    public MSDKFriendReqInfo(String json) throws JSONException {
        // Only malformed JSON throws here; a missing key never does, since optString then gives ""
        // and optInt gives 0.
        JSONObject obj = new JSONObject(json);
        type = obj.optInt("type");
        user = obj.optString("user");
        title = obj.optString("title");
        desc = obj.optString("desc");
        link = obj.optString("link");
        thumbPath = obj.optString("thumbPath");
        imagePath = obj.optString("imagePath");
        mediaPath = obj.optString("mediaPath");
        extraJson = obj.optString("extraJson");
    }

    public String toJSONString() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("type", type);
            obj.put("user", user);
            obj.put("title", title);
            obj.put("desc", desc);
            obj.put("link", link);
            obj.put("thumbPath", thumbPath);
            obj.put("imagePath", imagePath);
            obj.put("mediaPath", mediaPath);
            obj.put("extraJson", extraJson);
        } catch (JSONException e) {
            return "{}";
        }
        return obj.toString();
    }

    @Override
    public String toString() {
        return "MSDKFriendReqInfo" + toJSONString();
    }
}
