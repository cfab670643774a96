/*
 * Contract for an analytics plugin: an init call, event reporting with string parameters and a
 * real-time flag, and push-token setting, each tagged with a seqID.
 */
package com.tencent.gcloud.msdk.core.Report;

import java.util.HashMap;

/**
 * An analytics reporter plugin.
 */
public interface ReportInterface {

    void init();

    void reportEvent(String seqID, String eventName, HashMap<String, String> params, boolean isRealTime, String extraJson);

    void setPushToken(String seqID, String token);
}
