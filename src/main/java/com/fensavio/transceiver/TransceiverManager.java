package com.fensavio.transceiver;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.os.Build;

import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.local.ILocalTask;
import com.fensavio.transceiver.transceivertool.local.IcmpDetect;
import com.fensavio.transceiver.transceivertool.local.UdpDetect;
import com.fensavio.transceiver.transceivertool.local.UploadFile;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;

import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;

/**
 * Entry of the probe SDK: the game calls init with its Context, sets the settings below, then
 * queues command tasks (addTaskList) or starts local tasks (localTaskApi).
 */
public class TransceiverManager {
    private static final TransceiverManager instance = new TransceiverManager();

    /** Setting: host[:port] of the upload token server, reached as https://baseUrl/enq/getfiletoken. */
    public String baseUrl = "";
    /** Settings: the addresses getNetworkProtocol connects a UDP socket to (no packet is sent). */
    public String probeAddr4 = "1.1.1.1";
    public String probeAddr6 = "[2001:db8:31:801::406]";
    /** Setting: the TDM source id the reports go to. */
    public int reportSrcId = 0;

    public String localIp4 = "";
    public String localIp6 = "";
    public String localDns4 = "";
    public String localDns6 = "";
    public String netaccesstype = "";
    public String netprottype = "";

    private Context appContext;
    private final ControlConfig controlConfig = new ControlConfig();
    private final ArrayList<TNetCommandTask> taskList = new ArrayList<>();
    private boolean running = false;

    public static TransceiverManager getInstance() {
        return instance;
    }

    public void init(Context context) {
        appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    public Context getAppContext() {
        return appContext;
    }

    public ControlConfig getControlConfig() {
        return controlConfig;
    }

    /**
     * Network type, IP families, the local addresses (the v4 one is the source address of the
     * route to probeAddr4) and the first v4 and v6 DNS servers of the active network.
     */
    public void refreshNetworkInfo() {
        netaccesstype = NetUtil.getNetworkState(appContext);
        netprottype = NetUtil.getNetworkProtocol();
        localIp4 = "";
        try (DatagramSocket socket = new DatagramSocket()) {
            socket.connect(new InetSocketAddress(probeAddr4, 6666));
            localIp4 = socket.getLocalAddress().getHostAddress();
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
        }
        localDns4 = "";
        localDns6 = "";
        if (appContext == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
            return;
        try {
            ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            LinkProperties lp = cm.getLinkProperties(cm.getActiveNetwork());
            if (lp == null)
                return;
            for (InetAddress dns : lp.getDnsServers()) {
                if (dns instanceof Inet4Address) {
                    if (localDns4.isEmpty())
                        localDns4 = dns.getHostAddress();
                } else if (localDns6.isEmpty()) {
                    localDns6 = dns.getHostAddress();
                }
            }
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
        }
    }

    /**
     * Queues a task at index (-1 or past the end: appended). One worker takes the list in order,
     * tasks added while it runs included, and reports each task's result under its name.
     */
    public void addTaskList(int index, TNetCommandTask task) {
        synchronized (taskList) {
            if (index < 0 || index > taskList.size())
                taskList.add(task);
            else
                taskList.add(index, task);
            if (running)
                return;
            running = true;
        }
        new Thread(new Runnable() {
            public void run() {
                runTasks();
            }
        }).start();
    }

    private void runTasks() {
        while (true) {
            TNetCommandTask task;
            synchronized (taskList) {
                if (taskList.isEmpty()) {
                    running = false;
                    return;
                }
                task = taskList.remove(0);
            }
            try {
                if (task.checkParamValid()) {
                    refreshNetworkInfo();
                    task.executeTask();
                } else {
                    LogUtil.e("ENQSDK", String.format("TaskId=%d invalid param", task.taskID));
                    task.status = TaskStatus.FAILED.getKey();
                    task.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                    task.result.put("event_code", String.valueOf(task.errorCode));
                }
                ReportBase.getInstance().report2Tdm(task.name, task.result);
            } catch (Exception ex) {
                LogUtil.e("ENQSDK", ex.toString());
            }
        }
    }

    /**
     * Starts the local task that the JSON names by its cmd (IcmpDetect, UdpDetect or UploadFile).
     * Returns the ErrorCode key of the start; the outcome reaches callback as
     * {"localTaskApi":{...}} and the report.
     */
    public int localTaskApi(String jsonParam, VmpCallback callback) {
        LocalTaskParam param;
        try {
            param = new LocalTaskParam(jsonParam);
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", "invalid task json:" + ex.toString());
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        ILocalTask task;
        if ("IcmpDetect".equals(param.cmd)) {
            task = new IcmpDetect();
        } else if ("UdpDetect".equals(param.cmd)) {
            task = new UdpDetect();
        } else if ("UploadFile".equals(param.cmd)) {
            task = new UploadFile();
        } else {
            LogUtil.e("ENQSDK", "unknown cmd:" + param.cmd);
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        return task.exceuteLocalTask(param, CosSigUtil.getUUID(), callback);
    }
}
