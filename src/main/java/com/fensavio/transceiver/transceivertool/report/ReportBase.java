/*
 * Sends task results out of the SDK. Each event is logged, then handed to TDataMaster with
 * reportSrcId read at call time, so later changes to that setting apply to later reports.
 */
package com.fensavio.transceiver.transceivertool.report;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.tencent.tdm.TDataMaster;

import java.util.HashMap;

/**
 * Sends task results to TDataMaster under the reportSrcId setting.
 */
public class ReportBase {
    private static final ReportBase instance = new ReportBase();

    public static ReportBase getInstance() {
        return instance;
    }

    public void report2Tdm(String event, HashMap<String, String> data) {
        LogUtil.i("ENQSDK", String.format("report %s:%s", event, data));
        TDataMaster.getInstance().reportEvent(TransceiverManager.getInstance().reportSrcId, event, data);
    }
}
