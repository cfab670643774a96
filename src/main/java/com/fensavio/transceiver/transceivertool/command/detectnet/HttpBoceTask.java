package com.fensavio.transceiver.transceivertool.command.detectnet;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.transceivertool.command.TNetCommandTask;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.constant.TaskStatus;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;
import com.fensavio.transceiver.transceivertool.util.SensitiveInfoMaganer;

import java.io.BufferedInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Probe task that fetches a byte range of a URL by GET or POST and records its timings and
 * response headers. It also records the MD5 of the received bytes next to the expected md5 from
 * the task.
 */
public class HttpBoceTask extends TNetCommandTask {

    //http task interface param define
    private String methodParam = "";
    private String md5Param = "";
    private String urlParam = "";
    private String headInfoParam = "";
    private String extraInfoParam = "";
    private String srcFileTotalParam = "";
    private String srcNwsInfoParam = "";
    private String sensitiveInfoParam = "";
    private int rangeStartParam = 0;
    private int rangeEndParam = 0;

    /**
     * Every result key is seeded with "" so reports carry a fixed key set, and so later get()
     * calls on these keys never return null.
     */
    public HttpBoceTask(String name, long taskid, String type, HashMap<String, String> msg, String taskScene){
        this.name = name;
        this.taskScene = taskScene;
        this.taskID = taskid;
        this.type = type;
        this.data = new HashMap<>();
        this.data.putAll(msg);
        this.result = new HashMap<>();
        this.result.put("taskScene", taskScene);
        this.result.put("taskid", String.valueOf(taskid));
        this.result.put("event_id", CosSigUtil.getUUID());
        this.result.put("event_type", this.name);
        this.result.put("client_addr", "");
        this.result.put("network_type", "");
        this.result.put("server_addr", "");
        this.result.put("local_dns", "");
        this.result.put("domain_url", "");
        this.result.put("file_range", "");
        this.result.put("method", "");
        this.result.put("src_md5", "");
        this.result.put("src_filesize", "");
        this.result.put("src_filetotal", "");
        this.result.put("src_nwsinfo", "");
        this.result.put("dst_md5", "");
        this.result.put("dst_filesize", "");
        this.result.put("dst_location", "");
        this.result.put("dst_filetotal", "");
        this.result.put("dst_nwsinfo", "");
        this.result.put("dns_resolve_time", "");
        this.result.put("connect_time", "");
        this.result.put("download_time", "");
        this.result.put("dst_httpcode", "");
        this.result.put("event_code", "");
        this.result.put("event_total_time", "");
    }

