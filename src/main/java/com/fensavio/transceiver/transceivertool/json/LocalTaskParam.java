/*
 * Parses a local task request from JSON into public fields and writes it back as JSON.
 */
package com.fensavio.transceiver.transceivertool.json;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local task request: {"cmd":"IcmpDetect","type":"...","name":"...","param":{"host":"..."}}.
 * The param values are read as strings.
 */
public class LocalTaskParam {
    public HashMap<String, String> param = new HashMap<>();
    public String cmd;
    public String type;
    public String name;

    public LocalTaskParam(String json) throws JSONException {
        JSONObject obj = new JSONObject(json);
        // getString throws JSONException when cmd is absent, and localTaskApi turns that into
        // ERROR_PARAM_TASK_INVALID; optString gives "" for a missing type or name.
        cmd = obj.getString("cmd");
        type = obj.optString("type");
        name = obj.optString("name");
        // param is optional, and without it the map stays empty.
        JSONObject params = obj.optJSONObject("param");
        if (params != null) {
            Iterator<String> keys = params.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // getString turns numbers and booleans into strings, so {"count":3} is stored as
                // "3".
                param.put(key, params.getString(key));
            }
        }
    }

    public static String generateJsonStr(LocalTaskParam taskParam) {
        try {
            JSONObject obj = new JSONObject();
            obj.put("cmd", taskParam.cmd);
            obj.put("type", taskParam.type);
            obj.put("name", taskParam.name);
            obj.put("param", new JSONObject(taskParam.param));
            return obj.toString();
        } catch (JSONException e) {
            // Returns an empty string, not null, on failure.
            return "";
        }
    }
}
