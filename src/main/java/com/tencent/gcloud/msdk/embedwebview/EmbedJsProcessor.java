/*
 * Turns JSON messages from an embedded web page into native actions, and sends events back to the
 * page as javascript: URLs. processJsMessage reads the method name and dispatches to close,
 * share/send, go back/forward, a network-type query, or forwarding to the game through
 * EmbedWebViewManager. Share requests look up a channel friend plugin by class name, write any
 * base64 image to a file, and pass an enriched request to IT.onPluginRetCallback. Any reply to the
 * page goes through sendToJs, which loads a script URL into the shared ToolBarWebView.
 */
package com.tencent.gcloud.msdk.embedwebview;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Base64;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.webview.MSDKWebViewRet;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.gcloud.msdk.tools.MSDKModules;
import com.tencent.gcloud.msdk.view.ToolBarWebView;
import com.tencent.gcloud.msdk.webview.ShareManager;

import java.io.File;
import java.io.FileOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 处理JS发送的消息
 * 
 */
public class EmbedJsProcessor {

    /**
     * The view that receives every outgoing script; sendToJs does nothing while it is null, but
     * goBack/goForward dispatch uses it without a check.
     */
    private ToolBarWebView mToolBarWebView = null;

    /**
     * Operation codes; only SHARE and SEND are used here, passed to processWebViewShare and echoed
     * back as the request's shareType.
     */
    protected static final int MSG_JS_OPT_WEBVIEW_CLOSE = 100;
    protected static final int MSG_JS_OPT_WEBVIEW_NATIVE = 101;
    protected static final int MSG_JS_OPT_WEBVIEW_SHARE = 102;
    protected static final int MSG_JS_OPT_WEBVIEW_SEND = 103;
    protected static final int MSG_JS_OPT_WEBVIEW_FULLSCREEN = 104;
    protected static final int MSG_JS_OPT_WEBVIEW_BROWSER = 105;
    protected static final int MSG_JS_OPT_WEBVIEW_REAL_NAME_NOTIFY = 106;
    protected static final int MSG_JS_OPT_WEBVIEW_SCREEN_ORIENTATION = 107;
    protected static final int MSG_JS_OPT_WEBVIEW_GOBACK = 108;
    protected static final int MSG_JS_OPT_WEBVIEW_GOFORWARD = 109;
    protected static final int MSG_JS_OPT_WEBVIEW_GETNETWORKTYPE = 110;
    protected static final int MSG_JS_OPT_EMBED_WEBVIEW_PROGRESS = 111;

    private static final String JS_FUNCNAME = "msdkCall";
    /**
     * Message keys holding the method name; ITOPMethod is read first and MsdkMethod only when it
     * is empty.
     */
    private static final String TAG_JS_METHOD = "ITOPMethod";
    private static final String TAG_JS_METHOD_MSDK = "MsdkMethod";

    private static final String JS_METHOD_WEBVIEW_CLOSE = "closeWebView";
    private static final String JS_METHOD_WEBVIEW_SHARE = "shareWebView";
    private static final String JS_METHOD_WEBVIEW_SEND = "sendMsgWebView";
    private static final String JS_METHOD_WEBVIEW_NATIVE = "jsCallNative";
    private static final String JS_METHOD_WEBVIEW_GOBACK = "goBack";
    private static final String JS_METHOD_WEBVIEW_GOFORWARD = "goForward";
    private static final String JS_METHOD_WEBVIEW_GETNETWORKTYPE = "getNetworkType";
    private static final String JS_METHOD_WEBVIEW_MSDK_BROWSER = "OpenUrlInMSDKBrowser";
    private static final String JS_METHOD_WEBVIEW_MSDK_NAME_AUTH = "OnWebRealNameAuthNotify";
    private static final String JS_METHOD_WEBVIEW_SCREEN = "setFullScreen";
    private static final String JS_METHOD_WEBVIEW_SCREEN_ORIENTATION = "setScreenOrientation";

    private static final String JS_PARAMKEY = "ParamKey"; // 用户的参数
    private static final String JS_CALLBACK = "Callback"; // 回调方法

    /**
     * 3 * 1024 * 1024, compared against String.length(), so the limit counts UTF-16 chars rather
     * than bytes.
     */
    private static final int MAX_JS_MSG_SIZE = 3145728;// 3M