    @Override
    public void executeTask() {
        //task generate start time stamp
        long executeTaskStart = System.currentTimeMillis();
        LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Begin: msg=%s,startTimeStamp=%d", this.taskID, this.data.toString(), executeTaskStart));
        //try process task
        try {
            //-------------- task process begin --------------//
            //----complete task req url----//
            //req url--step 1、server_addr
            //req url--step 2、local_dns
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.result.put("server_addr", "");
            this.result.put("local_dns", TransceiverManager.getInstance().localDns4);

            //req url--step 3、domain_url
            this.result.put("domain_url", this.urlParam);

            //req url--step 4、file_range
            this.result.put("file_range", String.format(Locale.getDefault(),
                    "%d-%d", this.rangeStartParam, this.rangeEndParam));
            //req url--step 5、method
            this.result.put("method", this.methodParam);
            //----complete task src content----//
            //src content--step 1、src_md5
            this.result.put("src_md5", this.md5Param);
            //src content--step 2、src_filesize
            this.result.put("src_filesize", String.valueOf( (rangeEndParam - rangeStartParam) + 1));
            //src content--step 3、src_filetotal
            this.result.put("src_filetotal", this.srcFileTotalParam);
            //src content--step 4、src_nwsinfo
            this.result.put("src_nwsinfo", this.srcNwsInfoParam);
            //reset dst content and add sensitiveInfo
            this.result.put("dst_md5", "");
            this.result.put("dst_filesize", "");
            this.result.put("dst_location", "");
            this.result.put("dst_filetotal", "");
            this.result.put("dst_nwsinfo", "");
            // For an empty sensitiveInfo, split yields one empty element rather than an empty
            // array.
            this.result.putAll(SensitiveInfoMaganer.getGdprInfo(this.sensitiveInfoParam.split(",")));
            //----complete task dst content----//
            //dst content--step 1、dns_resolve_time
            this.result.put("dns_resolve_time", "");
            //dst content--step 2、connect_time
            this.result.put("connect_time", "");
            //dst content--step 3、download_time
            this.result.put("download_time", "");

            //dst content--step 4、client_addr
            this.result.put("client_addr", TransceiverManager.getInstance().localIp4);

            //----complete task range limit----//
            if(this.rangeEndParam - this.rangeStartParam < 0 || this.rangeEndParam - this.rangeStartParam > 199){
                //http limit validate
                LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Failed: response range error", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }
            // Malformed headInfo gives an empty map, and the request goes out without custom
            // headers.
            HashMap<String, String> headerMap = generateHeaderMap(this.headInfoParam);

            //----complete destination file md5----//
            String dst_md5;
            if (this.methodParam.compareToIgnoreCase("get") == 0){
                byte[] respdata = getPartRange(this.urlParam, this.rangeStartParam, this.rangeEndParam, headerMap);
                // dst_httpcode is seeded with "" in the constructor, so this never meets null even
                // when the request fails before a response code arrives. Only 206 Partial Content
                // yields a hash; a 200, any other code or "" gives "-1".
                if ( this.result.get("dst_httpcode").compareToIgnoreCase("206") == 0){
                    // The hash covers the bytes received, at most end-begin+1 of them.
                    dst_md5 = CosSigUtil.md5( respdata);
                }else{
                    dst_md5 = "-1";
                }
            } else if (this.methodParam.compareToIgnoreCase("post") == 0){
                byte[] respdata = postPartRange(this.urlParam, this.rangeStartParam, this.rangeEndParam, headerMap, this.extraInfoParam);
                if ( this.result.get("dst_httpcode").compareToIgnoreCase("206") == 0){
                    dst_md5 = CosSigUtil.md5( respdata);
                }else{
                    dst_md5 = "-1";
                }
            } else {
                //unsupport method
                //http method validate
                LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Failed: unsupport method", this.taskID));
                this.status = TaskStatus.FAILED.getKey();
                this.errorCode = ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
                return;
            }

            //dst content--step 5、dst_md5
            this.result.put("dst_md5", dst_md5);
            // Read again after the request, so the reported value reflects the state at
            // completion.
            this.result.put("network_type", TransceiverManager.getInstance().netaccesstype);
            this.status = TaskStatus.DONE.getKey();
        } catch (Exception e) {
            this.status = TaskStatus.FAILED.getKey();
            this.errorCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
            LogUtil.e("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d Fail:%s", this.taskID, e.toString()));
        } finally {
            //-------------- task process done --------------//
            LogUtil.i("ENQSDK", String.format(Locale.getDefault(), "TaskId=%d End! ", this.taskID));
            // Written even on success. If the GET or POST request throws, the status stays DONE,
            // but event_code carries ERROR_HTTP_RESP_NULL and dst_md5 is "-1".
            this.result.put("event_code", String.valueOf(this.errorCode));
            long executeTaskEnd = System.currentTimeMillis();
            this.result.put("event_total_time", String.valueOf(executeTaskEnd - executeTaskStart));
        }
    }

