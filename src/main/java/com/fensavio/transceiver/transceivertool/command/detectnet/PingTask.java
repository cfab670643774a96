/*
 * Runs one ping measurement for a host as a queued network task and records it as string fields in
 * the shared result map. checkParamValid must run first: it checks the input map, clamps or
 * defaults count, duration and size, and stores them in fields that executeTask reads. executeTask
 * resolves the host through local DNS and takes the first IPv4 and the first IPv6 address. It
 * pings the family that v4v6 selects, and in "all" mode with both families present it queues a
 * second task for IPv6. doPingCmd pings through the native library or the system ping binary; the
 * text output of the system binary is parsed into totals and per-reply times.
 */
package com.fensavio.transceiver.transceivertool.command.detectnet;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.cpp.NativeManager;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.NetUtil;
import com.fensavio.transceiver.transceivertool.util.SensitiveInfoMaganer;

import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

public class PingTask extends TNetCommandTask {
    /**
     * 是否已经分解为子列表任务
     *  未分解之前:      false
     *  已经分解后:      true
     */
    private boolean hasDevided = false;

    /**
     * Filled only by checkParamValid; until then they hold "" and 0, and an empty v4v6Param
     * matches no branch in executeTask, so no ping is sent.
     */
    private String  hostParam           ="";
    private String  v4v6Param           ="";
    private String  sensitiveInfoParam  ="";
    private String  methodParam         ="";
    private int     countParam          =0;
    private int     durationParam       =0;
    private int     sizeParam           =0;

