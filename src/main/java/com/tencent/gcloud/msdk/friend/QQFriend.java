/*
 * Turns friend requests into QQ SDK calls: sharing to QZone, sending to QQ chats, and adding a QQ
 * friend. share() and sendMessage() check reqInfo.type, then shareToQQ() or sendToQQ() fill a
 * Bundle for that type. Image types first go through dealImgToshare, which downloads web images on
 * a callback. sendMessageToQQ then sets the login openid, registers an activity-result handler
 * under key 2 in QQLifeCycleObserver.mQQMessageQueue, and starts the SDK call on the UI thread.
 * The result comes back through that handler to the listener kept in mQQFriendListener, which
 * reports it with IT.onPluginRetCallback. The Tencent instance is static and shared, so the first
 * instance built while an activity exists sets it up for all.
 */
package com.tencent.gcloud.msdk.friend;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Patterns;

import com.tencent.gcloud.msdk.QQAgent;
import com.tencent.gcloud.msdk.QQLifeCycleObserver;
import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.api.tools.MSDKTools;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.core.interfaces.IActivityEventHandler;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;
import com.tencent.tauth.Tencent;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class QQFriend implements IFriend {
    /**
     * Shared by all instances and created at most once. It stays null until a QQFriend is built
     * while MSDKPlatform has an activity, and every SDK call in this class goes through it.
     */
    private static Tencent mTencent = null;
    /**
     * Application context taken from the activity at construction. It is null if no activity
     * existed then, and is used for the app name and for saving downloaded share images.
     */
    private Context mCurCtx = null;

    /**
     * Selects which Tencent API sendMessageToQQ calls. TYPE_PUBLISH_TO_QZONE also equals the
     * req_type that shareToQQ uses for text posts.
     */
    private final static int TYPE_SHARE_TO_QQ = 1;
    private final static int TYPE_SHARE_TO_QZONE = 2;
    private final static int TYPE_PUBLISH_TO_QZONE = 3;

    /**
     * Keys read from reqInfo.extraJson. The game_data value is appended to share links under the
     * query name PARAMETER_KEY_GAME_DATA.
     */
    public static final String EXTRA_KEY_GAME_DATA = "game_data";
    public static final String PARAMETER_KEY_GAME_DATA = "gamedata";
    public static final String EXTRA_KEY_MINI_APPID = "mini_appid";
    public static final String EXTRA_KEY_MINI_PATH = "mini_path";
    public static final String EXTRA_KEY_MINI_PROGRAM_TYPE = "mini_program_type";

    public static final String EXTRA_KEY_TAIL_SCENE = "tail_scene";

    private final String MSDK_QQ_FRIEND_REPORT_TYPE = "QQFriend";
    /**
     * Listener for the request in progress. sendMessageToQQ replaces it on every call, and the
     * activity-result handler reads the field only when the result arrives, so a result goes to
     * whichever listener is newest at that moment.
     */
    private QQFriendListener mQQFriendListener = null;

    public String fileProviderName = ".QQSDKFileProvider";

    public QQFriend(String seqID) {
        MSDKLog.d("[ " + seqID + " ] QQFriend init");
        // Using the application context rather than the activity keeps the SDK from holding on to
        // an activity that may be destroyed.
        mCurCtx = MSDKPlatform.getActivity() != null ? MSDKPlatform.getActivity().getApplicationContext() : null;


        // Only the first construction that finds an activity builds the SDK object. Later
        // instances reuse it even if their seqID or context differ.
        if (mTencent == null) {
            MSDKLog.d("[ " + seqID + " ] QQFriend initialize, cur activity = " +  MSDKPlatform.getActivity());
            if(MSDKPlatform.getActivity() != null){
                // Authority string made from the app name plus a fixed suffix and handed to
                // createInstance, which the QQ SDK uses to share local files through a
                // FileProvider.
                String qqSdkProviderAuthorities = IT.getAppName(mCurCtx)+".QQSDKFileprovider";
                MSDKLog.d("qqSdkProviderAuthorities = "+qqSdkProviderAuthorities);
                mTencent = Tencent.createInstance(QQAgent.getQQAppId(mCurCtx), mCurCtx,qqSdkProviderAuthorities);
            }else{
                MSDKLog.e("[ " + seqID + " ] current context is null, Must execute MSDKPlatform.initialize() first !!!");
            }
        }
    }

    /**
     * 是否支持后端请求
     */
    @Override
    public boolean isBackendSupported(int methodID, int type, String seqID) {
        // Only method 212 (sendMessage) with type 20003 is handled by the server. Method 213
        // (queryFriends) and every other pair return false, and they differ only in the log text.
        if (212 == methodID && 20003 == type) {
            MSDKLog.d("[ " + seqID + " ] isBackendSupported, methodID : " + methodID + ", type = " + type + ", invite silent support by server");
            return true;
        }
        else if (213 == methodID) {
            MSDKLog.d("[ " + seqID + " ] isBackendSupported, methodID : " + methodID + ", type : " + type + ", queryFriend support by Game server call MSDK server");
            return false;
        }
        MSDKLog.d("[ " + seqID + " ] isBackendSupported, methodID : " + methodID + ", type : " + type + ", support by client");
        return false;
    }

    /**
     * 是否需要 openid 换 uid
     */
    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, String seqID) {
        // Only addFriend (214) asks for an openid-to-uid conversion, since it passes reqInfo.user
        // to the SDK as the friend's id.
        if (methodID == 214) {
            MSDKLog.d("[ " + seqID + " ] needOpenid2Uid, methodID : " + methodID + ", returns true");
            return true;
        } else {
            MSDKLog.d("[ " + seqID + " ] needOpenid2Uid, methodID : " + methodID + ", returns false");
            return false;
        }
    }


    /**
     * 分享到QQ空间
     */
    @Override
    public void share(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {
        MSDKLog.d("[ " + seqID + " ] QQ share with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerID);
        // These six types go to QZone under method 211. Types 10004 and 10008 are accepted only by
        // sendMessage, and every other type is answered with code 7.
        switch (reqInfo.type) {
            case 10000:
            case 10001:
            case 10002:
            case 10003:
            case 10005:
            case 10006: {
                shareToQQ(reqInfo, seqID, observerID, 211);
                break;
            }
            default: {
                MSDKLog.e("[ " + seqID + " ] QQ share type : " + reqInfo.type + " is not support");
                IT.onPluginRetCallback(observerID, new MSDKRet(211, 7, 7, "share type is not support"), seqID);
                break;
            }
        }
    }

    private void shareToQQ(final MSDKFriendReqInfo reqInfo, final String seqID, final int observerID, final int methodID) {
        MSDKLog.d("[ " + seqID + " ] shareToQQ with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerID + ", methodID = " + methodID);

        // Both checks run before any parameters are built, so a missing activity (17) or a missing
        // QQ/TIM app (15) is reported without touching the SDK.
        Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            MSDKLog.e("[ " + seqID + " ] sendMessageToQQ, current activity is null");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 17, 17, "current activity is null"), seqID);
            return;
        }
        if (!QQAgent.isQQorTimInstalled(activity, mTencent)) {
            MSDKLog.e("[ " + seqID + " ] sendMessageToQQ, need QQ or Tim App install");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 15, 15, "need QQ or Tim App install"), seqID);
            return;
        }

        try {
            final Bundle params = new Bundle();
            params.putString("title", reqInfo.title);
            params.putString("summary", reqInfo.desc);
            ArrayList<String> shareImgs = new ArrayList<>();
            // Every accepted type sets this. The value then picks the SDK call at the end: 1 and 7
            // go to shareToQzone, 3 and 4 go to publishToQzone.
            int req_type = -1;

            if (10000 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] shareToQQ, type : " + reqInfo.type + ", share Text to QZone");
                // Text-only post: only title and summary are sent, with no targetUrl or images,
                // through publishToQzone.
                req_type = TYPE_PUBLISH_TO_QZONE;
            } else if (10001 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] shareToQQ, type : " + reqInfo.type + ", share Link to QZone");
                req_type = 1;
                String game_data = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_GAME_DATA);
                // Links carry the caller's game data as a query parameter, so the page opened from
                // the share can read it back.
                String link = IT.addQueryParameter(reqInfo.link, PARAMETER_KEY_GAME_DATA, game_data);
                params.putString("targetUrl", link);
                if (IT.isNonEmpty(reqInfo.thumbPath)) {
                    MSDKLog.d("[ " + seqID + " ] share Link to QZone with thumbPath : " + reqInfo.thumbPath);
                    shareImgs.add(reqInfo.thumbPath);
                }
                // The image list is attached even when empty, that is when no thumbPath was given.
                params.putStringArrayList("imageUrl", shareImgs);
            } else if (10002 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] shareToQQ, type : " + reqInfo.type + ", share Img to QZone");
                req_type = 3;
                // Set here rather than at the common tail, because this branch returns early and
                // sends from the async callback.
                params.putInt("req_type", req_type);

                // Only non-empty extra values are copied, but the extMap bundle is attached even
                // when both are absent.
                Bundle extMap = new Bundle();
                String tempString = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_GAME_DATA);
                if(!IT.isEmpty(tempString)){
                    extMap.putString("hulian_call_back",tempString);
                }
                tempString = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_TAIL_SCENE);
                if(!IT.isEmpty(tempString)){
                    extMap.putString("hulian_extra_scene",tempString);
                }
                params.putBundle("extMap",extMap);
                // Image paths may be web URLs, so sending waits for the download. An empty path
                // list ends the request with code 11, and download errors are passed through
                // unchanged.
                dealImgToshare(reqInfo, seqID, methodID, new MSDKInnerCallback<ArrayList<String>>() {
                    @Override
                    public void onNotify(ArrayList<String> result) {
                        MSDKLog.d("[ " + seqID + " ] dealImgToshare onNotify, result : " + result);
                        if (IT.isEmpty(result)) {
                            MSDKLog.e("[ " + seqID + " ] dealImgToshare onNotify, result is null");
                            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11, 11, "info.imagePath is null"), seqID);
                        } else {
                            params.putStringArrayList("imageUrl", result);
                            sendMessageToQQ(TYPE_PUBLISH_TO_QZONE,params,observerID,seqID,methodID);
                        }
                    }

                    @Override
                    public void onResult(MSDKRet result) {
                        MSDKLog.e("[ " + seqID + " ] dealImgToshare onResult, result : " + result.toString());
                        IT.onPluginRetCallback(observerID, result, seqID);
                    }
                });
                // Returning keeps the shared tail below from sending a second, imageless request.
                return;
            } else if (10005 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] shareToQQ, type : " + reqInfo.type + ", share Video to QZone");
                // Video post: the media path is sent as videoPath and, with req_type 4, goes
                // through publishToQzone.
                req_type = 4;
                params.putString("videoPath", reqInfo.mediaPath);
            } else if (10003 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] shareToQQ, type : " + reqInfo.type + ", share Video to QZone");
                // Built like the 10001 link share, but the picture comes from imagePath first and
                // falls back to thumbPath.
                req_type = 1;
                String game_data = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_GAME_DATA);
                String link = IT.addQueryParameter(reqInfo.link, PARAMETER_KEY_GAME_DATA, game_data);
                params.putString("targetUrl", link);
                if (IT.isNonEmpty(reqInfo.imagePath)) {
                    shareImgs.add(reqInfo.imagePath);
                } else if (IT.isNonEmpty(reqInfo.thumbPath)) {
                    shareImgs.add(reqInfo.thumbPath);
                }
                params.putStringArrayList("imageUrl", shareImgs);
            } else if (10006 == reqInfo.type) {
              MSDKLog.d("[ " + seqID + " ] shareToQQ, type : " + reqInfo.type + ", share miniProgram to QZone");

              req_type = 7;
              String miniAppid = IT.getJsonString(reqInfo.extraJson,EXTRA_KEY_MINI_APPID);
              String miniPath = IT.getJsonString(reqInfo.extraJson,EXTRA_KEY_MINI_PATH);
              // All three values must be non-empty, otherwise the request ends with code 11 before
              // reaching QQ. A null link would throw here and be reported as -1 by the catch
              // below.
              if(miniAppid.isEmpty() || miniPath.isEmpty() || reqInfo.link.isEmpty()){
                MSDKLog.e("[ " + seqID + " ] miniappid or minipath or link is empth miniAppid is"+miniAppid+"miniPath is:"+ miniPath+ "link is:"+ reqInfo.link);
                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11, -1, "miniAppid or miniPath or  miniWebpageurl empth"), seqID);
                return;
              }
              params.putString("targetUrl", reqInfo.link);
              if (IT.isNonEmpty(reqInfo.thumbPath)) {
                shareImgs.add(reqInfo.thumbPath);
              }
              params.putStringArrayList("imageUrl", shareImgs);

              params.putString("mini_program_appid", miniAppid);
              params.putString("mini_program_path", miniPath);
              // The type is read as an int and sent as its decimal string, so 3 becomes "3".
              int miniProgramType = IT.getJsonInt(reqInfo.extraJson,EXTRA_KEY_MINI_PROGRAM_TYPE);
              MSDKLog.d("[ " + seqID + " ] miniAppid is"+miniAppid+" miniPath is:"+ miniPath+ " link is:"+ reqInfo.link + " mini program type is string:"+ Integer.toString(miniProgramType));
              params.putString("mini_program_type", Integer.toString(miniProgramType));
            }
            params.putInt("req_type", req_type);
            // For example, type 10006 sets req_type 7 and goes to shareToQzone, while type 10005
            // sets 4 and goes to publishToQzone.
            if(req_type == 1 ||  req_type == 7){
                sendMessageToQQ(TYPE_SHARE_TO_QZONE, params, observerID, seqID, methodID);
            }else{
                sendMessageToQQ(TYPE_PUBLISH_TO_QZONE,params,observerID,seqID,methodID);
            }
        } catch (Exception e) {
            MSDKLog.e("[ " + seqID + " ] QQ share unknown exception : " + e.getMessage());
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, -1, -1, e.getMessage()), seqID);
        }
    }

    // 将网络图片下载到本地，返回全部本地路径
    private void dealImgToshare(final MSDKFriendReqInfo reqInfo, final String seqID, final int methodID, final MSDKInnerCallback<ArrayList<String>> callback) {
        MSDKLog.d("[ " + seqID + " ] shareNetWorkImg, methodID : " + methodID + ", info : " + reqInfo.toString());

        // An empty imagePath is not treated as an error here. onNotify(null) leaves the decision
        // to the caller.
        if (IT.isEmpty(reqInfo.imagePath)) {
            MSDKLog.e("[ " + seqID + " ] shareNetWorkImg, info.imagePath is null");
            callback.onNotify(null);
            return;
        }
        // imagePath is a comma-separated list. resultPathList keeps the original order, and each
        // web URL in it is later replaced by a local file path.
        String[] imageArray = reqInfo.imagePath.split(",");
        final ArrayList<String> resultPathList = new ArrayList<>();
        Collections.addAll(resultPathList, imageArray);

        final ArrayList<String> netPathList = new ArrayList<>();
        for (String url : imageArray) {
            if (Patterns.WEB_URL.matcher(url).matches()) {
                netPathList.add(url);
            }
        }

        // With no web URLs the original paths are returned at once, on the caller's thread.
        if (netPathList.size() == 0) {
            MSDKLog.d("[ " + seqID + " ] all is local image");
            callback.onNotify(resultPathList);
        } else {
            String[] netpath = netPathList.toArray(new String[0]);
            IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
                @Override
                public void onNotify(HashMap<String, Bitmap> result) {
                    // An empty download result fails the whole request with code 11.
                    if (IT.isEmpty(result)) {
                        MSDKLog.e("[ " + seqID + " ] failed to deal image : " + reqInfo.imagePath);
                        callback.onResult(new MSDKRet(methodID, 11, -1, "fail to deal image"));
                    } else {
                        // Keys are looked up in resultPathList by the URL string. indexOf finds
                        // the first match, so with duplicate URLs only the first entry is
                        // replaced.
                        for (String key : result.keySet()) {
                            if (result.get(key) != null && !result.get(key).isRecycled()) {
                                File fshare = IT.saveBitmapToLocal(mCurCtx, result.get(key), "QQShareImage", "share", 80);
                                int index = resultPathList.indexOf(key);
                                resultPathList.set(index, fshare.getAbsolutePath());
                                // The saved copy is marked for deletion when the process exits
                                // normally, so it stays on disk while QQ reads it.
                                fshare.deleteOnExit();
                            } else {
                                MSDKLog.e("[ " + seqID + " ] image is null or recycled");
                                // One missing or recycled bitmap fails the whole request. The
                                // return keeps onNotify from also firing.
                                callback.onResult(new MSDKRet(methodID, 11, -1, "image is null or recycled"));
                                return;
                            }
                        }
                        MSDKLog.d("[ " + seqID + " ] image deal success");
                        callback.onNotify(resultPathList);
                    }
                }

                public void onResult(MSDKRet result) {
                    MSDKLog.d("[ " + seqID + " ] queryBitmap onResult");
                    // The error is relabelled with the calling method id (211 or 212), so the
                    // caller sees its own method in the result.
                    result.methodNameID = methodID;
                    callback.onResult(result);
                }
            }, netpath);
        }
    }


    /**
     * 发送给QQ好友
     */
    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {
        MSDKLog.d("[ " + seqID + " ] QQ send with args reqInfo : " + reqInfo.toString() + " observerId :" + observerID);
        // These six types go to QQ chats under method 212. 10000 and 10005 are not accepted here,
        // and unsupported types get code 7.
        switch (reqInfo.type) {
            case 10001:
            case 10002:
            case 10003:
            case 10004:
            case 10006:
            case 10008: {
                sendToQQ(reqInfo, seqID, observerID, 212);
                break;
            }
            default: {
                MSDKLog.e("[ " + seqID + " ] QQ send type : " + reqInfo.type + " is not support");
                IT.onPluginRetCallback(observerID, new MSDKRet(212, 7), seqID);
                break;
            }
        }
    }

    private void sendToQQ(final MSDKFriendReqInfo reqInfo,final String seqID, final int observerID, final int methodID) {
        MSDKLog.d("[ " + seqID + " ] sendToQQ with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerID + ", methodID : " + methodID);

        // Same preconditions as shareToQQ, with the same codes 17 and 15.
        Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            MSDKLog.e("[ " + seqID + " ] sendMessageToQQ, current activity is null");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 17, 17, "current activity is null"), seqID);
            return;
        }
        if (!QQAgent.isQQorTimInstalled(activity, mTencent)) {
            MSDKLog.e("[ " + seqID + " ] sendMessageToQQ, need QQ or Tim App install");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 15, 15, "need QQ or Tim App install"), seqID);
            return;
        }

        try {
            final Bundle params = new Bundle();
            params.putString("title", reqInfo.title);
            params.putString("summary", reqInfo.desc);
            params.putInt("cflag", 2);
            int req_type = -1;

            // Here 10001 and 10003 are handled the same way: a link with game data and an optional
            // thumbnail.
            if (10001 == reqInfo.type || 10003 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] sendToQQ, type : " + reqInfo.type + ", send Invite or Link to QQ");
                req_type = 1;
                String game_data = IT.getJsonString(reqInfo.extraJson, EXTRA_KEY_GAME_DATA);
                String link = IT.addQueryParameter(reqInfo.link, PARAMETER_KEY_GAME_DATA, game_data);
                params.putString("targetUrl", link);
                if (IT.isNonEmpty(reqInfo.thumbPath)) {
                    MSDKLog.d("[ " + seqID + " ] send Invite or Link to QQ with thumbPath : " + reqInfo.thumbPath);
                    if (reqInfo.thumbPath.startsWith("http://") || reqInfo.thumbPath.startsWith("https://")) {
                        params.putString("imageUrl", reqInfo.thumbPath);
                    } else {
                        params.putString("imageUrl", reqInfo.thumbPath);
                    }
                }
            } else if (10002 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] sendToQQ, type : " + reqInfo.type + ", send Img to QQ");
                // Local image share. req_type is stored early because this branch returns and
                // sends from the callback.
                req_type = 5;
                params.putString("appName", IT.getAppName(mCurCtx));
                params.putInt("req_type", req_type);
                MSDKInnerCallback callback = new MSDKInnerCallback<ArrayList<String>>() {
                    @Override
                    public void onNotify(ArrayList<String> result) {
                        MSDKLog.d("[ " + seqID + " ] dealImgToshare onNotify, result : " + result);
                        // Only the first path is sent, and it is written back into reqInfo. If the
                        // list is empty, the send still goes ahead with an empty imageLocalUrl.
                        reqInfo.imagePath = IT.isEmpty(result) ? "" : result.get(0);
                        params.putString("imageLocalUrl", reqInfo.imagePath);
                        sendMessageToQQ(TYPE_SHARE_TO_QQ, params, observerID, seqID, methodID);
                    }

                    public void onResult(MSDKRet result) {
                        MSDKLog.e("[ " + seqID + " ] dealImgToshare onResult, result : " + result.toString());
                        IT.onPluginRetCallback(observerID, result, seqID);
                    }
                };
                dealImgToshare(reqInfo, seqID, methodID, callback);
                return;
            } else if (10004 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] sendToQQ, type : " + reqInfo.type + ", send music to QQ");
                // Music share: mediaPath is sent as the audio URL and link as the page opened from
                // the message.
                req_type = 2;
                params.putString("audio_url", reqInfo.mediaPath);
                params.putString("targetUrl", reqInfo.link);
                params.putString("appName", IT.getAppName(mCurCtx));
                if (IT.isNonEmpty(reqInfo.imagePath)) {
                    MSDKLog.d("[ " + seqID + " ] send music to QQ with imagePath : " + reqInfo.imagePath);
                    if (reqInfo.imagePath.startsWith("http://") || reqInfo.imagePath.startsWith("https://")) {
                        params.putString("imageUrl", reqInfo.imagePath);
                    } else {
                        params.putString("imageUrl", reqInfo.imagePath);
                    }
                }
            } else if (10008 == reqInfo.type) {
                MSDKLog.d("[ " + seqID + " ] sendToQQ, type : " + reqInfo.type + ", send ark to QQ");
                // Sent as a link share with req_type 1, plus the whole extraJson string as the ark
                // payload.
                req_type = 1;
                params.putString("targetUrl", reqInfo.link);
                if (IT.isNonEmpty(reqInfo.imagePath)) {
                    MSDKLog.d("[ " + seqID + " ] send ark to QQ with imagePath : " + reqInfo.imagePath);
                    if (reqInfo.imagePath.startsWith("http://") || reqInfo.imagePath.startsWith("https://")) {
                        params.putString("imageUrl", reqInfo.imagePath);
                    } else {
                        params.putString("imageUrl", reqInfo.imagePath);
                    }
                }
                params.putString("share_to_qq_ark_info", reqInfo.extraJson);
                params.putString("appName", IT.getAppName(mCurCtx));
            } else if (10006 == reqInfo.type) {
              MSDKLog.d("[ " + seqID + " ] sendToQQ, type : " + reqInfo.type + ", send miniProgram to qq");
              // Same validation and parameters as the QZone mini-program share, but sent to a QQ
              // chat.
              req_type = 7;
              String miniAppid = IT.getJsonString(reqInfo.extraJson,EXTRA_KEY_MINI_APPID);
              String miniPath = IT.getJsonString(reqInfo.extraJson,EXTRA_KEY_MINI_PATH);
              if(miniAppid.isEmpty() || miniPath.isEmpty() || reqInfo.link.isEmpty()){
                MSDKLog.e("[ " + seqID + " ] miniappid or minipath or link is empth miniAppid is"+miniAppid+"miniPath is:"+ miniPath+ "link is:"+ reqInfo.link);
                IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11, -1, "miniAppid or miniPath or  miniWebpageurl empth"), seqID);
                return;
              }
              params.putString("targetUrl", reqInfo.link);
              if (IT.isNonEmpty(reqInfo.thumbPath)) {
                MSDKLog.d("[ " + seqID + " ] send miniProgram to QQ with imagePath : " + reqInfo.thumbPath);
                if (reqInfo.thumbPath.startsWith("http://") || reqInfo.thumbPath.startsWith("https://")) {
                  params.putString("imageUrl", reqInfo.thumbPath);
                } else {
                  params.putString("imageUrl", reqInfo.thumbPath);
                }
              }
              params.putString("mini_program_appid", miniAppid);
              params.putString("mini_program_path", miniPath);
              int miniProgramType = IT.getJsonInt(reqInfo.extraJson,EXTRA_KEY_MINI_PROGRAM_TYPE);
              params.putString("mini_program_type", Integer.toString(miniProgramType));
              MSDKLog.d("[ " + seqID + " ] miniAppid is"+miniAppid+" miniPath is:"+ miniPath+ " link is:"+ reqInfo.link + " mini program type string:"+ Integer.toString(miniProgramType));
            }
            params.putInt("req_type", req_type);
            // Every chat type uses the shareToQQ API and differs only in req_type and its
            // parameters.
            sendMessageToQQ(TYPE_SHARE_TO_QQ, params, observerID, seqID, methodID);
        } catch (Exception e) {
            MSDKLog.e("[ " + seqID + " ] QQ send unknown exception : " + e.getMessage());
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 11, -1, e.getMessage()), seqID);
        }
    }

    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, final String seqID, final int observerID) {
        MSDKLog.d("[ " + seqID + " ] with args reqInfo : " + reqInfo.toString());
        // Checks run in this order: activity (17), QQ/TIM installed (15), target user (11), SDK
        // instance (17).
        Activity activity = MSDKPlatform.getActivity();
        if (activity == null) {
            MSDKLog.e("[ " + seqID + " ] addFriend, current activity is null");
            IT.onPluginRetCallback(observerID, new MSDKRet(214, 17, 17, "current activity is null"), seqID);
            return;
        }
        if (!QQAgent.isQQorTimInstalled(activity, mTencent)) {
            MSDKLog.e("[ " + seqID + " ] addFriend, need QQ or Tim App install");
            IT.onPluginRetCallback(observerID, new MSDKRet(214, 15, 15, "need QQ or Tim App install"), seqID);
            return;
        }
        if (IT.isEmpty(reqInfo.user)) {
            MSDKLog.e("[ " + seqID + " ] addFriend, reqInfo.user is null");
            IT.onPluginRetCallback(observerID, new MSDKRet(214, 11, 11, "reqInfo.user is null"), seqID);
            return;
        }
        if (mTencent == null) {
            MSDKLog.e("[ " + seqID + " ] addFriend, mTencent is null");
            IT.onPluginRetCallback(observerID, new MSDKRet(214, 17, 17, "mTencent is null"), seqID);
            return;
        }
        Bundle params = new Bundle();
        params.putString("fopen_id", reqInfo.user);// 需要加好友的openid
        params.putString("friend_label", reqInfo.title);// 加好友的备注
        params.putString("add_msg", reqInfo.desc);// 加好友的验证信息

        // The openid of the current QQ login is set on the SDK. Without one it is reset to "" so
        // an earlier login's id is not reused.
        String openid = MSDKTools.getLoginChannelOpenID("QQ");
        if (IT.isNonEmpty(openid)) {
            mTencent.setOpenId(openid);
            MSDKLog.d("[ " + seqID + " ] addFriend, set QQ openID");
            IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"setOpenId\"}");
        } else {
            mTencent.setOpenId("");
            MSDKLog.d("[ " + seqID + " ] clear QQ sdk openID");
        }

        MSDKLog.d("[ " + seqID + " ] addFriend, Tencent makeFriend is start");
        mTencent.makeFriend(activity, params);
        // Success is reported as soon as makeFriend has been called. No listener is passed, so the
        // user's actual choice is never reported.
        IT.onPluginRetCallback(observerID, new MSDKRet(214, 0), seqID);
        IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"addFriend\"}");
    }

    @Override
    public void queryFriends(String subChannel, int page, int count, boolean isInGame, String seqID, String extra) {
        MSDKLog.d("[ " + seqID + " ] QQ queryFriends support by sever not SDK");
        // Friend lists come from the server, so this always answers "not supported" (7) under
        // method 213.
        MSDKFriendRet ret = null;
        try {
            ret = new MSDKFriendRet(new JSONObject());
            ret.retCode = 7;
            ret.retMsg = IT.getRetMsg(ret.retCode);
            ret.methodNameID = 213;
        } catch (JSONException e) {
            // If building the result fails, ret stays null and null is still sent below.
            MSDKLog.e("[ " + seqID + " ] QQ queryFriends json exception, e = " + e.getMessage());
        }
        // The result goes to the fixed observer 202, because this method takes no observerID.
        IT.onPluginRetCallback(202, ret, seqID);
    }

    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, String seqID, int observerID) {
        MSDKLog.d("[ " + seqID + " ] QQ sendToGameCenter is not support");
        // Always answers "not supported" (7) under method 215, posted to the fixed observer 201
        // whatever observerID was given.
        IT.onPluginRetCallback(201, new MSDKRet(215, 7), seqID);
    }


    private void sendMessageToQQ(final int sendType, final Bundle paras, final int observerID, final String seqID, final int methodID) {
        MSDKLog.d("[ " + seqID + " ] sendMessageToQQ with args sendType : " + sendType + ", paras : " + paras.toString() + ", observerId : " + observerID);

        // Setting or clearing the openid before each call keeps the SDK tied to the current QQ
        // login.
        String openid = MSDKTools.getLoginChannelOpenID("QQ");
        if (IT.isNonEmpty(openid)) {
            mTencent.setOpenId(openid);
            MSDKLog.d("[ " + seqID + " ] sendMessageToQQ, set QQ openID");
        } else {
            mTencent.setOpenId("");
            MSDKLog.d("[ " + seqID + " ] clear QQ sdk openID");
        }

        // The activity is looked up again here through getActivityCur, because this may run later
        // from an image-download callback.
        final Activity activity = MSDKPlatform.getActivityCur();
        if (activity == null) {
            MSDKLog.e("[ " + seqID + " ] sendMessageToQQ, current activity is null");
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 17, 17, "current activity is null"), seqID);
            return;
        }

        // The result handler must be registered before the SDK opens QQ, or the returning activity
        // result would not be routed here.
        setQQFriendCallback(seqID);
        // Label 2 matches the queue key used by setQQFriendCallback.
        mQQFriendListener = new QQFriendListener(2, seqID, methodID, observerID);
        // The SDK calls are posted to the UI thread because they open QQ from the activity. A
        // sendType outside the three constants does nothing.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                switch (sendType) {
                    case TYPE_SHARE_TO_QQ: {
                        MSDKLog.d("[ " + seqID + " ] mTencent.shareToQQ, paras : " + paras.toString());
                        mTencent.shareToQQ(activity, paras, mQQFriendListener);
                        IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"shareToQQ\"}");
                        break;
                    }
                    case TYPE_SHARE_TO_QZONE: {
                        MSDKLog.d("[ " + seqID + " ] mTencent.shareToQzone, paras : " + paras.toString());
                        mTencent.shareToQzone(activity, paras, mQQFriendListener);
                        IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"shareToQzone\"}");
                        break;
                    }
                    case TYPE_PUBLISH_TO_QZONE:{
                        MSDKLog.d("[ " + seqID + " ] mTencent.publishToQzone, paras : " + paras.toString());
                        mTencent.publishToQzone(activity, paras, mQQFriendListener);
                        IT.reportLog(MSDK_QQ_FRIEND_REPORT_TYPE, seqID, "{\"method\":\"publishToQzone\"}");
                        break;
                    }
                }
            }
        });
    }

    // 注册分享结果回调，由 QQLifeCycleObserver 转发 Activity 事件
    private void setQQFriendCallback(final String seqID) {
        // Key 2 holds at most one handler, so each registration replaces the earlier one.
        QQLifeCycleObserver.mQQMessageQueue.put(2, new IActivityEventHandler() {
            @Override
            public void onActivityResult(int requestCode, int resultCode, Intent data) {
                MSDKLog.d("[ " + seqID + " ] onActivityResult, requestCode : " + requestCode + ", resultCode : " + resultCode);
                // Only these two request codes are handled. The handler removes itself first, so
                // it processes one result and ignores later ones.
                if (requestCode == 10103 || requestCode == 10104) {
                    QQLifeCycleObserver.mQQMessageQueue.delete(2);
                    // The SDK parses the returned intent and calls the listener that is currently
                    // in mQQFriendListener.
                    Tencent.onActivityResultData(requestCode, resultCode, data, mQQFriendListener);
                }
            }

            @Override
            public void onDestroy() {
                MSDKLog.d("[ " + seqID + " ] onDestroy");
                // SDK resources are released on destroy only while the handler is still
                // registered, that is when no handled result has arrived yet.
                if (mTencent != null && QQLifeCycleObserver.mQQMessageQueue.get(2) != null) {
                    mTencent.releaseResource();
                }
            }
        });
    }

    /**
     * Ties an SDK callback to the method, observer and seqID of one request. Only the success path
     * is overridden here.
     */
    private class QQFriendListener extends QQAgent.QQListener {
        public QQFriendListener(int label, String seqID, int methodID, int observerID) {
            super(label, seqID, methodID, observerID);
        }

        @Override
        protected void doReceiveData(JSONObject obj) {
            MSDKLog.d("[ " + seqID + " ] doReceiveData, jsonData : " + obj.toString());
            // The returned JSON is only logged. The observer always receives code 0 with the
            // message "onSuccess".
            IT.onPluginRetCallback(observerID, new MSDKRet(methodID, 0, 0, "onSuccess"), seqID);
        }
    }
}
