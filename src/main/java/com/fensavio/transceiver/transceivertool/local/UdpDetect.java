/*
 * UdpDetect checks a host, port, count, timeout and content parameter map, keeps the accepted
 * values in instance fields, then runs a UDP round-trip probe on a new thread. checkParam must
 * succeed first because the worker reads those fields from the outer instance at run time, so two
 * tasks on one object share them. The worker resolves the host on a second thread and sends
 * packets through NetUtil.sendUDPClient. It turns the returned per-packet strings into min, max
 * and average RTT and a loss rate. In a finally block it passes a JSON result to the optional
 * callback and reports the same outcome through ReportBase.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class UdpDetect implements ILocalTask {

    /**
     * Set only by checkParam, which rejects a missing host or one shorter than four characters.
     */
    String host;
    /**
     * The 80 default is replaced on every accepted check, since checkParam requires a valid port.
     */
    int port = 80;
    /**
     * checkParam writes "1" into the map when count is absent, so this default of 3 is replaced
     * whenever the check passes.
     */
    int count = 3;
    /**
     * Kept when the supplied timeout is missing, unparseable or outside 2..1499.
     */
    int timeout = 200;
    String content = "123";

    /**
     * 本地测速任务
     */
    @Override
    public int exceuteLocalTask(LocalTaskParam localTaskParam, String taskUuid, VmpCallback customPipeCallback) {
        //1.检查参数
        int resCode = checkParam(localTaskParam.param);
        // A failed check returns its code at once and starts no thread, so no callback or report
        // happens.
        if (resCode != ErrorCode.SUCCESS.getKey()) {
            return resCode;
        }

        //2.执行测速
        AsyncTask task = new AsyncTask(localTaskParam, taskUuid, customPipeCallback);
        // The thread is not kept; the result reaches the caller only through the callback and the
        // report.
        new Thread(task).start();
        return ErrorCode.SUCCESS.getKey();
    }

    private class AsyncTask implements Runnable {

        private LocalTaskParam rawData;
        private VmpCallback customCallback;
        private String uuid;
        /**
         * Written by the resolver thread and read after the fixed wait; it stays null if
         * resolution throws.
         */
        private InetAddress targetIp;
        /**
         * Starts as success and is overwritten only on a DNS failure or an exception.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();

        AsyncTask(LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {
            rawData = rawDatas;
            uuid = uuids;
            customCallback = customPipeCallbacks;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            JSONObject callbackData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            try {
                // 请求信息
                TransceiverManager.getInstance().refreshNetworkInfo();
                // 在子线程中解析域名，最多等待2秒
                Thread thread = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            targetIp = InetAddress.getByName(host);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                thread.start();
                // The wait is always the full 2 seconds, even if resolution finishes sooner; a
                // still-running or failed lookup takes the DNS error branch.
                Thread.sleep(2000);
                if (!thread.isAlive() && targetIp != null) {
                    // 远程服务器测速
                    ArrayList<String> res = NetUtil.sendUDPClient(targetIp.getHostAddress(), port, count, content, timeout);
                    // A min of 0 means no sample yet, so the first received time always replaces
                    // it.
                    float min = 0, max = 0, avg = 0, total = 0;       // 最大、最小和平均时延
                    int lossRate = 0, recvCount = 0;
                    // 组织测速结果
                    String rawInfo = "";
                    // 格式化输出数据
                    for (String ping : res) {
                        // Empty or "-1" entries count as lost packets and are copied into rawInfo
                        // unchanged.
                        if (ping.length() < 1 || ping.compareToIgnoreCase("-1") == 0) {
                            rawInfo = String.format("%s%s ", rawInfo, ping);
                        } else {
                            // A non-numeric entry throws here, and the outer catch reports it as
                            // an unknown failure.
                            float pingTime = Float.parseFloat(ping);
                            rawInfo = String.format("%s%.3f ", rawInfo, pingTime);
                            recvCount++;
                            // Example: res ["12.5","-1","8.0"] gives min 8.0, max 12.5, total
                            // 20.5, recvCount 2, avg 10.25, and with count 3 a lossRate of 100/3 =
                            // 33.
                            if (min > pingTime || min == 0) {
                                min = pingTime;
                            }
                            if (max < pingTime) {
                                max = pingTime;
                            }
                            total += pingTime;
                        }
                    }
                    if (recvCount != 0) {
                        avg = total / recvCount;
                    }
                    if (count != 0) {
                        // Integer division truncates the percentage.
                        lossRate = (count - recvCount) * 100 / count;
                    }

                    rawInfo = rawInfo.trim();
                    // Pads the lost-packet markers so they match the three-decimal format of the
                    // received times.
                    rawInfo = rawInfo.replaceAll("-1", "-1.000");

                    // callbackData is filled only on this path; on failure an empty object goes
                    // into both data and executeResult.
                    callbackData.put("ip", targetIp.getHostAddress());
                    callbackData.put("raw_info", rawInfo);
                    callbackData.put("min_rtt", String.valueOf(min));
                    callbackData.put("max_rtt", String.valueOf(max));
                    callbackData.put("avg_rtt", String.valueOf(avg));
                    callbackData.put("pkg_loss_rate", String.valueOf(lossRate));
                    callbackData.put("send_pkg", String.valueOf(count));
                    callbackData.put("rece_pkg", String.valueOf(recvCount));

                    LogUtil.i("ENQSDK", String.format("remote server response:%s", res));
                } else {
                    LogUtil.e("ENQSDK", "parse host timeout or failed");
                    resCode = ErrorCode.ERROR_DATA_DNS_PARSE.getKey();
                    resMsg = "detect failed response:null";
                }
            } catch (Exception ex) {
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = ex.toString();
                LogUtil.e("ENQSDK", String.format("Exception:%s", ex.toString()));
            } finally {
                try {
                    // Runs after success, DNS failure or an exception, so every started task
                    // produces one callback and one report unless building them throws.
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", callbackData);
                    detailData.put("cmd", rawData.cmd);
                    jsonData.put("localTaskApi", detailData);
                    if (customCallback != null) {
                        customCallback.notifySystemInfo(jsonData.toString());
                    }

                    //上报
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> extraData = new HashMap<String, String>();
                    extraData.put("type", rawData.type);
                    extraData.put("cmd", rawData.cmd);
                    extraData.put("name", rawData.name);
                    extraData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    extraData.put("taskUuid", uuid);
                    extraData.put("invokeCode", "");
                    extraData.put("executeCode", String.valueOf(resCode));
                    extraData.put("executeTime", String.valueOf(executeTime));
                    extraData.put("executeResult", callbackData.toString());
                    ReportBase.getInstance().report2Tdm("localTaskApi", extraData);
                } catch (Exception ex) {
                    LogUtil.e("ENQSDK", String.format("Exception:%s", ex.toString()));
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * 检查json－param参数是否正确
     */
    @Override
    public int checkParam(HashMap<String, String> extraData) {
        // The manager needs an app context before any task can run.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }
        // A host such as "a.b" is rejected because it is three characters long.
        if (extraData.get("host") == null || extraData.get("host").length() < 4) {
            LogUtil.e("ENQSDK", "invalid host");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        // Fields are written as each check passes, so a later rejection leaves earlier fields
        // already updated.
        host = extraData.get("host");
        try {
            // A missing port gives parseInt(null), which throws and is reported as an invalid
            // port.
            int tmpPort = Integer.parseInt(extraData.get("port"));
            if (tmpPort > 65535 || tmpPort < 1) {
                LogUtil.e("ENQSDK", "invalid port");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            port = tmpPort;
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", "invalid port");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        try {
            // Writes into the caller's map, so the default count of 1 also appears in the task's
            // own parameters.
            if (!extraData.containsKey("count")) {
                extraData.put("count", "1");
            }
            int tmpCount = Integer.parseInt(extraData.get("count"));
            // Count must lie between 1 and 200.
            if (tmpCount > 200 || tmpCount < 1) {
                LogUtil.e("ENQSDK", "invalid count");
                return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
            }
            count = tmpCount;
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", "invalid count");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        try {
            // Timeout is optional; a missing or unparseable value is only logged.
            int tmpTimeout = Integer.parseInt(extraData.get("timeout"));
            if (tmpTimeout < 1500 && tmpTimeout > 1) {
                timeout = tmpTimeout;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        // Content must be between 2 and 60000 characters long.
        if (extraData.get("content") == null || extraData.get("content").length() < 2 || extraData.get("content").length() > 60000) {
            LogUtil.e("ENQSDK", "invalid content");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        content = extraData.get("content");

        return ErrorCode.SUCCESS.getKey();
    }
}