    EmbedJsProcessor(ToolBarWebView toolBarWebView) {
        mToolBarWebView = toolBarWebView;
    }

    /**
     * 处理JS发送的消息
     * 
     * @param jsonMessage
     *            JS消息内容，是个json格式字符串
     */
    public boolean processJsMessage(String jsonMessage) {
        // Returns false for empty, oversized or method-less messages. Once a method name is found,
        // it returns true even when the name matches no handler.
        if (IT.isEmpty(jsonMessage)) {
            MSDKLog.d("jsonMessage is empty");
            return false;
        }

        if (jsonMessage.length() > MAX_JS_MSG_SIZE) {
            MSDKLog.d("js content size should < 3M");
            return false;
        }

        MSDKLog.d("jsonMessage = " + jsonMessage);
        // 检查MSDKMethod，或者ITOPMethod
        String methodName = IT.getJsonString(jsonMessage, TAG_JS_METHOD);
        if (IT.isEmpty(methodName)) {
            methodName = IT.getJsonString(jsonMessage,
                    TAG_JS_METHOD_MSDK);
        }

        if (IT.isEmpty(methodName)) {
            return false;
        }

        String paramkey = IT.getJsonString(jsonMessage, JS_PARAMKEY);
        String callback = IT.getJsonString(jsonMessage, JS_CALLBACK);

        // Method names match case-insensitively, so "CLOSEWEBVIEW" behaves like "closeWebView".
        if (JS_METHOD_WEBVIEW_CLOSE.equalsIgnoreCase(methodName)) {
            // 关闭Webview
            closeWebview(paramkey, callback);
        } else if (JS_METHOD_WEBVIEW_SHARE.equalsIgnoreCase(methodName)) {
            // Share and send take the same path; only the op code differs. The whole raw message
            // is passed on, not just ParamKey.
            processWebViewShare(MSG_JS_OPT_WEBVIEW_SHARE, jsonMessage);
        } else if (JS_METHOD_WEBVIEW_SEND.equalsIgnoreCase(methodName)) {
            processWebViewShare(MSG_JS_OPT_WEBVIEW_SEND, jsonMessage);
        } else if (JS_METHOD_WEBVIEW_NATIVE.equalsIgnoreCase(methodName)) {
            // 将JS消息转发给游戏
            EmbedWebViewManager.getInstance().sendJsToGame(jsonMessage);
        } else if (JS_METHOD_WEBVIEW_GOBACK.equalsIgnoreCase(methodName)) {
            mToolBarWebView.goBack();
        } else if (JS_METHOD_WEBVIEW_GOFORWARD.equalsIgnoreCase(methodName)) {
            mToolBarWebView.goForward();
        } else if (JS_METHOD_WEBVIEW_GETNETWORKTYPE.equalsIgnoreCase(methodName)) {
            GetNetworkType(paramkey, callback);
        } else {
            MSDKLog.e("can not find cmd");
        }
        return true;
    }

    /**
     * 使用默认函数名 msdkCall 发送消息给 JS .
     * 
     * @param msg 消 息 参 数，JSON 格式字符串
     */
    public void sendToJs(String msg) {
        // Example: sendToJs("{}") loads javascript:msdkCall("{}"), so the page receives the JSON
        // as a string to parse.
        sendToJs(JS_FUNCNAME, msg);
    }

    /**
     * 发 送 消 息 给 JS 指定函数名称 .
     * 
     * @param msg 消 息 参 数，JSON 格式字符串
     */
    public void sendToJs(String funcName, String msg) {
        if (mToolBarWebView == null) {
            return;
        }
        // An empty callback name is common, because closeWebview and GetNetworkType pass whatever
        // Callback the page sent. In that case nothing is sent.
        if (TextUtils.isEmpty(funcName)) {
            MSDKLog.d("sendToJs funcName is empty");
            return;
        }
        if (!isJsFunctionName(funcName)) {
            MSDKLog.e("sendToJs funcName is invalid");
            return;
        }
        // The name goes straight into a javascript: URL, which is why it must pass
        // isJsFunctionName first. The message goes as a quoted JS string, with '%' escaped
        // for the URL.
        String toJS = String.format("javascript:%s(%s)", funcName, JSONObject.quote(msg).replace("%", "%25"));
        MSDKLog.d(toJS);
        mToolBarWebView.loadUrl(toJS);
    }

