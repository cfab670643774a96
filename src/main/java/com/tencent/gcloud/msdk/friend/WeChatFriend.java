/*
 * Adapts the SDK's friend interface to the WeChat open SDK for sending and sharing. share and
 * sendMessage first reject some types, then go through processFriendRequest. That method checks
 * the WeChat API handle and whether WeChat is installed, registers a one-shot response handler,
 * and loads the request's image and thumbnail bitmaps asynchronously. It then passes them on the
 * UI thread to handleWXMessage, which builds the media object for the type and sends it, mostly
 * through makeWXRequest. Results reach the caller through IT.onPluginRetCallback, either at once
 * on a rejection or later when the registered handler gets WeChat's response. The static
 * shareDataToDelete map links makeWXRequest, which records saved network images by transaction, to
 * that handler, which deletes them once WeChat answers.
 */
package com.tencent.gcloud.msdk.friend;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.text.TextUtils;
import android.util.Patterns;

import com.tencent.gcloud.msdk.WeChatAgentActivity;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.api.webview.MSDKWebView;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.FileUtils;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelbiz.WXOpenBusinessView;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXAppExtendObject;
import com.tencent.mm.opensdk.modelmsg.WXGameVideoFileObject;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMiniProgramObject;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds one WeChat API handle per instance; all per-request state travels through method
 * parameters and the captured handler, except the static shareDataToDelete map.
 */
public class WeChatFriend implements IFriend
{
    /**
     * Byte budget passed to IT.imageCompress when building the thumbnail in handleWXMessage.
     */
    private final int MSDK_WECHAT_THUMB_MAX_SIZE = 64000; //64k
    private final int MSDK_WECHAT_IMG_MAX_SIZE = 30000000; // 30M
    /**
     * Minimum getWXAppSupportAPI() value for type 10009; below it the request fails with code 16
     * and nothing is sent.
     */
    private final int MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION = 620954112;
    /**
     * Threshold on getWXAppSupportAPI() for sending a FileProvider content URI instead of a plain
     * path: getFileUri accepts values equal to it, the video branch needs strictly more.
     */
    private final int MSDK_WECHAT_FILE_PROVIDER_SUPPORT_VERSION = 654314752;//getWXAppSupportAPI()
    /**
     * Suffix appended to the package name to form the FileProvider authority; it has to match a
     * provider the app declares for getUriForFile to succeed.
     */
    private final static String MSDK_WECHAT_FILE_PROVIDER = ".wechat.fileprovider";
    /**
     * Required key in extraJson for type 10009; the next two keys are optional and copied into the
     * same request.
     */
    private final String MSDK_WECHAT_BUSINESS_TYPE = "business_type";
    private final String MSDK_WECHAT_QUERY = "query";
    private final String MSDK_WECHAT_EXTINFO = "ext_info";
    /**
     * File name inside the FileUtils data folder where type 10010 writes its image; each such
     * share overwrites the same file.
     */
    private final String MSDK_WX_GAMELINE_PIC = "wxgameline.jpg";
    /**
     * Base page opened in the web view for type 10010; appid and gameextra query parameters are
     * appended to it there.
     */
    private final String MSDK_WX_GAMELINE_URL = "https://game.weixin.qq.com/cgi-bin/h5/static/circle/share_img.html";
    /**
     * Package that receives read permission on every FileProvider URI created here.
     */
    private final String WECHAT_PACKAGE_NAME = "com.tencent.mm";

    //分享后，用于删除分享数据
    private static Map<String, String> shareDataToDelete = new HashMap<String, String>();
    /**
     * Folder passed to IT.saveBitmapToLocal when a network image of type 10002 is saved before
     * sharing.
     */
    private final String MSDK_FILE_PROVIDER_FOLDER_NAME = "wxShareData";
    /**
     * Copied from WeChatAgentActivity.mWXApi in the constructor; processFriendRequest checks it
     * for null before any WeChat call.
     */
    private IWXAPI mIWXApi = null; //微信API

    /**
     * The field is still null when the constructor runs, so every new instance calls initialWXEnv
     * with the platform activity and then takes the shared handle.
     */
    public WeChatFriend(String seqID)
    {
        if(mIWXApi == null)
        {
            MSDKLog.d("[ " + seqID + " ] WeChat Friend initialize start ");
            WeChatAgentActivity.initialWXEnv( MSDKPlatform.getActivity() );
            // If initialWXEnv leaves mWXApi null, this field stays null and every later request is
            // answered with code 17 by processFriendRequest.
            mIWXApi = WeChatAgentActivity.mWXApi;
        }
    }