    @Override
    public boolean checkParamValid() {
        //data cannot null
        if (this.data  == null){
            return false;
        }
        //type param cannot null
        if ( !this.data.containsKey("type")){
            return false;
        }
        //http task method param cannot null
        if ( !this.data.containsKey("method") || this.data.get("method") == null) {
            return false;
        } else if (this.data.get("method").length() < 2){
            return false;
        }
        this.methodParam = this.data.get("method");
        //http task md5 param cannot null
        if ( !this.data.containsKey("md5") || this.data.get("md5") == null) {
            return false;
        } else if (this.data.get("md5").length() != 32){
            return false;
        }
        this.md5Param = this.data.get("md5");
        //http task url param cannot null
        if ( !this.data.containsKey("url") || this.data.get("url") == null) {
            return false;
        } else if (this.data.get("url").length() < 1){
            return false;
        } else if (!(this.data.get("url").toLowerCase().startsWith("http://") ||
                this.data.get("url").toLowerCase().startsWith("https://"))){
            return false;
        }
        this.urlParam = this.data.get("url");
        //http task rangestart param limit
        try {
            // A missing key gives null, which makes parseInt throw, and this returns false.
            int rangestart = Integer.parseInt(this.data.get("rangeStart"));
            if (rangestart > 200 || rangestart < 0){
                return false;
            }
            this.rangeStartParam = rangestart;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        //http task rangeend param limit
        try {
            int rangeend = Integer.parseInt(this.data.get("rangeEnd"));
            if (rangeend > 200 || rangeend < 0){
                return false;
            }
            this.rangeEndParam = rangeend;
        } catch(Exception e) {
            e.printStackTrace();
            return false;
        }

        //http task headinfo param must exist
        if ( !this.data.containsKey("headInfo")) {
            return false;
        }
        this.headInfoParam = this.data.get("headInfo");
        //http task extrainfo param defaults to empty
        if ( !this.data.containsKey("extraInfo")) {
            this.data.put("extraInfo", "");
        }
        this.extraInfoParam = this.data.get("extraInfo");

        //http task srcfiletotal param defaults to empty
        if ( !this.data.containsKey("srcFileTotal")) {
            this.data.put("srcFileTotal", "");
        }
        this.srcFileTotalParam = this.data.get("srcFileTotal");

        //http task srcnwsinfo param defaults to empty
        if ( !this.data.containsKey("srcNwsInfo")) {
            this.data.put("srcNwsInfo", "");
        }
        this.srcNwsInfoParam = this.data.get("srcNwsInfo");
        //http task sensitiveInfo param defaults to empty
        if ( !this.data.containsKey("sensitiveInfo") || this.data.get("sensitiveInfo")  == null) {
            this.data.put("sensitiveInfo", "");
        }
        this.sensitiveInfoParam = this.data.get("sensitiveInfo");
        return true;
    }

    /**
     * 根据 "headInfo" 字串格式化http head map
     * @param headinfo "headInfo" 字串
     * @return http head map
     */
    private HashMap<String, String> generateHeaderMap(String headinfo){
        HashMap<String, String> headerMap = new HashMap<>();
        try {
            JSONObject jsonObject;
            jsonObject = new JSONObject(headinfo);
            Iterator<String> iterator = jsonObject.keys();
            String key;
            while (iterator.hasNext()) {
                key = iterator.next();
                // JSON null values are skipped rather than sent as the text "null".
                if (!jsonObject.isNull(key)) {
                    headerMap.put(key, jsonObject.getString(key));
                }
            }
        } catch (JSONException e) {
            LogUtil.e("ENQSDK",  e.toString() );
        }
        return headerMap;
    }

    /**
     * 通过 GET method 获取指定范围的 http response body
     * @param urlstr  http url
     * @param begin  http response body start position
     * @param end  http response body stop position
     * @param headerMap  http head map
     * @return http response body
     */
    private byte[] getPartRange(String urlstr, int begin, int end, HashMap<String, String> headerMap){
        // The buffer holds end-begin+1 bytes, capped at 200, matching the width allowed by
        // executeTask.
        int needlen = (end - begin + 1);
        if (needlen > 200){
            needlen = 200;
        }
        byte[] data = new byte[needlen];
        InputStream in = null;
        try {
            URL url = new URL(urlstr);
            //set dns resolve time
            long dsnresolvestarttimestamp = System.currentTimeMillis();
            // This separate lookup only times DNS. The connection below resolves the host on its
            // own.
            InetAddress inetaddress = InetAddress.getByName(url.getHost());
            LogUtil.v("ENQSDK",  inetaddress.toString());
            this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dsnresolvestarttimestamp));
            //open connection
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            //reset connect timeout property max=1s
            urlConn.setConnectTimeout(1000);
            //reset read timeout property max=3s
            urlConn.setReadTimeout(3000);
            //set other header
            Iterator<String> keys = headerMap.keySet().iterator();
            String key;
            while(keys.hasNext()){
                key = keys.next();
                urlConn.setRequestProperty(key, headerMap.get(key));
            }
            //set Range header
            urlConn.setRequestProperty("Range", String.format(Locale.getDefault(),"bytes=%d-%d", begin, end));
            //init net data
            InetAddress hostAddress = InetAddress.getByName(urlConn.getURL().getHost());
            this.result.put("server_addr", hostAddress.getHostAddress());
            // A ':' in the address means IPv6, so the local IPv6 address is reported as
            // client_addr.
            if (hostAddress.getHostAddress().contains(":")) {
                this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
            } else {
                this.result.put("client_addr", TransceiverManager.getInstance().localIp4);
            }
            //set connect time
            long connstarttimestamp = System.currentTimeMillis();
            urlConn.connect();
            this.result.put("connect_time", String.valueOf(System.currentTimeMillis() - connstarttimestamp));
            //set download time
            long downloadstarttimestamp = System.currentTimeMillis();
            LogUtil.v("ENQSDK",  String.valueOf(downloadstarttimestamp));
            //set filesize
            int datasize = urlConn.getContentLength();
            this.result.put("dst_filesize", String.valueOf(datasize));
            //set location
            this.result.put("dst_location", urlConn.getURL().toExternalForm());
            //set http response code
            this.result.put("dst_httpcode", String.valueOf(urlConn.getResponseCode()));
            //set filetotal
            if (urlConn.getHeaderField("content-range") != null) {
                this.result.put("dst_filetotal", String.valueOf(urlConn.getHeaderField("content-range")));
            }
            //set nwsinfo
            if (urlConn.getHeaderField("x-nws-log-uuid") != null) {
                this.result.put("dst_nwsinfo", String.valueOf(urlConn.getHeaderField("x-nws-log-uuid")));
            }
            //get response data
            in = new BufferedInputStream(urlConn.getInputStream());
            // getInputStream throws for error status codes. Then data stays all zeros, but
            // dst_httpcode has already been recorded above. The body may come in several reads;
            // data keeps just the bytes that arrived.
            int readlen = 0;
            for (int n; readlen < data.length && (n = in.read(data, readlen, data.length - readlen)) != -1; ) {
                readlen += n;
            }
            data = Arrays.copyOf(data, readlen);
            LogUtil.v("ENQSDK",  String.valueOf(readlen));
            this.result.put("download_time", String.valueOf(System.currentTimeMillis() - downloadstarttimestamp));
            in.close();
        } catch( Exception e){
            LogUtil.e("ENQSDK",  e.toString() );
            this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally{
            // The stream may already be closed on success; closing it again here covers the
            // exception path.
            try{
                if(in != null){
                    in.close();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return data;
    }

    /**
     * 通过 POST method 获取指定范围的 http response body
     * @param urlstr  http url
     * @param begin  http response body start position
     * @param end  http response body stop position
     * @param headerMap  http head map
     * @param extrainfo  http request body
     * @return http response body
     */
    private byte[] postPartRange(String urlstr, int begin, int end, HashMap<String, String> headerMap, String extrainfo){

        // Same size rule as getPartRange: inclusive width, capped at 200 bytes.
        int needlen = (end - begin + 1);
        if (needlen > 200){
            needlen = 200;
        }
        byte[] data = new byte[needlen];
        InputStream in = null;
        try {
            URL url = new URL(urlstr);
            //set dns resolve time
            long dsnresolvestarttimestamp = System.currentTimeMillis();
            InetAddress inetaddress = InetAddress.getByName(url.getHost());
            LogUtil.v("ENQSDK",  inetaddress.toString());
            this.result.put("dns_resolve_time", String.valueOf(System.currentTimeMillis() - dsnresolvestarttimestamp));
            //open connection
            HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
            //reset connect timeout property
            urlConn.setConnectTimeout(1000);
            //reset read timeout property
            urlConn.setReadTimeout(1000);
            //set other header
            Iterator<String> keys = headerMap.keySet().iterator();
            String key;
            while(keys.hasNext()){
                key = keys.next();
                urlConn.setRequestProperty(key, headerMap.get(key));
            }
            //set Range header
            urlConn.setRequestProperty("Range", String.format(Locale.getDefault(),"bytes=%d-%d", begin, end));
            //set post method
            urlConn.setRequestMethod("POST");
            //enable request body and response, disable caches
            urlConn.setDoOutput(true);
            urlConn.setDoInput(true);
            urlConn.setUseCaches(false);
            //set connect time
            long connstarttimestamp = System.currentTimeMillis();
            urlConn.connect();
            this.result.put("connect_time", String.valueOf(System.currentTimeMillis() - connstarttimestamp));
            //set download time
            long downloadstarttimestamp = System.currentTimeMillis();
            LogUtil.v("ENQSDK",  String.valueOf(downloadstarttimestamp));
            // The body is written after connect() and before getResponseCode(), so the response is
            // only requested once the body has been sent and closed.
            OutputStream dos = new DataOutputStream(urlConn.getOutputStream());
            // getBytes() uses the platform default charset.
            dos.write(extrainfo.getBytes());
            //set output flush
            dos.flush();
            dos.close();
            //set filesize
            int datasize = urlConn.getContentLength();
            this.result.put("dst_filesize", String.valueOf(datasize));
            //set location
            this.result.put("dst_location", urlConn.getURL().toExternalForm());
            //set http response code
            this.result.put("dst_httpcode", String.valueOf(urlConn.getResponseCode()));
            //get response data
            in = new BufferedInputStream(urlConn.getInputStream());
            int readlen = 0;
            for (int n; readlen < data.length && (n = in.read(data, readlen, data.length - readlen)) != -1; ) {
                readlen += n;
            }
            data = Arrays.copyOf(data, readlen);
            LogUtil.v("ENQSDK",  String.valueOf(readlen));
            in.close();
            this.result.put("download_time", String.valueOf(System.currentTimeMillis() - downloadstarttimestamp));
            //set server addr
            InetAddress hostAddress = InetAddress.getByName(urlConn.getURL().getHost());
            this.result.put("server_addr", hostAddress.getHostAddress());
            if (hostAddress.getHostAddress().contains(":")) {
                this.result.put("client_addr", TransceiverManager.getInstance().localIp6);
            }
        } catch( Exception e){
            LogUtil.e("ENQSDK",  e.toString() );
            this.errorCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
        } finally{
            try{
                if(in != null){
                    in.close();
                }
            } catch(Exception e){
                e.printStackTrace();
            }
        }
        return data;
    }
}