    /**
     * Gets no parameter checking; each key that is reported is pre-filled with "" so a report has
     * every field even when no ping runs or a step fails. event_id is a fresh UUID for each
     * instance, including split-off IPv6 tasks that share the same taskID.
     */
    public  PingTask(String    name,
                         long      taskID,
                         String    type,
                         HashMap<String,String> msg,
                         String    taskScene){
        this.name       = name;
        this.taskScene  = taskScene;
        this.taskID     = taskID;
        this.type       = type;

        // A copy, so checkParamValid can write corrected values back without changing the caller's
        // map.
        data=new HashMap<>();
        data.putAll(msg);

        result  =   new HashMap<>();
        result.put("taskScene",taskScene);
        result.put("taskid",String.valueOf(taskID));

        result.put("event_id", CosSigUtil.getUUID());
        result.put("event_type", name);

        result.put("client_type","");
        result.put("client_iptype","");
        result.put("client_addr","");
        result.put("server_addr","");
        result.put("local_dns","");
        result.put("domain","");
        result.put("network_type","");
        result.put("ttl","");
        result.put("send_pkg","");
        result.put("rece_pkg","");
        result.put("min_rtt","");
        result.put("max_rtt","");
        result.put("avg_rtt","");
        result.put("pkg_loss_rate","");
        result.put("dns_resolve_time","");
        result.put("event_code","");
        result.put("event_total_time","");
    }
    @Override
    public void executeTask() {
        /**
         *  1.通过本地DNS获取IP
         *      v4v6为all且同时存在v4和v6时,本任务执行v4的,另外组装一个v6的任务加入列表
         *  2.按method选择ping执行方式：native 或 system
         *  3.执行ping,结果写入result
         */

        long executeTaskStart = System.currentTimeMillis();
        // 任务开始打印
        LogUtil.i("ENQSDK",
                String.format(Locale.getDefault(),"TaskId=%d Begin: msg=%s,startTimeStamp=%d",
                        taskID,data.toString(),executeTaskStart));

        try{
            // result 赋默认值 再判断是否可以执行
            result.put("domain", hostParam);
            // send_size is not among the pre-filled keys, so it appears in the result only once
            // execution reaches this line.
            result.put("send_size", String.valueOf(sizeParam));
            result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            result.put("client_type", TransceiverManager.getInstance().netprottype);

            // The comma-separated sensitiveInfo names select which GDPR-related fields are merged;
            // its default "" splits into a single empty name.
            result.putAll(SensitiveInfoMaganer.getGdprInfo(sensitiveInfoParam.split(",")));

            String  ipv4=null,
                    ipv6=null;
            //获取IP列表
            long getDnsStart = System.currentTimeMillis();
            // The timing around this call covers only the DNS lookup, in milliseconds, and
            // excludes the ping itself.
            ArrayList<String>ipList = NetUtil.getIPByLocalDns(hostParam);
            result.put("dns_resolve_time",String.valueOf(System.currentTimeMillis() - getDnsStart));
            // Keeps only the first address of each family in list order; later addresses are
            // ignored.
            for(int i =0;i<ipList.size();i++){
                if(InetAddress.getByName(ipList.get(i)) instanceof Inet6Address){
                    if(ipv6==null){
                        ipv6=ipList.get(i);
                    }
                }else if(InetAddress.getByName(ipList.get(i)) instanceof Inet4Address){
                    if(ipv4==null){
                        ipv4=ipList.get(i);
                    }
                }
            }
            LogUtil.i("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Parse host: ipv4=%s,ipv6=%s,v4v6=%s",
                    taskID,ipv4,ipv6,v4v6Param));

            // ping
            if(v4v6Param.compareToIgnoreCase("all")==0){
                // With both families present, this task always reports the IPv4 ping and the IPv6
                // side goes to a separate task below.
                if(ipv4!=null){
                    result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    errorCode = doPingCmd(ipv4,durationParam,countParam,sizeParam,methodParam);
                }
                // hasDevided stops this instance from queuing the IPv6 copy a second time if
                // executeTask runs again.
                if(ipv6!=null&&!hasDevided){
                    if(ipv4==null){
                        result.put("client_addr",TransceiverManager.getInstance().localIp6);
                        result.put("server_addr", ipv6);
                        result.put("local_dns",TransceiverManager.getInstance().localDns6);
                        result.put("client_iptype","6");
                        // netprottype must contain "6" for an IPv6 ping; otherwise the task
                        // reports ERROR_NETSTACK_UNSUPPORT and sends nothing.
                        if(TransceiverManager.getInstance().netprottype.contains("6")){
                            errorCode = doPingCmd(ipv6,durationParam,countParam,sizeParam,methodParam);
                        }else{
                            errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                        }
                    }else{
                        // Copies the already-corrected parameters and forces v4v6 to "v6", so the
                        // new task pings only IPv6 and cannot split again.
                        HashMap<String,String>newTask = new HashMap<>(data);
                        newTask.put("v4v6", "v6");
                        // Same name, taskID and scene as this task, so both reports carry the same
                        // taskid but different event_id values.
                        TransceiverManager.getInstance().addTaskList(-1,
                                new PingTask(name,taskID,"ping",newTask,taskScene));
                        LogUtil.i("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d "
                                        +"Host %s has v6 ip,so auto add a new task:ipv4=%s,ipv6=%s,v4v6=%s",
                                taskID,hostParam,ipv4,ipv6,data.get("v4v6")));
                        hasDevided =true;
                    }
                }
            }else if(v4v6Param.compareToIgnoreCase("v6")==0){
                if(ipv6!=null){
                    result.put("client_addr",TransceiverManager.getInstance().localIp6);
                    result.put("server_addr", ipv6);
                    result.put("local_dns",TransceiverManager.getInstance().localDns6);
                    result.put("client_iptype","6");
                    if(TransceiverManager.getInstance().netprottype.contains("6")){
                        errorCode = doPingCmd(ipv6,durationParam,countParam,sizeParam,methodParam);
                    }else{
                        errorCode = ErrorCode.ERROR_NETSTACK_UNSUPPORT.getKey();
                    }
                }
            }else if(v4v6Param.compareToIgnoreCase("v4")==0){
                if(ipv4!=null){
                    result.put("client_addr",TransceiverManager.getInstance().localIp4);
                    result.put("server_addr", ipv4);
                    result.put("local_dns",TransceiverManager.getInstance().localDns4);
                    result.put("client_iptype","4");
                    errorCode = doPingCmd(ipv4,durationParam,countParam,sizeParam,methodParam);
                }
            }
            // DONE is set even when no address of the requested family was found; in that case no
            // ping runs and errorCode keeps its previous value.
            status=TaskStatus.DONE.getKey();
        }catch (Exception e){
            // Any exception, including a failed address parse, marks the task FAILED with the
            // generic unknown error, which replaces any code set earlier.
            status=TaskStatus.FAILED.getKey();
            errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e("ENQSDK",String.format(Locale.getDefault(),"TaskId=%d Fail:%s",
                    taskID,e.toString()));

        }finally {
            // 任务结束打印
            LogUtil.i("ENQSDK",
                    String.format(Locale.getDefault(),"TaskId=%d End! ",taskID));
            // 记录返回码
            result.put("event_code",String.valueOf(errorCode));
            // 记录任务结束的时间戳（ms）
            long executeTaskEnd = System.currentTimeMillis();
            // Runs in finally, so event_code and the total elapsed milliseconds are written on
            // success and on failure alike.
            result.put("event_total_time",String.valueOf(executeTaskEnd-executeTaskStart));
        }
    }

    /**
     * Returns false only when data is null, the "type" key is missing, or host is missing or
     * empty. Other bad values never reject the task; they are replaced with defaults.
     */
    @Override
    public boolean checkParamValid() {
        /**
         * 参数校验
         *          有没有参数
         *          参数是否为空
         *              是，是否有默认值
         *                  是，替换
         *                  否，数值以外的设定为无效，退出任务
         */
        if (data != null) {
            // 参数是否包含type字段
            if (!data.containsKey("type")) {
                // Only the presence of the "type" key is checked; its value is never read here.
                return  false;
            }
            // 参数是否包含host字段
            if (!data.containsKey("host")||data.get("host")==null||data.get("host").length()<1) {
                return  false;
            }else{
                hostParam = data.get("host");
            }
        }else{
            // 参数为空时，忽略
            return  false;
        }
        // Collects a note for each replaced value, joined with no separator, e.g. a missing count
        // and size give "count:3size:16".
        StringBuilder builder = new StringBuilder();

        // count
        try {
            // Accepts 1 to 200 probes; a missing key gives parseInt(null), which throws
            // NumberFormatException and falls through to the default of 3.
            int count = Integer.parseInt(data.get("count"));
            if(count>200||count<1){
                // The corrected value is also written back into data, so a task copied from data
                // later sees the clamped value.
                data.put("count", String.valueOf(3));
                builder.append("count:3");
                countParam = 3;
            }else{
                countParam = count;
            }
        } catch (Exception e) {
            data.put("count", String.valueOf(3));
            builder.append("count:3");
            countParam = 3;
        }

        // duration
        try {
            // Deadline in seconds, 1 to 40, default 20; the system ping receives it as -w.
            int duration = Integer.parseInt(data.get("duration"));
            if(duration>40||duration<1){
                data.put("duration", String.valueOf(20));
                builder.append("duration:20");
                durationParam = 20;
            }else{
                durationParam = duration;
            }
        } catch (Exception e) {
            data.put("duration", String.valueOf(20));
            builder.append("duration:20");
            durationParam = 20;
        }

        // size
        try {
            // Payload bytes, 16 to 1500; any out-of-range value, including a very large one,
            // becomes 16 rather than being clamped to the nearest bound.
            int size = Integer.parseInt(data.get("size"));
            if(size>1500||size<16){
                data.put("size", String.valueOf(16));
                builder.append("size:16");
                sizeParam = 16;
            }else{
                sizeParam = size;
            }
        } catch (Exception e) {
            data.put("size", String.valueOf(16));
            builder.append("size:16");
            sizeParam = 16;
        }

        // v4v6 - default:all
        if(!data.containsKey("v4v6")||data.get("v4v6")==null){
            //默认为all
            data.put("v4v6","all");
        }
        // Any non-null value is accepted; executeTask compares it case-insensitively with "all",
        // "v6" and "v4", and any other text sends no ping.
        v4v6Param = data.get("v4v6");

        // sensitiveInfo
        if(!data.containsKey("sensitiveInfo")||data.get("sensitiveInfo")==null){
            //默认为""
            data.put("sensitiveInfo","");
        }
        sensitiveInfoParam = data.get("sensitiveInfo");

        // method
        if(!data.containsKey("method")||data.get("method")==null){
            //默认为system
            data.put("method","system");
        }
        // Any value other than "native" (ignoring case) makes doPingCmd use the system ping
        // binary.
        methodParam = data.get("method");

        // 把修正的记录到result中
        result.put("fixedParam",builder.toString());

        return true;
    }

    /**
     * Parses the lowercased text output of the system ping into strings for the ttl, rtt and
     * packet-count fields. Each field starts as "" and stays "" if its marker is missing. Because
     * everything sits in one try, a parse error keeps the fields filled so far and skips the rest.
     */
    private HashMap<String,String>parseDetailFromPing(String res){
        float transmit = 0.0f;
        float errors = 0.0f;
        float received = 0.0f;
        float lossRate = 0.0f;
        HashMap<String,String> info = new HashMap<>();
        info.put("pkg_loss_rate","");
        info.put("min_rtt","");
        info.put("avg_rtt","");
        info.put("max_rtt","");
        info.put("send_pkg","");
        info.put("rece_pkg","");
        info.put("ttl","");
        if(res!=null&&res.length()>0){
            String ping = res.toLowerCase();
            // 接受包、发送包在result中单独存储
            try{
                // ttl
                if(ping.contains("ttl")){
                    // Reads from the first "ttl" in the whole output to the next "=", then up to a
                    // space, so "ttl=64 time=1.2 ms" gives 64.
                    String ttlStr = ping.substring(ping.indexOf("ttl"));
                    ttlStr = ttlStr.substring(ttlStr.indexOf("=")+1);
                    info.put("ttl",String.valueOf(Integer.parseInt(ttlStr.split(" ")[0])));
                }
                // rtt
                if(ping.contains("rtt")){
                    String lossStr = ping.substring(ping.indexOf("rtt"));
                    // Skips "= " and splits on "/": "rtt min/avg/max/mdev = 1.0/2.0/3.0/0.5 ms"
                    // gives min 1.0, avg 2.0 and max 3.0; the fourth part is unused.
                    lossStr = lossStr.substring(lossStr.indexOf("=")+2);
                    String[]strArray=lossStr.split("/");
                    info.put("min_rtt",String.valueOf(Float.parseFloat(strArray[0])));
                    info.put("avg_rtt",String.valueOf(Float.parseFloat(strArray[1])));
                    info.put("max_rtt",String.valueOf(Float.parseFloat(strArray[2])));
                }
                //loss
                if(ping.contains("statistics")){
                    // Takes the single line after the one that contains "statistics", e.g. "3
                    // packets transmitted, 2 received, 33% packet loss, time 2003ms".
                    String lossStr = ping.substring(ping.indexOf("\n",
                            ping.indexOf("statistics"))+1);
                    lossStr = lossStr.substring(0,lossStr.indexOf("\n"));
                    // Each comma part is matched in order, and the number before its keyword is
                    // parsed; Float.parseFloat trims the surrounding spaces, so " 2 received"
                    // gives 2.0.
                    String[]strArray = lossStr.split(",");
                    for(String str : strArray){
                        if(str.contains("packets transmitted")){
                            transmit = Float.parseFloat(str.substring(0,str.indexOf("packets transmitted")));
                        }else if(str.contains("received")){
                            received = Float.parseFloat(str.substring(0,str.indexOf("received")));
                        }else if(str.contains("errors")){
                            errors = Float.parseFloat(str.substring(0,str.indexOf("errors")));
                        }else if(str.contains("packet loss")){
                            // For "33% packet loss" the text before "%" gives 33.0; this parsed
                            // rate is used only in the 100% case and in the fallback when transmit
                            // is 0.
                            lossRate = Float.parseFloat(str.substring(0,str.indexOf("%")));
                        }
                    }
                }
                // 仅包含 100%
                if(ping.contains("100%")&&!ping.contains("exceed")){
                    // Uses the reported rate as it is, e.g. 100.0 with send 3.0 and receive 0.0,
                    // instead of computing it; ttl and rtt stay as set above.
                    info.put("pkg_loss_rate",String.valueOf(lossRate));
                    info.put("send_pkg",String.valueOf(transmit));
                    info.put("rece_pkg",String.valueOf(received));
                    return info;
                }
                // 3种info的获取方式
                if(transmit!=0.0f){
                    // The loss rate is taken from the received count, e.g. transmit 10 and received
                    // 8 give a loss of 20.0 and rece_pkg 8.0.
                    info.put("pkg_loss_rate",String.valueOf((transmit-received)*100.0f/transmit));
                    info.put("send_pkg",String.valueOf(transmit));
                    info.put("rece_pkg",String.valueOf(received));
                }else{
                    // With no transmitted count and no reported loss, sent is taken as errors plus
                    // received, e.g. 1 error and 3 received give a loss of 25.0 and send_pkg 4.0.
                    if(lossRate==0.0f&&(errors+received)!=0.0f){
                        info.put("pkg_loss_rate",String.valueOf(errors*100.0f/(errors+received)));
                        info.put("send_pkg",String.valueOf(errors+received));
                        info.put("rece_pkg",String.valueOf(received));
                    }else{
                        // send_pkg and rece_pkg stay "" here, since no count is available.
                        info.put("pkg_loss_rate",String.valueOf(lossRate));
                    }
                }

            }catch (Exception e){
                LogUtil.e("ENQSDK",e.toString());
            }
        }
        return info;
    }

    /**
     * Builds one entry for each reply or failure line; the list's toString, e.g. "[1.2, -1, 0.9]",
     * becomes raw_info.
     */
    private ArrayList<String>parseStepInfoFromPing(String res){
        ArrayList<String>info = new ArrayList<>();
        if(res!=null&&res.length()>0){
            String ping = res.toLowerCase();
            // 每行的rtt,超出为-1,超时为-2
            try{
                String[]pingList = ping.split("\n");
                for(String line:pingList){
                    // The reply test runs first, so a line that matches it is never counted as
                    // exceeded or timed out.
                    if(line.contains("ttl")&&line.contains("icmp_seq")&&
                            line.contains("time=")&&line.contains(" ")){
                        // Keeps the text between "time=" and the next space, e.g. "time=12.3 ms"
                        // gives "12.3", still as a string.
                        info.add(line.split("time=")[1].split(" ")[0]);
                    }else if(line.contains("icmp_seq")&&line.contains("exceed")){
                        info.add("-1");
                    }else if(line.contains("icmp_seq")&&line.contains("timeout")){
                        info.add("-2");
                    }
                }

            }catch (Exception e){
                LogUtil.e("ENQSDK",e.toString());
            }
        }
        return info;
    }
    /**
     * 执行ping并把结果写入result
     *  返回错误代码
     */
    private int doPingCmd(String strAddress,int duration,int count,int size,String method){
        // Only a caught exception changes err; an unreachable host still returns SUCCESS, with its
        // loss visible only in the result fields.
        int err = ErrorCode.SUCCESS.getKey();
        if(method.compareToIgnoreCase("native")==0){
            try {
                // The payload is a zero-filled array of the checked size; the native call returns
                // RTTs joined by ";".
                String pingResult = NativeManager.getInstance().ping(strAddress,
                        new byte[size],count,10,200);
                // 解析结果
                float minRtt=0.0f,maxRtt=0.0f;
                float totalRtt=0.0f;
                int recePkg = 0,
                        sendPkg = 0;
                // Every item counts as sent; an empty item or "-1.000" counts as lost. For
                // "1.5;-1.000;2.5": sent 3, received 2, min 1.5, max 2.5, avg 2.0 and loss about
                // 33.3.
                for(String item:pingResult.split(";")){
                   sendPkg++;
                   if(item!=null&&item.length()>=1&&item.compareToIgnoreCase("-1.000")!=0){
                       float tempRtt = Float.parseFloat(item);
                       if(tempRtt>maxRtt){
                           maxRtt = tempRtt;
                       }
                       // A minRtt of 0.0 means no value has been seen yet, so the first received
                       // RTT always replaces it.
                       if(minRtt==0.0f||tempRtt<minRtt){
                           minRtt = tempRtt;
                       }
                       totalRtt += tempRtt;
                       recePkg++;
                   }
                }
                // Stores the raw list with commas, e.g. "[1.5,-1.000,2.5]"; the native result
                // carries no TTL, so ttl is "na".
                result.put("raw_info",String.format("[%s]",pingResult.replaceAll(";",",")));
                result.put("ttl", "na");
                result.put("send_pkg", String.valueOf(sendPkg));
                result.put("rece_pkg", String.valueOf(recePkg));
                result.put("min_rtt", String.valueOf(minRtt));
                result.put("max_rtt", String.valueOf(maxRtt));
                // These guards prevent division by zero; when they fail, avg_rtt and pkg_loss_rate
                // keep the empty defaults from the constructor.
                if(recePkg!=0){
                    result.put("avg_rtt", String.valueOf(totalRtt/recePkg));
                }
                if(sendPkg!=0){
                    result.put("pkg_loss_rate", String.valueOf((float) (sendPkg - recePkg) / sendPkg * 100));
                }
            }catch (Exception e){
                e.printStackTrace();
                err = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
            }

        }else{
            Process process = null;
            StringBuilder sb = new StringBuilder();
            InputStreamReader inReader = null;
            LineNumberReader returnData = null;
            ArrayList<String>paramList = new ArrayList<>();
            String tool = "ping";
            // A ':' appears only in an IPv6 literal, so its presence selects ping6.
            if(strAddress.contains(":")){
                tool = "ping6";
            }
            paramList.add(tool);
            paramList.add("-c");
            paramList.add(String.valueOf(count));
            paramList.add("-s");
            paramList.add(String.valueOf(size));
            // A fixed 0.2-second gap between probes, while -w caps the whole run at the duration
            // in seconds.
            paramList.add("-i");
            paramList.add("0.2");
            // 整体最大超时(秒)
            paramList.add("-w");
            paramList.add(String.valueOf(duration));
            paramList.add(strAddress);
            try {
                // 调用系统ping命令
                process = Runtime.getRuntime().exec(paramList.toArray(new String[0]));
                // Standard error is read fully before standard output, so any error text comes
                // before the ping output in sb and reaches the same parsers.
                InputStreamReader errReader = new InputStreamReader(process.getErrorStream());
                returnData = new LineNumberReader(errReader);
                String line = null;
                while ((line = returnData.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                inReader = new InputStreamReader(process.getInputStream());
                returnData = new LineNumberReader(inReader);
                while ((line = returnData.readLine()) != null) {
                    sb.append(line);
                    sb.append("\n");
                }
                err = ErrorCode.SUCCESS.getKey();
            } catch (Exception e) {
                // On failure, parsing below still runs on whatever text was captured before the
                // exception.
                err = ErrorCode.ERROR_PROCESS_EXECUTE_READ.getKey();
                e.printStackTrace();
                LogUtil.e("ENQSDK",e.toString());
            }finally {
                // Runs on success and failure; the process is destroyed after its streams have
                // been read or after a failure.
                try {
                    if (inReader != null) {
                        inReader.close();
                    }
                    if (process != null) {
                        process.destroy();
                    }
                    if (returnData != null) {
                        returnData.close();
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
            // 输出结果
            LogUtil.v("ENQSDK",String.format("ping result:%s ",sb.toString()));
            // 从result解析出结果
            HashMap<String,String>detail = parseDetailFromPing(sb.toString());
            ArrayList<String> stepsList = parseStepInfoFromPing(sb.toString());
            result.put("raw_info",stepsList.toString());
            result.put("ttl",detail.get("ttl"));
            result.put("send_pkg",detail.get("send_pkg"));
            result.put("rece_pkg",detail.get("rece_pkg"));
            result.put("min_rtt",detail.get("min_rtt"));
            result.put("max_rtt",detail.get("max_rtt"));
            result.put("avg_rtt",detail.get("avg_rtt"));
            result.put("pkg_loss_rate",detail.get("pkg_loss_rate"));
        }
        // SUCCESS unless reading output or the native call threw ERROR_PROCESS_EXECUTE_READ;
        // executeTask stores it as event_code.
        return err;
    }



}
