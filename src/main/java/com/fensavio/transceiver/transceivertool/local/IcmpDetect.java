/*
 * Runs a ping probe in the background and reports its result as JSON. exceuteLocalTask calls
 * checkParam, which validates the task's parameter map and stores host, count, size, timeout and
 * interval in this instance's fields. It then starts an AsyncTask thread that reads those fields
 * as it runs, not a copy taken at start. The worker resolves the host with a two-second wait and
 * calls NativeManager.ping. It turns the semicolon-separated round-trip times into min, max, avg
 * and loss figures, then hands one JSON object to the callback and one map to ReportBase.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.net.InetAddress;
import java.util.HashMap;

import org.json.JSONObject;

/**
 * 执行ping探测任务
 */
public class IcmpDetect implements ILocalTask {

    /**
     * Starting values for the probe; a successful checkParam always overwrites host, count and
     * size, so only timeout (1000) and interval (10) can keep these defaults.
     */
    String host = "";
    int count = 3;
    int size = 32;
    int timeout = 1000;
    int interval = 10;

    /**
     * The returned code only says whether the task was accepted; the probe outcome arrives later
     * through customPipeCallback and the report, both built in AsyncTask.run.
     */
    public int exceuteLocalTask(final LocalTaskParam extraData, final String uuid, final VmpCallback customPipeCallback) {
        int paramCode = checkParam(extraData.param);

        if (paramCode != ErrorCode.SUCCESS.getKey())
            return paramCode;

        AsyncTask asyncTask = new AsyncTask(extraData, uuid, customPipeCallback);

        new Thread(asyncTask).start();

        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Checks run in this order and stop at the first failure; on success the fields are set, and
     * the caller's map gains "count"="1" and "size"="16" entries when those keys were absent.
     */
    public int checkParam(HashMap<String, String> extraData) {

        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        if (extraData == null) {
            LogUtil.e("ENQSDK", "extraData is null");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Any host shorter than four characters is rejected, e.g. "a.b" has length 3.
        if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        host = extraData.get("host");

        try {
            if (!extraData.containsKey("count"))
                extraData.put("count", "1");

            // This local shadows the field; the value must lie in 1..200 inclusive, and a
            // non-numeric string falls into the catch below with the same error code.
            int count = Integer.parseInt(extraData.get("count"));
            if (count > 200 || count < 1) {
                LogUtil.e("ENQSDK", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            this.count = count;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            if (!extraData.containsKey("size"))
                extraData.put("size", String.valueOf(16));

            int size = Integer.parseInt(extraData.get("size"));
            // Payload size must lie in 16..1472 bytes inclusive.
            if (size > 1472 || size < 16) {
                LogUtil.e("ENQSDK", "invalid size");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }

            this.size = size;
        } catch (Exception e) {
            LogUtil.e("ENQSDK", "invalid size");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }

        try {
            // A missing key makes parseInt(null) throw, which is only printed; timeout is taken
            // only when strictly between 1 and 1000, so 1000 or 1 leave the field unchanged and no
            // error is returned.
            int timeout = Integer.parseInt(extraData.get("timeout"));
            if (timeout < 1000 && timeout > 1) {
                this.timeout = timeout;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            // Same lenient rule as timeout: only values strictly between 1 and 1500 replace the
            // field, and bad input never fails the check.
            int interval = Integer.parseInt(extraData.get("interval"));
            if (interval < 1500 && interval > 1) {
                this.interval = interval;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }



        return ErrorCode.SUCCESS.getKey();
    }

    private class AsyncTask implements Runnable {
        private InetAddress targetIp;
        /**
         * Stays SUCCESS unless an early-return branch or the catch overwrites it; the finally
         * block reports whatever it holds.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customCallback;

        AsyncTask(LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {

            rawData = rawDatas;
            uuid = uuids;
            customCallback = customPipeCallbacks;
        }

        public void run() {
            String resMsg = "";
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();

            long startTime = System.currentTimeMillis();

            try {
                TransceiverManager.getInstance().refreshNetworkInfo();

                // resolve the host on a separate thread so a slow DNS lookup can be abandoned
                Thread domain2ip = new Thread(new Runnable() {
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

                domain2ip.start();
                // Waits a fixed two seconds even when the lookup ends sooner; a still-running
                // lookup is abandoned but not interrupted.
                Thread.sleep(2000);

                if (domain2ip.isAlive()) {
                    LogUtil.e("ENQSDK", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    // Returning from inside try still runs the finally block, so the callback and
                    // report go out with the DNS error code.
                    return;
                }

                // The lookup finished but threw, leaving targetIp unset.
                if (targetIp == null) {
                    LogUtil.e("ENQSDK", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                    return;
                }

                // An all-zero payload of the validated size is sent with each echo.
                byte[] data = new byte[IcmpDetect.this.size];
                String res = NativeManager.getInstance().ping(targetIp.getHostAddress(), data, IcmpDetect.this.count, IcmpDetect.this.interval, IcmpDetect.this.timeout);

                if (res == null) {
                    LogUtil.e("ENQSDK", "detect failed response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "detect failed response:null";
                    return;

                }

                float min = 0.00f;
                float max = 0.00f;
                float avg = 0.00f;
                float sum = 0.00f;
                int receCount = 0;
                int loss = 0;

                // each entry is one round-trip time; "-1.000" marks a lost packet
                for (String item : res.split(";")) {
                    // Skips empty tokens, such as the one after a trailing separator.
                    if (item.length() < 1)
                        continue;

                    if (item.compareToIgnoreCase("-1.000") == 0)
                        continue;

                    float rtt = Float.parseFloat(item);

                    receCount++;

                    // Zero doubles as "no minimum yet". Example: "1.2;-1.000;3.4;" gives receCount
                    // 2, min 1.2, max 3.4, sum 4.6 and avg 2.3.
                    if (min > rtt || min == 0.00f) {
                        min = rtt;
                    }

                    if (max < rtt)
                        max = rtt;

                    sum += rtt;
                }

                if (receCount != 0) {
                    avg = sum / receCount;
                }

                if (IcmpDetect.this.count != 0) {
                    // Integer division truncates: count 3 with 2 received gives (1*100)/3 = 33,
                    // reported as "33.0".
                    loss = (IcmpDetect.this.count - receCount) * 100 / IcmpDetect.this.count;
                }

                callbackData.put("ip", targetIp.getHostAddress());
                // Keeps the native reply with separators turned into spaces, e.g. "1.2 -1.000
                // 3.4".
                callbackData.put("raw_info", res.replaceAll(";", " ").trim());
                callbackData.put("min_rtt", String.valueOf(min));
                callbackData.put("max_rtt", String.valueOf(max));
                callbackData.put("avg_rtt", String.valueOf(avg));
                callbackData.put("pkg_loss_rate", String.valueOf((float) loss));
                callbackData.put("send_pkg", String.valueOf(IcmpDetect.this.count));
                callbackData.put("rece_pkg", String.valueOf(receCount));
                LogUtil.i("ENQSDK", String.format("remote server response:%s", res));

            } catch (Exception e) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();

                LogUtil.e("ENQSDK", String.format("Exceptin:%s\n", e.toString()));
            } finally {
                // Runs on success, every early return and every exception, so each run sends one
                // callback and one report unless building them throws.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    // The parameter map here may include the count and size defaults that
                    // checkParam inserted.
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);

                    // The callback is optional; the report below is sent whether or not one was
                    // given.
                    if (customCallback != null)
                        customCallback.notifySystemInfo(jsonData.toString());

                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<String, String>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    // Carries the same code as the callback's "code" field, as a string.
                    msg.put("executeCode", resCode + "");
                    msg.put("executeTime", String.valueOf(executeTime));
                    // Holds "{}" when the probe failed before its statistics were computed.
                    msg.put("executeResult", callbackData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", msg);

                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exceptin:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }
    }
}
