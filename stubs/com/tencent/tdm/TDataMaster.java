/*
 * Stand-in for the TDM (TDataMaster) analytics SDK, which this build does not ship. The analytics
 * service is not rebuilt: each event is written to logcat (tag "TDataMaster") with its fields.
 */
package com.tencent.tdm;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class TDataMaster {

    private static final String TAG = "TDataMaster";
    private static final TDataMaster sInstance = new TDataMaster();
    private Context mContext = null;
    private int mLogLevel = 3;

    public static TDataMaster getInstance() {
        return sInstance;
    }

    public void initialize(Context context) {
        mContext = context;
        Log.i(TAG, "initialize with " + context);
    }

    public void setLogLevel(int level) {
        mLogLevel = level;
        Log.i(TAG, "log level " + level);
    }

    public String getTDMSDKVersion() {
        return "stand-in";
    }

    public void reportEvent(int srcId, String eventName, Map<String, String> eventInfo) {
        if (mContext == null) {
            Log.e(TAG, "reportEvent " + eventName + " before initialize, dropped");
            return;
        }
        Log.i(TAG, "event srcId=" + srcId + " name=" + eventName + " fields=" + eventInfo);
    }

    public void reportBinary(int srcId, String eventName, byte[] data, int length) {
        if (mContext == null) {
            Log.e(TAG, "reportBinary " + eventName + " before initialize, dropped");
            return;
        }
        Log.i(TAG, "binary srcId=" + srcId + " name=" + eventName + " length=" + length);
    }
}