    // 函数名只能由 JS 标识符（可用 . 连接）组成
    private static boolean isJsFunctionName(String name) {
        // The -1 limit keeps trailing empty parts, so "a.", ".a" and "a..b" are all rejected.
        // "window.cb1" passes, while "1cb" and "cb()" fail. Digits are allowed only after the
        // first char of each part, and Character.isLetter also accepts non-ASCII letters.
        for (String part : name.split("\\.", -1)) {
            if (part.isEmpty()) {
                return false;
            }
            for (int i = 0; i < part.length(); i++) {
                char c = part.charAt(i);
                boolean valid = Character.isLetter(c) || c == '_' || c == '$'
                        || (i > 0 && Character.isDigit(c));
                if (!valid) {
                    return false;
                }
            }
        }
        return true;
    }

    // 处理JS发起的分享/发送请求，转换为好友请求参数后回调给插件
    private void processWebViewShare(int type, String jsonParam) {
        MSDKLog.d("processWebViewShare jsonParam:" + jsonParam);
        // The channel name picks the plugin class. For example, "X" resolves
        // com.tencent.gcloud.msdk.friend.XFriend, and a missing channel yields "nullFriend", which
        // fails the lookup.
        String channel = IT.getJsonString(jsonParam, "channel");
        boolean isShowToast = IT.getJsonBoolean(jsonParam, "isToastShow");
        IT.getJsonInt(jsonParam, "from_key");

        String packageName = String.format("com.tencent.gcloud.msdk.friend.%sFriend", channel);
        MSDKLog.d("packageName:" + packageName);
        IFriend friend = (IFriend) MSDKModules.getInstance().getChannelInstance(IFriend.class,
                packageName, "", false);
        // No plugin for the channel ends the request with ret code 15, reported as a toast or a
        // callback depending on isToastShow.
        if (friend == null) {
            MSDKLog.e("no plugin (" + packageName + ") include!");
            onJniNotify(isShowToast, new MSDKWebViewRet(15));
            return;
        }

        try {
            // 将图片数据写入本地文件，并以imagePath替换imgData
            String imgDatas = IT.getJsonString(jsonParam, "imgData");
            // Returns "" when there is no imgData or the write fails. In that case the message
            // goes on unchanged, imgData included.
            String imgLocalStr = getJsImgDataPath(imgDatas);
            MSDKLog.d("processWebViewShare imgLocalPath:" + imgLocalStr);
            if (!TextUtils.isEmpty(imgLocalStr)) {
                JSONObject jsonObject2 = new JSONObject(jsonParam);
                jsonObject2.remove("imgData");
                MSDKLog.d("processWebViewShare remove imgdata:" + jsonObject2);
                String tempParam = jsonObject2.toString();
                StringBuilder str = new StringBuilder();
                str.append(tempParam);
                // The re-serialised object ends in '}'. That brace is dropped so "imagePath" can
                // be appended as one more member before the object is closed again.
                str.deleteCharAt(str.length() - 1);
                str.append(",");
                str.append("\"imagePath\":");
                str.append("\"" + imgLocalStr + "\"");
                str.append("}");

                jsonParam = str.toString();
            }
        } catch (JSONException e1) {
            // Malformed JSON while swapping the image is reported with ret code 11, the same code
            // used when the later request build fails.
            MSDKLog.e("parse MSDKFriendReqInfo with json(" + jsonParam + ") error!");
            onJniNotify(isShowToast, new MSDKWebViewRet(11));
            return;
        }

        try {
            MSDKLog.d("processWebViewShare json:" + jsonParam);
            // The message is parsed into MSDKFriendReqInfo and serialised back. Channel and
            // shareType are added afterwards, since the native side needs them to route the
            // request.
            MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo(jsonParam);
            String reqJson = reqInfo.toJSONString();

            JSONObject jsonObject = new JSONObject(reqJson);
            jsonObject.put("channel", channel);
            jsonObject.put("fromType", 1); // 设为1，为嵌入页面类型
            jsonObject.put("shareType", type);
            MSDKWebViewRet webViewRet = new MSDKWebViewRet();
            webViewRet.extraJson = jsonObject.toString();
            webViewRet.methodNameID = 414;

            // On success the result reaches the plugin only through this callback, and the method
            // returns before the error notification below.
            IT.onPluginRetCallback(404, webViewRet, "");
            return;
        } catch (JSONException e) {
            MSDKLog.e("parse MSDKFriendReqInfo with json(" + jsonParam + ") error!");
        }
        onJniNotify(isShowToast, new MSDKWebViewRet(11));
    }

