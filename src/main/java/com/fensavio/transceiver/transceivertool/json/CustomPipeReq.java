/*
 * Builds the JSON body of the upload token request by joining the task's param map with the
 * network fields that TransceiverManager holds.
 */
package com.fensavio.transceiver.transceivertool.json;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Body of the upload token request: {"param":{the task's param map},"netaccesstype","netprottype",
 * "localIp4","localIp6","localDns4","localDns6"} from the last refreshNetworkInfo.
 */
public class CustomPipeReq {
    private final HashMap<String, String> param;

    public CustomPipeReq(HashMap<String, String> param) {
        this.param = param;
    }

    public String generatePostParam() {
        try {
            TransceiverManager manager = TransceiverManager.getInstance();
            JSONObject body = new JSONObject();
            // new JSONObject(map) turns the map's entries into a nested object, with values kept
            // as strings.
            body.put("param", new JSONObject(param));
            body.put("netaccesstype", manager.netaccesstype);
            body.put("netprottype", manager.netprottype);
            body.put("localIp4", manager.localIp4);
            body.put("localIp6", manager.localIp6);
            body.put("localDns4", manager.localDns4);
            body.put("localDns6", manager.localDns6);
            return body.toString();
        } catch (Exception e) {
            LogUtil.e("ENQSDK", e.toString());
            // Callers get null on any JSON failure and must check for it before posting.
            return null;
        }
    }
}
