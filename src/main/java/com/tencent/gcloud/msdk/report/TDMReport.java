/*
 * Forwards MSDK report events to the TDataMaster singleton, tagged with a source id read from
 * config. init initializes TDataMaster with the current activity and sets its log level from the
 * debug config. reportEvent then chooses a path by params key. A MSDKReportBinary string is sent
 * as raw bytes. A MSDKReportFile path is loaded into memory by readFile and sent the same way
 * through reportBinary. Otherwise the params map goes out as an ordinary event.
 */
package com.tencent.gcloud.msdk.report;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.core.Report.ReportInterface;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tdm.TDataMaster;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashMap;

public class TDMReport implements ReportInterface {

	/**
	 * Config key for the integer source id attached to every report this class sends.
	 */
	private final String REPORT_TDM_SRC_ID = "TDM_SRC_ID";
    private final String MSDK_TDM_DEBUG = "TDM";
    private final String MSDK_TDM_CHANNEL = "TDM";

	@Override
	public void init() {
	    MSDKLog.d("TDM init start");
        TDataMaster.getInstance().initialize(MSDKPlatform.getActivity());
        boolean isDebug = IT.getDebugConfig(MSDK_TDM_DEBUG, false);
        if(isDebug){
            TDataMaster.getInstance().setLogLevel(1);
        } else {
            TDataMaster.getInstance().setLogLevel(3);
        }

        IT.reportPlugin("5.16.000.4093", MSDK_TDM_CHANNEL,
                TDataMaster.getInstance().getTDMSDKVersion(), null, null);
	}
	
	@Override
	public void reportEvent(String seqID, String eventName, HashMap<String, String> params, boolean isRealTime
            , String extraJson) {
        MSDKLog.d("[" + seqID + "] reportEvent eventName : " + eventName
                + ", isRealTime : " + isRealTime
                + ", params : "	+ (null != params ? params.toString()
				: "NULL" )
                + " extraJson : " + extraJson);
        if(IT.isEmpty(eventName)) {
            MSDKLog.e("eventName is empty, return");
            return;
        }

        // Read again on every call, so a config change takes effect on the next event.
        int srcId = getSrcId();

        // The binary key wins over the file key, so a file path is ignored when both are present.
        // No params sends a plain event.
        if(params == null) {
            params = new HashMap<String, String>();
        }
        if(params.containsKey("MSDKReportBinary")) {
            String repoString = params.get("MSDKReportBinary");
            // getBytes() with no charset uses the platform default charset, so how non-ASCII text
            // is encoded depends on the device.
            byte [] byteArray = repoString.getBytes();
            reportBinary(eventName, srcId, byteArray);
        } else if(params.containsKey("MSDKReportFile")) {
            String filePath = params.get("MSDKReportFile");
            // A missing or unreadable file drops the event after logging; there is no fallback to
            // a plain event.
            reportFile(eventName, srcId, filePath);
        } else {
            TDataMaster.getInstance().reportEvent(srcId, eventName, params);
        }
	}

    @Override
    public void setPushToken(String seqID, String token) {
        MSDKLog.d("[ " + seqID + " ] TDMReport push token, not need");
    }

    private void reportFile(String event, int srcId, String filePath) {
        if(!FileUtils.isFileExist(filePath)) {
            MSDKLog.e("file is not exists, return");
            return;
        }

        byte [] bytesFromFile = readFile(filePath);
        if(bytesFromFile == null) {
            return;
        }
        reportBinary(event, srcId, bytesFromFile);
    }

    private void reportBinary(String event, int srcId, byte [] byteArray) {
        // Passes the full array length as the size, whatever part of the array was actually
        // filled.
        TDataMaster.getInstance().reportBinary(srcId, event ,byteArray, byteArray.length);
    }

    private int getSrcId() {
        int srcId = IT.getConfig(REPORT_TDM_SRC_ID, 0);
        // Zero means the key is absent or set to 0; it is only logged, and 0 is still used as the
        // source id.
        if(srcId == 0) {
            MSDKLog.e("TDM SRC_ID is null");
        }
        return srcId;
    }

    /**
     * Sizes the buffer from available() and reads once. Returns null when the file cannot be
     * opened or read.
     */
    private byte[] readFile(String filePath) {
        File file = new File(filePath);
        FileInputStream fis = null;
        byte [] bytesFromFile = null;
        try {
            fis = new FileInputStream(file);
            // The buffer is sized from available(), and one read call may return fewer bytes than
            // it holds, leaving the rest as zeros.
            bytesFromFile = new byte[fis.available()];
            if(fis.read(bytesFromFile) == -1) {
                MSDKLog.e("read from file error");
            }
        } catch (FileNotFoundException ex) {  //must before IOException
            MSDKLog.e(ex.getMessage());
        } catch (IOException ioEx) {
            MSDKLog.e("error occur while file read, message : " + ioEx.getMessage());
            // Discards a buffer that was already allocated when the read fails.
            bytesFromFile = null;
        } finally {
            // Closes the stream on every path that opened it, including after a failed read.
            if(fis != null) {
                try {
                    fis.close();
                } catch (IOException ioEx) {
                    MSDKLog.e("error occur while close file, message : " + ioEx.getMessage());
                }
            }
        }

        // A read that logged -1 still returns the allocated array, not null.
        return bytesFromFile;
    }
}