    private void onJniNotify(boolean isShowToast, final MSDKWebViewRet webViewRet) {
        // The two outcomes are exclusive: with isToastShow set, only a toast is shown and no
        // plugin callback fires. Toasts are posted to the UI thread because Android views must be
        // touched there.
        if (isShowToast) {
            final Activity activity = MSDKPlatform.getActivity();
            if (activity != null) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ShareManager.showToast(activity.getApplicationContext(), webViewRet.retCode);
                    }
                });
            } else {
                MSDKLog.e("MSDKPlatform.getActivity() return null");
            }
        } else {
            MSDKLog.d("WebViewIPCActivity onJniResult:" + webViewRet.toString());
            webViewRet.methodNameID = 414;

            IT.onPluginRetCallback(401, webViewRet, "");
        }
    }

    public void onResume() {
        // Example: this loads javascript:OnEnterForeground(""), so the page only sees the event if
        // it defines a global function with that name.
        sendToJs("OnEnterForeground", "");
    }

    public void onStop() {
        sendToJs("OnEnterBackground", "");
    }

    private void closeWebview(String paramkey, String callback) {
        MSDKLog.d("Close embed WebView from js");
        // The page's callback is invoked with an empty string before the manager closes the view,
        // so the script URL is loaded while the view still exists.
        this.sendToJs(callback, "");
        EmbedWebViewManager.getInstance().close();
        
    }

    private void GetNetworkType(String paramkey, String callback) {
        // The int is sent as text, so the callback receives it as a JS string, for example "1",
        // not a number.
        int netType = EmbedWebViewNetwork.getNetworkType(MSDKPlatform.getActivity());
        this.sendToJs(callback, netType + "");
    }

    // 处理Js传回来的数据，并写文件，返回路径
    private String getJsImgDataPath(String imgdata) {
        if (TextUtils.isEmpty(imgdata)) {
            MSDKLog.e("data is empty");
            return "";
        }
        MSDKLog.d("imgData length is " + imgdata.length());
        String filename = "";
        FileUtils fileUtil = new FileUtils();
        File file = new File(fileUtil.filePathForMSDK(false), "msdk_webview");
        MSDKLog.e("file:" + file.getAbsolutePath());
        // The whole msdk_webview folder is wiped on every call, so only the newest image file
        // stays on disk. If the wipe fails, "" is returned and no file is written.
        if (file.exists() && file.isDirectory()) {
            if (!fileUtil.deleteDir(file)) {
                MSDKLog.e("create sdcard file error");
                return "";
            }
        }
        file.mkdirs();

        // Only a "image/png" marker gives a .png name; JPEG and unknown data both get .jpg. The
        // current-millis suffix keeps names distinct between calls.
        if (imgdata.indexOf("image/png") != -1) {
            filename = new StringBuilder().append("thumb").append(System.currentTimeMillis())
                    .append(".png").toString();
        } else if (imgdata.indexOf("image/jpeg") != -1) {
            filename = new StringBuilder().append("thumb").append(System.currentTimeMillis())
                    .append(".jpg").toString();
        } else {
            filename = new StringBuilder().append("thumb").append(System.currentTimeMillis())
                    .append(".jpg").toString();
        }
        file = new File(file, filename);
        MSDKLog.d("file name:" + file.getAbsolutePath());
        if (file.exists()) {
            file.delete();
        }
        FileOutputStream fop = null;
        String imgfilepath = "";
        try {
            file.createNewFile();
            fop = new FileOutputStream(file);
            // For a data URL such as "data:image/png;base64,AAAA", decoding starts just after the
            // 7-char "base64," marker. Text without the marker is decoded whole.
            int m = imgdata.indexOf("base64,");
            if (m != -1) {
                String data = imgdata.substring(m + 7);
                fop.write(Base64.decode(data, Base64.DEFAULT));
            } else {
                fop.write(Base64.decode(imgdata, Base64.DEFAULT));
            }

            imgfilepath = file.getAbsolutePath();
        } catch (Exception e) {
            MSDKLog.e(e.getMessage());
        } finally {
            try {
                if (fop != null) {
                    fop.close();
                }
            } catch (Exception e) {
                MSDKLog.e(e.getMessage());
            }
        }
        return imgfilepath;
    }
}