    /**
     * Returns false for every method and type, so the caller never routes this channel to a
     * backend.
     */
    @Override
    public boolean isBackendSupported(int methodID, int type,String seqID)
    {
        MSDKLog.d("[ " + seqID + " ] methodID : " + methodID + ", type : " + type + ", isBackendSupport : false");
        return false;
    }

    //检测是否需要用户的openid转uid
    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo,String seqID)
    {
        // Conversion is asked for only on method 212 (sendMessage) with a named user and a type
        // below 10007; extraJson then decides. For example, {"isFriendInGame":false} gives false,
        // while "{}" or text that fails to parse gives true.
        MSDKLog.d("[ " + seqID + " ] methodID : " + methodID + ", user : " + reqInfo.user + ", type : " + reqInfo.type);
        boolean isFriendInGame;
        if ( methodID == 212 && !TextUtils.isEmpty(reqInfo.user) && reqInfo.type < 10007) {
            String extra = reqInfo.extraJson;
            isFriendInGame = false;
            // A plain substring test decides whether to parse at all; if the text mentions the key
            // but the JSON or its boolean value is invalid, the catch falls back to true.
            if(extra.contains("isFriendInGame"))
            {
                try
                {
                    JSONObject extraObj = new JSONObject(extra);
                    isFriendInGame = extraObj.getBoolean("isFriendInGame");
                }
                catch (JSONException e)
                {
                    e.printStackTrace();
                    isFriendInGame = true;
                }
            }
            else
            {
                isFriendInGame = true;
            }

            MSDKLog.d("needOpenid2Uid isFriendInGame = " + isFriendInGame);
            return isFriendInGame;
        }
        // Other method IDs, an empty user, or types 10007 and above never need the conversion.
        return false;
    }

    //分享
    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID)
    {
        // share reports code 7 under method 211 for types 10003, 10006, 10007, 10009 and 20000 to
        // 20006; every other type is sent with scene 1.
        MSDKLog.d(" [ " + seqID + " ] share start");
        if ((reqInfo.type == 10006) || (reqInfo.type == 10003) || (reqInfo.type == 10007) || (reqInfo.type == 10009)
                || (reqInfo.type >= 20000) && (reqInfo.type <= 20006))
        {
            MSDKRet msdkRet = new MSDKRet(211, 7);
            IT.onPluginRetCallback(observerID, msdkRet, seqID);
        } else {
            // Method 211 matters later: handleWXMessage requires a thumbnail for music and allows
            // type 10010 only when the method is 211.
            processFriendRequest(observerID, 1, reqInfo, seqID, 211);
        }
    }

    //发送到微信好友
    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID)
    {
        MSDKLog.d("sendMessage start");
        // sendMessage rejects only 20000 to 20006, so types that share refuses, such as 10003,
        // 10006, 10007 and 10009, go through here with scene 0, which handleWXMessage changes to 3
        // when info.user is set.
        if (!((reqInfo.type >= 20000) && (reqInfo.type <= 20006)))
            processFriendRequest(observerID, 0, reqInfo, seqID, 212);
        else {
            MSDKRet msdkRet = new MSDKRet(212, 7);
            IT.onPluginRetCallback(observerID, msdkRet, seqID);
        }
    }

    //添加好友，微信不支持
    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, String seqID, int observerID)
    {
        // addFriend only logs and answers with code 7 under method 214; nothing is sent to WeChat.
        MSDKLog.d("[ " + seqID + " ] with args reqInfo = " + reqInfo.toString());
        MSDKRet msdkRet = new MSDKRet(214, 7);
        IT.onPluginRetCallback(observerID, msdkRet, seqID);
    }

    //调用后台接口queryFriends的接口
    @Override
    public void queryFriends(String subChannel, int page, int count, boolean isInGame, String seqID, String extra)
    {
        // The signature carries no observer ID, so the reply goes to observer 202 as an
        // MSDKFriendRet with code 7, its message from IT.getRetMsg and method 213.
        MSDKLog.d("[ " + seqID + " ] queryFriends is backend interface, it should not execute here");
        MSDKFriendRet friendRet = null;
        try {
            friendRet = new MSDKFriendRet(new JSONObject());
            friendRet.retCode = 7;
            friendRet.retMsg = IT.getRetMsg(friendRet.retCode);
            friendRet.methodNameID = 213;
        } catch (JSONException e) {
            // If the MSDKFriendRet constructor throws, friendRet stays null and that null is what
            // the callback receives.
            e.printStackTrace();
        }
        IT.onPluginRetCallback(202, friendRet, seqID);
    }

    //发送到游戏页面，微信不支持
    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID)
    {
        // Same immediate code 7 reply as addFriend, under method 215.
        MSDKLog.d("[ " + seqID + " ] with args reqInfo = " + reqInfo.toString());
        MSDKRet msdkRet = new MSDKRet(215, 7);
        IT.onPluginRetCallback(observerID, msdkRet, seqID);
    }

    //设置微信的分享回调接口
    private static void setWeChatCallback(final int observerID, final String seqID, final int methodID) {
        // Registers the handler under key 2 of WeChatAgentActivity.mWeChatMessagesQueue, and
        // processFriendRequest does this before any request is sent. A later request puts its own
        // handler under the same key, so the next response reaches whichever observer, seqID and
        // methodID were registered last.
        MSDKLog.d(" [ " + seqID + " ] setWeChatCallback, observerID = " + observerID + " methodID = " + methodID);

        WeChatAgentActivity.mWeChatMessagesQueue.put(2, new IWXAPIEventHandler() {
            // An incoming request from WeChat only unregisters the handler and reports nothing to
            // the observer.
            @Override
            public void onReq(BaseReq baseReq) {
                //移除已注册的回调
                WeChatAgentActivity.mWeChatMessagesQueue.delete(2);
            }

            @Override
            public void onResp(BaseResp baseResp) {

                // Responses of type 19 return at once, leaving the handler registered and the map
                // untouched, so the next response is still handled.
                if (baseResp.getType() == 19)
                {
                    return;
                }
                // Unregistering before reporting means each registration produces at most one
                // result callback.
                WeChatAgentActivity.mWeChatMessagesQueue.delete(2);
                MSDKLog.d("[ " + seqID + " ] onResp errCode : " + baseResp.errCode );
                MSDKRet msdkRet = null;

                //发送完后的删除逻辑
                if(shareDataToDelete.size() != 0 && shareDataToDelete.containsKey(baseResp.transaction))
                {
                    String cache = shareDataToDelete.get(baseResp.transaction);
                    if(IT.isNonEmpty(cache) && cache.indexOf("content://") == 0)
                    {
                        MSDKLog.d("[ " + seqID + " ] cache path exist and match content uri format, delete data");
                        MSDKPlatform.getActivity().getContentResolver().delete(Uri.parse(cache),null,null);
                    }
                    // Removed whether or not anything was deleted, so a matched transaction never
                    // stays in the map.
                    shareDataToDelete.remove(baseResp.transaction);
                }

                // ERR_OK maps to 0, ERR_USER_CANCEL to 2 and any other errCode to 9999, and
                // WeChat's own errCode and errStr are passed along in each case.
                switch (baseResp.errCode) {
                    case BaseResp.ErrCode.ERR_OK:
                        msdkRet = new MSDKRet(methodID, 0, baseResp.errCode, baseResp.errStr);
                        break;
                    case BaseResp.ErrCode.ERR_USER_CANCEL:
                        msdkRet = new MSDKRet(methodID, 2, baseResp.errCode, baseResp.errStr);
                        break;
                    default:
                        msdkRet = new MSDKRet(methodID, 9999, baseResp.errCode, baseResp.errStr);
                        break;
                }
                IT.onPluginRetCallback(observerID, msdkRet, seqID);
            }
        });
    }

    /**
     * Wraps an already-built WXMediaMessage in a SendMessageToWX.Req and sends it. title serves as
     * the transaction prefix and marks network images for cleanup. A checkArgs failure reports
     * code 11 without sending. A successful send reports nothing here, because the result comes
     * later through the handler from setWeChatCallback.
     */
    private void makeWXRequest(int observerID, int wxScene, String title, WXMediaMessage msg, String seqID, int methodID, String userOpenId) {
        MSDKLog.d(" [ " + seqID + " ] makeWXRequest start");
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The caller must set msg.mediaObject first; checkArgs is the open SDK's own check of that
        // object.
        if (!msg.mediaObject.checkArgs()) {
            MSDKLog.e("[ " + seqID + " ] mediaObject checkArgs fail");
            MSDKRet msdkRet = new MSDKRet(methodID, 11, "mediaObject checkArgs fail");
            IT.onPluginRetCallback(observerID, msdkRet, seqID);
        } else {
            long curTime = System.currentTimeMillis();
            MSDKLog.d("[ " + seqID + " ] curTimeMills : " + curTime + " ,transaction : " + title);
            req.message = msg;
            req.scene = wxScene;

            // For observer 201 the transaction is title plus the current millis, for example
            // "text" at 12345 gives "text12345", or just "12345" with an empty title. Other
            // observers get "webview12345".
            if (observerID == 201) {
                req.transaction = (IT.isNonEmpty(title) ? title + curTime : String.valueOf(curTime));
            } else {
                req.transaction = "webview" + curTime;
            }

            // Only the network-image branch passes "netImg"; its saved image's URI or path is
            // recorded under this transaction so the response handler can remove it.
            if (title.equals("netImg")) {
                WXImageObject imageObj = (WXImageObject) msg.mediaObject;
                if (IT.isNonEmpty(imageObj.imagePath))
                    shareDataToDelete.put(req.transaction, imageObj.imagePath);
            }

            // Scene 3 is set by handleWXMessage only when a user is named with scene 0, and only
            // then is the target openid attached.
            if (wxScene == 3)
                req.userOpenId = userOpenId;

            // When the WeChat login channel has an openid, it is put on the request; otherwise
            // req.openId stays unset.
            String channelOpenID = MSDKTools.getLoginChannelOpenID("WeChat");
            if (IT.isNonEmpty(channelOpenID)) {
                req.openId = channelOpenID;
                MSDKLog.d("[ " + seqID + " ] WeChatFriend, set WeChat req.openId : " + channelOpenID);
            }

            // true only means WeChat accepted the hand-off. On false, 9999 with -1 is reported at
            // once, and the handler under key 2 is left registered.
            if (mIWXApi.sendReq(req)) {
                MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
            } else {
                MSDKRet msdkRet = new MSDKRet(methodID, 9999, -1, "please check signature and the package name");
                IT.onPluginRetCallback(observerID, msdkRet, seqID);
                MSDKLog.e("[ " + seqID + " ] something wrong with wechat sendReq");
            }

            //上报调用日志
            JSONObject jsonObject = new JSONObject();
            // The usage report is sent after both outcomes of sendReq but not after a checkArgs
            // failure; repExtra stays null if building the JSON throws.
            String repExtra = null;
            try {
                jsonObject.put("method", "sendReq");
                jsonObject.put("methodID", methodID);
                repExtra = jsonObject.toString();
            } catch (JSONException e) {
                MSDKLog.e("json parse error, message : " + e.getMessage());
            }
            IT.reportLog("WeChatFriend", seqID, repExtra);
        }
    }

    /**
     * Common path for share and sendMessage, checked in this order: a null API gives 17 with 13
     * and returns, a missing WeChat app gives 15, and otherwise the handler is registered before
     * the message is built, so a response cannot arrive unhandled. title and desc are copied
     * before the bitmaps are queried.
     */
    private void processFriendRequest(final int observerID, final int wxScene, final MSDKFriendReqInfo info, final String seqID, final int methodID) {
        MSDKLog.d("[ " + seqID + " ] processFriendRequest with args reqInfo = " + info.toString());

        if (mIWXApi == null) {
            MSDKLog.e("make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'");
            MSDKRet msdkRet = new MSDKRet(methodID, 17, 13,
                    "make sure WECHAT_APP_ID have included in 'assets/MSDKConfig.ini'");
            IT.onPluginRetCallback(observerID, msdkRet, seqID);
            return;
        } else if (!mIWXApi.isWXAppInstalled()) {
            MSDKLog.e("[ " + seqID + " ] need to install wechat app");
            MSDKRet msdkRet = new MSDKRet(methodID, 15);
            IT.onPluginRetCallback(observerID, msdkRet, seqID);
        } else {
            try {
                setWeChatCallback(observerID, seqID, methodID);

                final WXMediaMessage msg = new WXMediaMessage();
                msg.title = info.title;
                msg.description = info.desc;

                // IT.queryBitmap loads imagePath and thumbPath and either delivers a map keyed by
                // those paths to onNotify or a failure to onResult. On failure only the method ID
                // is stamped before reporting, and the registered handler stays in place.
                IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>(seqID) {
                    @Override
                    public void onNotify(final HashMap<String, Bitmap> result) {
                        // handleWXMessage runs on the UI thread of getActivityCur(), after the
                        // query callback has returned.
                        MSDKPlatform.getActivityCur().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                WeChatFriend.this.handleWXMessage(observerID, wxScene, info, msg, result, seqID, methodID);
                            }
                        });
                    }

                    @Override
                    public void onResult(MSDKRet result) {
                        result.methodNameID = methodID;
                        IT.onPluginRetCallback(observerID, result, seqID);
                    }
                }, info.imagePath, info.thumbPath);
            } catch (Exception ex) {
                // Only exceptions thrown while registering or starting the query land here,
                // reported as -1 with -1; exceptions inside the UI-thread runnable are not caught
                // by this block.
                MSDKLog.d("[ " + seqID + " ] unknown exception : " + ex.getMessage());
                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, -1, -1, ex.getMessage()),
                        seqID);
            }

        }
    }

    /**
     * Runs on the UI thread with the loaded bitmaps. It first copies optional extraJson fields
     * into msg and userName, then picks and compresses a thumbnail, then switches on type. Each
     * branch calls makeWXRequest, sends its own request (10007, 10009), opens a web page (10010)
     * or reports an error. The thumbnail is recycled at the end.
     */
    private void handleWXMessage(int observerID, int wxScene, final MSDKFriendReqInfo info, WXMediaMessage msg, HashMap<String, Bitmap> result, String seqID, int methodID) {
        MSDKLog.d(" [ " + seqID + " ] handleWXMessage start");

        String userName = "";
        // All keys are optional. A parse error keeps whatever fields were already copied, and
        // userName stays empty unless weapp_id was read first.
        if (IT.isNonEmpty(info.extraJson)) {
            try {
                JSONObject extraJson = new JSONObject(info.extraJson);
                if (extraJson.has("media_tag_name")) {
                    msg.mediaTagName = extraJson.getString("media_tag_name");
                }

                if (extraJson.has("message_action")) {
                    msg.messageAction = extraJson.getString("message_action");
                }

                if (extraJson.has("weapp_id")) {
                    userName = extraJson.getString("weapp_id");
                }

                msg.messageExt = IT.getJsonString(info.extraJson, "game_data");
            } catch (JSONException e) {
                MSDKLog.e("json parse error, message : " + e.getMessage());
            }
        }

        // The thumbnail comes from thumbPath if that bitmap loaded, else from imagePath, and is
        // compressed to the 64000 budget. It is kept in bitmap for the music check and the final
        // recycle.
        Bitmap bitmap = null;
        if ((result.containsKey(info.thumbPath)) && (result.get(info.thumbPath) != null)) {
            bitmap = IT.imageCompress(result.get(info.thumbPath), MSDK_WECHAT_THUMB_MAX_SIZE);
            msg.setThumbImage(bitmap);
        } else if ((result.containsKey(info.imagePath)) && (result.get(info.imagePath) != null)) {
            bitmap = IT.imageCompress(result.get(info.imagePath), MSDK_WECHAT_THUMB_MAX_SIZE);
            msg.setThumbImage(bitmap);
        } else {
            MSDKLog.d("WeChat 发送或者分享没有缩略图");
        }

        // A non-empty result means some bitmap loaded, not necessarily the thumbnail.
        MSDKLog.d("[ " + seqID + " ] " + " wxScene : " + wxScene + (result.size() > 0 ? " , image found" : " , image not found"));
        // 指定了好友且为会话场景时，改为定向发送
        if ((IT.isNonEmpty(info.user)) && (wxScene == 0)) {
            // With scene 3, makeWXRequest attaches info.user as userOpenId.
            wxScene = 3;
        }
        // Each type builds a different open SDK object; any type without a case is answered with
        // code 7.
        switch (info.type) {
            case 10001:
                // The link is required; without it the reply is 11 with 1 and nothing is sent.
                if (IT.isNonEmpty(info.link)) {
                    WXWebpageObject webpageObj = new WXWebpageObject();
                    webpageObj.webpageUrl = info.link;
                    msg.mediaObject = webpageObj;
                    makeWXRequest(observerID, wxScene, "webPage", msg, seqID, methodID, info.user);
                } else {
                    MSDKLog.d("[ " + seqID + " ] not found link");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 11, 1, "info.link must not be empty"), seqID);
                }
                break;
            case 10000:
                // Text messages take their body from desc, not title; an empty desc gives 11 with
                // 1.
                WXTextObject textObj = new WXTextObject();
                if (IT.isNonEmpty(info.desc)) {
                    textObj.text = info.desc;
                    msg.mediaObject = textObj;
                    makeWXRequest(observerID, wxScene, "text", msg, seqID, methodID, info.user);
                } else {
                    MSDKLog.e("[ " + seqID + " ] info.desc must not empty");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 11, 1, "info.desc must not empty"), seqID);
                }
                break;
            case 10002:
                WXImageObject imgObj = new WXImageObject();
                // Patterns.WEB_URL decides between network and local images. For a network image,
                // the loaded bitmap is saved at quality 100 into wxShareData, and the file is
                // turned into a URI or path by getFileUri.
                if (Patterns.WEB_URL.matcher(info.imagePath).matches()) {
                    MSDKLog.d("[ " + seqID + " ] network img, save its bitmap to local");
                    if ((result.containsKey(info.imagePath)) && (result.get(info.imagePath) != null)) {
                        File imageFile = IT.saveBitmapToLocal(MSDKPlatform.getActivity(), result.get(info.imagePath),
                                MSDK_FILE_PROVIDER_FOLDER_NAME, "wxshare", 100);
                        String shareImageUri = getFileUri(imageFile, seqID);

                        imgObj.setImagePath(shareImageUri);
                        // The source bitmap is recycled and removed from the map so nothing later
                        // in this method reads it.
                        result.get(info.imagePath).recycle();
                        result.remove(info.imagePath);
                        msg.mediaObject = imgObj;
                        // The "netImg" title makes makeWXRequest record the saved image for
                        // deletion once WeChat responds.
                        makeWXRequest(observerID, wxScene, "netImg", msg, seqID, methodID, info.user);
                    } else {
                        MSDKLog.d("[ " + seqID + " ] could not download the network image");
                        IT.onPluginRetCallback(observerID,
                                new MSDKRet(methodID, 11, "could not download the network image"), seqID);
                    }
                } else if (IT.isNonEmpty(info.imagePath)) {
                    MSDKLog.d("[ " + seqID + " ] local image, use its path directly");
                    // WeChat receives a local image by path, so a bitmap loaded for it is not
                    // needed and is recycled. The file must exist, or the reply is 11 "invalid
                    // imagePath".
                    if ((result.containsKey(info.imagePath)) && (result.get(info.imagePath) != null)) {
                        result.get(info.imagePath).recycle();
                        result.remove(info.imagePath);
                    }
                    File imageFile = new File(info.imagePath);
                    if (imageFile.exists()) {
                        String shareImageUri = getFileUri(imageFile, seqID);

                        imgObj.setImagePath(shareImageUri);
                        msg.mediaObject = imgObj;
                        makeWXRequest(observerID, wxScene, "img", msg, seqID, methodID, info.user);
                    } else {
                        MSDKLog.d("[ " + seqID + " ] invalid imagePath");
                        IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11, "invalid imagePath"), seqID);
                    }
                } else {
                    MSDKLog.d("[ " + seqID + " ] not found image from empty imagePath");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 11, "not found image from empty imagePath"), seqID);
                }
                break;
            case 10004:
                // With share (211), music needs a thumbnail; sendMessage sends it without one.
                // musicUrl takes link and musicDataUrl takes mediaPath.
                if ((methodID != 211) || (bitmap != null)) {
                    WXMusicObject musicObj = new WXMusicObject();
                    musicObj.musicUrl = info.link;
                    musicObj.musicDataUrl = info.mediaPath;
                    msg.mediaObject = musicObj;
                    makeWXRequest(observerID, wxScene, "music", msg, seqID, methodID, info.user);
                } else {
                    MSDKLog.e("[ " + seqID + " ] make sure imagePath is not null while share");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 11, -1, "make sure imagePath is not null while share"), seqID);
                }
                break;
            case 10005:
                WXGameVideoFileObject videoObj = new WXGameVideoFileObject();
                File file = new File(info.mediaPath);
                // A FileProvider URI is used only when the WeChat support level is strictly above
                // the constant, Android is 7.0 (API 24) or newer, and the file exists. Otherwise
                // the raw media path is sent.
                if ((WeChatAgentActivity.mWXApi.getWXAppSupportAPI() > MSDK_WECHAT_FILE_PROVIDER_SUPPORT_VERSION) && (Build.VERSION.SDK_INT >= 24) &&
                        (file.exists())) {
                    // The authority here is built from the application's package name, while
                    // getFileUri builds it from the activity's.
                    String providerAuth = MSDKPlatform.getActivity().getApplication().getPackageName() + MSDK_WECHAT_FILE_PROVIDER;
                    MSDKLog.d("[ " + seqID + " ] providerAuth path : " + providerAuth);

                    Uri shareImageUri = FileProvider.getUriForFile(MSDKPlatform.getActivity(), providerAuth, file);
                    // Without this grant WeChat could not read the content URI.
                    MSDKPlatform.getActivity().grantUriPermission(WECHAT_PACKAGE_NAME, shareImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    videoObj.videoUrl = info.link;
                    videoObj.filePath = shareImageUri.toString();
                } else {
                    videoObj.videoUrl = info.link;
                    videoObj.filePath = info.mediaPath;
                }
                msg.mediaObject = videoObj;
                makeWXRequest(observerID, wxScene, "video", msg, seqID, methodID, info.user);
                break;
            case 10003:
                // extInfo reuses messageExt, which was filled from game_data above; only
                // sendMessage reaches this, because share rejects 10003.
                WXAppExtendObject appObj = new WXAppExtendObject();
                appObj.extInfo = msg.messageExt;
                msg.mediaObject = appObj;
                makeWXRequest(observerID, wxScene, "appExt", msg, seqID, methodID, info.user);
                break;

            case 10009:
                // The business view request is sent directly, bypassing makeWXRequest: it gets no
                // transaction, scene, checkArgs or usage report, and openId comes straight from
                // the login channel. A parse error leaves businessType empty, which then gives 11
                // with 11.
                if (mIWXApi.getWXAppSupportAPI() >= MSDK_WECHAT_OPEN_BUSINESS_VIEW_SDK_VERSION) {
                    WXOpenBusinessView.Req req = new WXOpenBusinessView.Req();
                    req.openId = MSDKTools.getLoginChannelOpenID("WeChat");
                    try {
                        JSONObject extraJson = new JSONObject(info.extraJson);
                        if (extraJson.has(MSDK_WECHAT_BUSINESS_TYPE)) {
                            req.businessType = extraJson.getString(MSDK_WECHAT_BUSINESS_TYPE);
                        }
                        if (extraJson.has(MSDK_WECHAT_QUERY)) {
                            req.query = extraJson.getString(MSDK_WECHAT_QUERY);
                        }
                        if (extraJson.has(MSDK_WECHAT_EXTINFO)) {
                            req.extInfo = extraJson.getString(MSDK_WECHAT_EXTINFO);
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("[ " + seqID + " ] json parse error, message : " + e.getMessage());
                    }
                    MSDKLog.d("[ " + seqID + " ] WXOpenBusinessView.Req businessType : " + req.businessType + ", query : " + req.query + ", extInfo : " + req.extInfo);
                    if (IT.isEmpty(req.businessType)) {
                        MSDKLog.e("[ " + seqID + " ] business_type in extraJson must not empty");
                        IT.onPluginRetCallback(observerID,
                                new MSDKRet(methodID, 11, 11, "business_type in extraJson must not empty"), seqID);
                    } else {
                        if (mIWXApi.sendReq(req)) {
                            MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                            MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
                        } else {
                            IT.onPluginRetCallback(observerID,
                                    new MSDKRet(methodID, 9999, -1, "please check signature and the package name"), seqID);
                            MSDKLog.d("[ " + seqID + " ] something wrong with wechat sendReq");
                        }
                    }
                } else {
                    MSDKLog.e("[ " + seqID + " ] current wechat app version is not support open business view");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 16, 16, "current wechat app version is not support open business view"), seqID);
                }
                break;
            case 10006:
                // userName comes from weapp_id read above, webpageUrl from link and path from
                // mediaPath; with_share_ticket and mini_program_type are optional. An empty
                // userName gives 11 with 11 and nothing is sent.
                WXMiniProgramObject miniProgram = new WXMiniProgramObject();
                miniProgram.webpageUrl = info.link;
                miniProgram.userName = userName;
                miniProgram.path = info.mediaPath;
                if (IT.isNonEmpty(info.extraJson)) {
                    try {
                        JSONObject extraJson = new JSONObject(info.extraJson);

                        if (extraJson.has("with_share_ticket")) {
                            miniProgram.withShareTicket = extraJson.getBoolean("with_share_ticket");
                        }
                        if (extraJson.has("mini_program_type")) {
                            miniProgram.miniprogramType = extraJson.getInt("mini_program_type");
                        }
                    } catch (JSONException e) {
                        MSDKLog.e("json parse error, message : " + e.getMessage());
                    }
                }
                msg.mediaObject = miniProgram;

                if (IT.isEmpty(userName)) {
                    MSDKLog.e("[ " + seqID + " ] userName in extraJson must not empty");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 11, 11, "userName in extraJson must not empty"), seqID);
                } else {
                    makeWXRequest(observerID, wxScene, "miniProgram", msg, seqID, methodID, info.user);
                }
                break;
            case 10007:
                // Launching a mini program sends WXLaunchMiniProgram.Req directly, with the same
                // empty-userName check as 10006. Only sendMessage reaches this, because share
                // rejects 10007.
                WXLaunchMiniProgram.Req req1 = new WXLaunchMiniProgram.Req();
                req1.userName = userName;  // 拉起的小程序的username
                req1.path = info.mediaPath;

                try {
                    JSONObject extraJson = new JSONObject(info.extraJson);
                    if (extraJson.has("mini_program_type")) {
                        req1.miniprogramType = extraJson.getInt("mini_program_type");
                    }
                } catch (JSONException e) {
                    MSDKLog.e("json parse error, message : " + e.getMessage());
                }
                if (IT.isEmpty(userName)) {
                    MSDKLog.e("[ " + seqID + " ] userName in extraJson must not empty");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 11, 11, "userName in extraJson must not empty"), seqID);
                } else if (mIWXApi.sendReq(req1)) {
                    MSDKLog.d("[ " + seqID + " ] wechat sendReq success");
                    MSDKLog.d("[ " + seqID + " ] if wechat not pull up, please check signature and the package name");
                } else {
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 9999, -1, "please check signature and the package name"), seqID);
                    MSDKLog.d("[ " + seqID + " ] something wrong with wechat sendReq");
                }
                break;
            case 10010:
                // Only share (211) may use this type; sendMessage gets 7 with 7.
                if (methodID != 211) {
                    MSDKLog.e("[ " + seqID + " ] wxgameline picture can be shared but not sendmessage");
                    IT.onPluginRetCallback(observerID,
                            new MSDKRet(methodID, 7, 7, "wxgameline picture can be shared but not sendmessage."), seqID);
                } else {
                    if ((result.containsKey(info.imagePath)) && (result.get(info.imagePath) != null)) {
                        try {
                            FileUtils fileUtils = new FileUtils();
                            // The loaded image is written as a quality-100 JPEG to wxgameline.jpg
                            // in the FileUtils folder. A failure is only logged, and the page is
                            // still opened.
                            String descPath = fileUtils.filePathForMSDK(false);
                            File dataFolder = new File(descPath);
                            File picFile = new File(dataFolder, MSDK_WX_GAMELINE_PIC);
                            FileOutputStream out = new FileOutputStream(picFile);
                            result.get(info.imagePath).compress(Bitmap.CompressFormat.JPEG, 100, out);
                            out.flush();
                            out.close();
                        } catch (Exception e) {
                            MSDKLog.e("[ " + seqID + " ] share wxgameline save image failed : " + e.getMessage());
                        }

                        // URL example: appid "wx1" and gameextra "abc" give
                        // base?appid=wx1&gameextra=abc, while no appid gives base?gameextra=abc.
                        // The gameextra string is appended as read.
                        String lineUrl = MSDK_WX_GAMELINE_URL;
                        String appid = IT.getConfig("WECHAT_APP_ID", "");
                        if (!appid.isEmpty()) {
                            lineUrl = lineUrl + "?appid=" + appid;
                        }
                        try {
                            if (info.extraJson.isEmpty()) {
                                info.extraJson = "{}";
                            }
                            JSONObject infoJson = new JSONObject(info.extraJson);
                            if (infoJson.has("gameextra")) {
                                if (lineUrl.contains("?")) {
                                    lineUrl = lineUrl + "&gameextra=";
                                } else {
                                    lineUrl = lineUrl + "?gameextra=";
                                }
                                lineUrl = lineUrl + infoJson.getString("gameextra");
                            }
                            // The "from" marker is written back into info.extraJson, which openUrl
                            // receives. This branch sends no WeChat request and reports no
                            // callback, while the handler registered earlier stays in place.
                            infoJson.put("from", "ShareToWXGameLine");
                            info.extraJson = infoJson.toString();
                            MSDKLog.d("[ " + seqID + " ] openUrl with extraJson : " + info.extraJson);
                        } catch (JSONException e) {
                            MSDKLog.e("[ " + seqID + " ] share to wxgameline get gameextra failed : " + e.getMessage());
                        }
                        MSDKWebView.openUrl(lineUrl, 1, false, true, info.extraJson, false);
                    }
                    else {
                        MSDKLog.e("[ " + seqID + " ] share wxgameline : have no image data");
                        IT.onPluginRetCallback(observerID,
                                new MSDKRet(methodID, 11, 11, "make sure the image path correct"), seqID);
                    }
                }
                break;
            default:
                // Unknown types are answered with code 7.
                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 7), seqID);
        }
        // Recycled after every branch has finished with msg, whether or not a request was sent.
        if (bitmap != null) {
            bitmap.recycle();
        }
    }

    /**
     * Returns a content URI string for an existing file when the support level reaches the
     * threshold and Android is 7.0 (API 24) or newer, granting WeChat read access; otherwise it
     * returns the plain path. A null or missing file gives "".
     */
    private String getFileUri(File imageFile,String seqID){
        if(imageFile != null && imageFile.exists()){
            if ((mIWXApi.getWXAppSupportAPI() >= MSDK_WECHAT_FILE_PROVIDER_SUPPORT_VERSION) && (Build.VERSION.SDK_INT >= 24)) {
                MSDKLog.d("[ " + seqID + " ] API version match, return Uri");
                String providerAuth = MSDKPlatform.getActivity().getPackageName() + MSDK_WECHAT_FILE_PROVIDER;
                Uri shareImageUri = FileProvider.getUriForFile(MSDKPlatform.getActivity(), providerAuth, imageFile);
                MSDKPlatform.getActivity().grantUriPermission(WECHAT_PACKAGE_NAME, shareImageUri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                return shareImageUri.toString();
            } else {
                MSDKLog.d("[ " + seqID + " ] API version not match, return file path");
                return imageFile.getPath();
            }
        }else{
            MSDKLog.e("[ " + seqID + " ] file is null or not exist");
            return "";
        }
    }
}
