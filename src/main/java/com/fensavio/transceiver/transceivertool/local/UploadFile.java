/*
 * Validates a request to upload a local file from inside the app's own package directory, then
 * performs the upload on a background thread. The upload asks the server at the configured base
 * URL for an upload token, zips the file, and PUTs the zip to the returned host. Validation runs
 * synchronously in exceuteLocalTask via checkParam. The outcome of the background run is reported
 * only through the callback and a report2Tdm record, which are both built in AsyncTask's finally
 * block.
 */
package com.fensavio.transceiver.transceivertool.local;

import com.fensavio.transceiver.TransceiverManager;
import com.fensavio.transceiver.VmpCallback;
import com.fensavio.transceiver.transceivertool.constant.ErrorCode;
import com.fensavio.transceiver.transceivertool.json.CustomPipeReq;
import com.fensavio.transceiver.transceivertool.json.LocalTaskParam;
import com.fensavio.transceiver.transceivertool.report.ReportBase;
import com.fensavio.transceiver.transceivertool.util.CosSigUtil;
import com.fensavio.transceiver.transceivertool.util.FileUtil;
import com.fensavio.transceiver.transceivertool.util.HttpUtil;
import com.fensavio.transceiver.transceivertool.util.LogUtil;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UploadFile implements ILocalTask {

    @Override
    public int exceuteLocalTask(LocalTaskParam extraData, String uuid, VmpCallback customPipeCallback) {
        int ret;
        ret = checkParam(extraData.param);
        if (ret != ErrorCode.SUCCESS.getKey()) {
            return ret;
        }

        // The token endpoint is read from TransceiverManager's baseUrl at call time, so the
        // manager must be configured before this runs.
        String hostPath = String.format("https://%s/%s", TransceiverManager.getInstance().baseUrl, "enq/getfiletoken");
        AsyncTask asyncHttpsPost = new AsyncTask(hostPath, extraData, uuid, customPipeCallback);
        // Each call starts its own thread, so parallel uploads are possible; they differ only by
        // uuid in the temporary zip name.
        new Thread(asyncHttpsPost).start();

        return ErrorCode.SUCCESS.getKey();
    }

    @Override
    public int checkParam(HashMap<String, String> extraData) {
        // Without an app context the package name used below cannot be obtained, so the SDK must
        // be initialised first.
        if (TransceiverManager.getInstance().getAppContext() == null) {
            LogUtil.e("ENQSDK", "please init first");
            return ErrorCode.ERROR_DATA_INIT_INVALID.getKey();
        }

        // Names shorter than two characters, including the empty string, are rejected the same way
        // as a missing key.
        if (extraData.get("filename") == null || extraData.get("filename").length() < 2) {
            LogUtil.e("ENQSDK", "no filename");
            return ErrorCode.ERROR_PARAM_TASK_INVALID.getKey();
        }
        if (!isInPackageDir(extraData.get("filename"), TransceiverManager.getInstance().getAppContext().getPackageName())) {
            LogUtil.e("ENQSDK", "can not upload other app data");
            return ErrorCode.ERROR_PRIVATE_FILE.getKey();
        }
        return ErrorCode.SUCCESS.getKey();
    }

    /**
     * Resolves the path canonically, which removes "..", ".", and for existing paths symbolic
     * links, then splits it on the platform separator and accepts it if any single segment equals
     * the package name exactly. For example, "/data/data/com.a.b/files/x.log" with package
     * "com.a.b" gives the segments "", "data", "data", "com.a.b", ... and returns true. An
     * IOException while resolving yields false.
     */
    private static boolean isInPackageDir(String fileName, String packageName) {
        try {
            String canonicalPath = new File(fileName).getCanonicalPath();
            for (String segment : canonicalPath.split(Pattern.quote(File.separator))) {
                if (segment.equals(packageName)) {
                    return true;
                }
            }
        } catch (IOException e) {
            LogUtil.e("ENQSDK", e.toString());
        }
        return false;
    }

    /**
     * Holds the token server's reply; code starts at -1 so an unparsed config never looks like
     * success (0).
     */
    static class TaskConfig {
        int code;
        String message;
        HashMap<String, String> data;

        TaskConfig() {
            code = -1;
            message = "";
            data = new HashMap<>();
        }

        /**
         * Requires "code", "errmsg" and a "data" object; any missing or mistyped field throws
         * JSONException and makes this return false. Null entries inside data are skipped rather
         * than stored.
         */
        boolean parseJson(JSONObject jsonObj) {
            try {
                code = jsonObj.getInt("code");
                message = jsonObj.getString("errmsg");
                final JSONObject dataJsonObj = jsonObj.getJSONObject("data");
                Iterator<String> iterator = dataJsonObj.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    if (!dataJsonObj.isNull(key)) {
                        data.put(key, dataJsonObj.getString(key));
                    }
                }
                return true;
            } catch (JSONException e) {
                LogUtil.e("ENQSDK", e.toString());
                return false;
            }
        }
    }

    /**
     * Runs one upload end to end; the state below is written during run and parseResp and is never
     * reused across runs.
     */
    private static class AsyncTask implements Runnable {

        private String urlPath;
        private LocalTaskParam rawData;
        private String uuid;
        private VmpCallback customPipeCallback;

        /**
         * Stays SUCCESS unless a branch below overwrites it; the finally block reports whatever
         * value it holds when run exits.
         */
        private int resCode = ErrorCode.SUCCESS.getKey();
        private String cosUrl;
        private String cosAccessCode;

        AsyncTask(String urlPaths, LocalTaskParam rawDatas, String uuids, VmpCallback customPipeCallbacks) {
            urlPath = urlPaths;
            rawData = rawDatas;
            uuid = uuids;
            customPipeCallback = customPipeCallbacks;
        }

        @Override
        public void run() {
            JSONObject jsonData = new JSONObject();
            JSONObject detailData = new JSONObject();
            String resMsg = "";
            long startTime = System.currentTimeMillis();
            final String filePath = rawData.param.get("filename");

            try {
                // Each early return still passes through the finally block, so the callback and
                // report are sent with the error code just set.
                if (!FileUtil.checkFileExsits(filePath)) {
                    LogUtil.e("ENQSDK", "src file is not existed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    resMsg = "src file is not existed";
                    return;
                }

                // The extra fields go into a copy, so rawData.param, which is later serialised for
                // the callback and report, is left without filesize and md5.
                final HashMap<String, String> param = new HashMap<>(rawData.param);
                param.put("filesize", String.valueOf(FileUtil.getFileSize(filePath)));
                // The whole file is read into memory to compute the hash, so memory use grows with
                // file size.
                param.put("md5", CosSigUtil.md5(FileUtil.file2ByteArray(filePath)));
                TransceiverManager.getInstance().refreshNetworkInfo();
                CustomPipeReq customPipeReq = new CustomPipeReq(param);
                String requestData = customPipeReq.generatePostParam();
                if (requestData == null) {
                    LogUtil.e("ENQSDK", "generate requestData failed");
                    resCode = ErrorCode.ERROR_PARAM_REQ_INVALID.getKey();
                    resMsg = "generate requestData failed";
                    return;
                }
                LogUtil.i("ENQSDK", String.format("request remote server Data:%s", requestData));

                HttpUtil postClient = new HttpUtil();
                // Token request: 3000 ms to connect, 1000 ms to read the reply.
                postClient.setmConnectTimeout(3000);
                postClient.setmReadTimeout(1000);
                String res = postClient.post(urlPath, requestData);

                // A null result is the only signal of no reply here; a reply that is not JSON is
                // handled by parseResp.
                if (res == null) {
                    LogUtil.e("ENQSDK", "remote server response:null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "no response from remote svr";
                    return;
                }
                // the response carries the upload auth code, so its body is not logged
                LogUtil.i("ENQSDK", "remote server response received");
                // On success parseResp has filled cosUrl and cosAccessCode, which the PUT below
                // depends on.
                if (!parseResp(res)) {
                    LogUtil.e("ENQSDK", "remote server invalid response");
                    resCode = ErrorCode.ERROR_HTTP_RESP_INVALID.getKey();
                    resMsg = "invalid response";
                    return;
                }

                String zipDirPath = String.format("%s/%s", FileUtil.getExFileDir(TransceiverManager.getInstance().getAppContext()), "ENQSDK/upload");
                if (!FileUtil.createDirs(zipDirPath)) {
                    LogUtil.e("ENQSDK", "create dir failed");
                    resCode = ErrorCode.ERROR_SYSTEM_NO_FILE.getKey();
                    resMsg = "create dir failed";
                    return;
                }

                // The zip is named after the task uuid; an existing file with that name aborts the
                // run instead of being overwritten.
                String zipFilePath = String.format("%s/uploadFile_%s.zip", zipDirPath, uuid);
                if (FileUtil.checkFileExsits(zipFilePath)) {
                    LogUtil.e("ENQSDK", "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    resMsg = "create dir failed";
                    return;
                }

                if (FileUtil.compress(filePath, zipFilePath) == false) {
                    LogUtil.e("ENQSDK", "zipfile has been existed");
                    resCode = ErrorCode.ERROR_SYSTEM_IO.getKey();
                    resMsg = "create dir failed";
                    return;
                }

                HttpUtil uploadClient = new HttpUtil();
                uploadClient.setmReadTimeout(3000);
                uploadClient.setmConnectTimeout(3000);
                // The returned value is treated as an HTTP status, with 0 meaning no response was
                // obtained.
                int uploadCode = uploadClient.putFile(cosUrl, cosAccessCode, zipFilePath);
                // The zip is deleted before the status is examined, so it is removed whether the
                // upload succeeded or not.
                FileUtil.deleteFile(zipFilePath);//删除临时的压缩文件

                // Status mapping: 0 gives ERROR_HTTP_RESP_NULL, 200 keeps SUCCESS, and any other
                // status, such as 403 or 500, is reported as ERROR_AUTH_COS.
                if (uploadCode == 0) {
                    LogUtil.d("ENQSDK", "cosServer resp is null");
                    resCode = ErrorCode.ERROR_HTTP_RESP_NULL.getKey();
                    resMsg = "cosServer resp is null";
                } else if (uploadCode == 200) {
                    LogUtil.d("ENQSDK", "uplod file to cos, ok");
                } else {
                    LogUtil.e("ENQSDK", "cosServer response: auth fail");
                    resCode = ErrorCode.ERROR_AUTH_COS.getKey();
                    resMsg = "cosServer response: auth fail";
                }

            } catch (Exception e) {
                // Any unexpected exception, for example from hashing or compression, is collapsed
                // into one unknown-failure code, with its text as the message.
                resCode = ErrorCode.ERROR_TASK_FAIL_UNKNOWN.getKey();
                resMsg = e.toString();
                LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
            } finally {
                // The callback payload has the shape {"localTaskApi": {code, msg, param, data,
                // cmd}}, with data always empty.
                try {
                    detailData.put("code", resCode);
                    detailData.put("msg", resMsg);
                    detailData.put("param", LocalTaskParam.generateJsonStr(rawData));
                    detailData.put("data", "");
                    detailData.put("cmd", rawData.cmd);

                    jsonData.put("localTaskApi", detailData);

                    // The callback is optional; the report below is sent even when it is null.
                    if (customPipeCallback != null) {
                        customPipeCallback.notifySystemInfo(jsonData.toString());
                    }

                    // Elapsed time covers the whole run, including hashing, both HTTP calls and
                    // compression, measured from the start of run.
                    long executeTime = System.currentTimeMillis() - startTime;
                    HashMap<String, String> msg = new HashMap<>();
                    msg.put("type", rawData.type);
                    msg.put("cmd", rawData.cmd);
                    msg.put("name", rawData.name);
                    msg.put("param", LocalTaskParam.generateJsonStr(rawData));
                    msg.put("taskUuid", uuid);
                    msg.put("invokeCode", "");
                    msg.put("executeCode", String.valueOf(resCode));
                    msg.put("executeTime", String.valueOf(executeTime));
                    msg.put("executeResult", "");
                    ReportBase.getInstance().report2Tdm("localTaskApi", msg);
                } catch (Exception e) {
                    LogUtil.e("ENQSDK", String.format("Exception:%s", e.toString()));
                    e.printStackTrace();
                }
            }
        }

        /**
         * Succeeds only when the reply parses, its code is exactly 0, and both authCodes and
         * cosHost are present with at least two characters each.
         */
        private boolean parseResp(String resp) {
            if (resp == null) {
                return false;
            }
            try {
                TaskConfig respConfig = new TaskConfig();
                final JSONObject respJson = new JSONObject(resp);

                if (!respConfig.parseJson(respJson)) {
                    return false;
                }

                if (!(respConfig.code == 0)) {
                    return false;
                }

                // Both fields are assigned before they are checked, so they may hold values even
                // when this method returns false.
                cosAccessCode = respConfig.data.get("authCodes");
                cosUrl = respConfig.data.get("cosHost");
                if (cosAccessCode == null || cosAccessCode.length() < 2) {
                    return false;
                }

                if (cosUrl == null || cosUrl.length() < 2) {
                    return false;
                }
                cosUrl = String.format("https://%s", cosUrl);
            } catch (JSONException e) {
                e.printStackTrace();
                return false;
            }
            return true;
        }
    }

}
