/*
 * Implements the friend-plugin interface for the Android system share sheet, where only share does
 * real work. share validates the request and the platform activity, then dispatches on type. Type
 * 10000 sends desc as plain text through a chooser. Type 10002 shares an image; a web URL is first
 * downloaded via IT.queryBitmap and written as a PNG temp file, and the local file then goes to
 * systemShareLocalImg, which builds a Uri for it and grants read access. The other interface
 * methods answer not-supported or false, and every outcome reaches the caller through
 * IT.onPluginRetCallback keyed by observerId.
 */
package com.tencent.gcloud.msdk.friend;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.FileProvider;
import android.util.Patterns;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendRet;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.IT;
import com.tencent.gcloud.msdk.tools.MSDKLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SystemFriend implements IFriend{

    /**
     * Tag passed to IT.reportLog for share calls.
     */
    private final String SYSTEM_FRIEND_REPORT_TYPE = "SystemFriend";
    /**
     * Fixed name, so each downloaded image overwrites the one saved by the previous network share
     * in the same directory.
     */
    private static final String MSDKSystemShareFileName = "MSDKSystmShareTemp.png";
    /**
     * Appended to the app package name to form the FileProvider authority, which must match a
     * provider declared with that authority or getUriForFile fails.
     */
    private static final String MSDK_SYSTEM_FILE_PROVIDER = ".system.provider";

    public SystemFriend(String traceId) {
        MSDKLog.d("[ " + traceId+ " ] SystemFriend initialize");
    }
    
    @Override
    public void share(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){

        // Validation runs in order: null request, missing activity, then a required field for each
        // type; each failure calls back and returns before the report log at the end.
        if (reqInfo == null) {
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "execute MSDKPlatform.initialize() first"), traceId);
            MSDKLog.e("[ " + traceId + " ] System share failed, reqInfo is null");
            return;
        } else {
            MSDKLog.d("[ " + traceId + " ] System share with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);
        }

        if(MSDKPlatform.getActivity() == null){
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1, "execute MSDKPlatform.initialize() first"), traceId);
            MSDKLog.e("[ " + traceId + " ] System share failed, execute MSDKPlatform.initialize() first");
            return;
        }

        // Text shares need a non-empty desc and image shares a non-empty imagePath; the image
        // check also keeps the WEB_URL matcher below from receiving a null path.
        if (10000 == reqInfo.type && IT.isEmpty(reqInfo.desc)) {
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "System share text failed, reqInfo.desc is null"), traceId);
            MSDKLog.e("[ " + traceId + " ] System share text failed, reqInfo.desc is null");
            return;
        }

        if (10002 == reqInfo.type && IT.isEmpty(reqInfo.imagePath)) {
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "System share image failed, reqInfo.imagePath is null"), traceId);
            MSDKLog.e("[ " + traceId + " ] System share image failed, reqInfo.imagePath is null");
            return;
        }

        switch (reqInfo.type) {
            case 10000: // 文本
                systemShareText(reqInfo, observerId, traceId);
                break;
            case 10002: // 图片
                // A path matching Patterns.WEB_URL, such as an http address, is downloaded first;
                // anything else, such as an absolute path on device storage, is treated as a local
                // file.
                if(Patterns.WEB_URL.matcher(reqInfo.imagePath).matches()){
                    dealNetImg(reqInfo, observerId, traceId);
                }else{
                    systemShareLocalImg(reqInfo, observerId, traceId);
                }
                break;
            // Unsupported types get an error callback but, unlike the validation failures above,
            // still reach the reportLog call.
            default:
                IT.onPluginRetCallback(observerId, new MSDKRet(211, 7, -1, "share type is not support"), traceId);
                MSDKLog.e("[ " + traceId + " ] System share type = " + reqInfo.type + " is not support ");
        }
        IT.reportLog(SYSTEM_FRIEND_REPORT_TYPE, traceId, "{\"method\":\"share\"}");
    }

    @Override
    public void sendMessage(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){
        MSDKLog.d("[ " + traceId + " ] System sendMessage is not support");
        IT.onPluginRetCallback(observerId, new MSDKRet(212, 7), traceId);
    }

    @Override
    public void sendToGameCenter(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){
        MSDKLog.d("[ " + traceId + " ] System sendToGameCenter is not support");
        IT.onPluginRetCallback(observerId, new MSDKRet(215, 7), traceId);
    }

    @Override
    public void addFriend(MSDKFriendReqInfo reqInfo, final String traceId, final int observerId){
        MSDKLog.d("[ " + traceId+ " ] System addFriend is not support");
        IT.onPluginRetCallback(observerId, new MSDKRet(214, 7), traceId);
    }

    @Override
    public void queryFriends(String subChannel, int page, int count, boolean isInGame, final String traceId, String extra){
        MSDKLog.d("[ " + traceId + " ] System queryFriends is not support");
        MSDKFriendRet ret = null;
        try {
            ret = new MSDKFriendRet(new JSONObject());
            ret.retCode = 7;
            ret.retMsg = IT.getRetMsg(ret.retCode);
            ret.methodNameID = 213;
        } catch (JSONException e) {
            MSDKLog.e("[ " + traceId + " ] queryFriends json exception:" + e.getMessage());
        }
        IT.onPluginRetCallback(202, ret, traceId);
    }

    @Override
    public boolean isBackendSupported(int methodID, int type, final String traceId){
        MSDKLog.d("[ " + traceId + " ] SystemFriend isBackendSupported returns false");
        return false;
    }

    @Override
    public boolean needOpenid2Uid(int methodID, MSDKFriendReqInfo reqInfo, final String traceId){
        MSDKLog.d("[ " + traceId + " ] SystemFriend needOpenid2Uid returns false");
        return false;
    }

    /**
     * The ACTION_SEND intent is wrapped in a chooser, so the user always picks the target app, and
     * a null title becomes an empty chooser title; success is reported once startActivity returns,
     * not when sharing completes.
     */
    public void systemShareText(MSDKFriendReqInfo reqInfo, int observerId, final String traceId) {
        MSDKLog.d("[ " + traceId + " ] systemShareText with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, reqInfo.desc);

        Activity mActivity = MSDKPlatform.getActivity();
        if(mActivity != null) {
            mActivity.startActivity(Intent.createChooser(intent, reqInfo.title == null ? "" : reqInfo.title));
            MSDKLog.d("[ " + traceId + " ] systemShareText success ");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 0, -1), traceId);
        }else{
            MSDKLog.e("[ " + traceId + " ] systemShareText failed, execute MSDKPlatform.initialize() first!");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1), traceId);
        }
    }

    public void dealNetImg(final MSDKFriendReqInfo reqInfo, final int observerId, final String traceId) {
        MSDKLog.d("[ " + traceId + " ] dealNetImg with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        // Checked before the download starts because the callback later needs the activity to find
        // a storage directory.
        if(MSDKPlatform.getActivity() == null) { 
            MSDKLog.d("[ " + traceId + " ] dealNetImg failed, execute MSDKPlatform.initialize() first!");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1), traceId);
            return;
        }

        // The bitmap for imagePath arrives in onNotify as a map keyed by that same path, and query
        // results are handled in onResult.
        IT.queryBitmap(new MSDKInnerCallback<HashMap<String, Bitmap>>() {
            @Override
            public void onNotify(HashMap<String, Bitmap> data) {
                // An empty map or a missing bitmap under the requested path ends the share with an
                // error callback.
                if (!IT.isEmpty(data) && data.get(reqInfo.imagePath) != null) {

                    FileOutputStream outputStream = null;

                    try {
                        Bitmap bitmap = data.get(reqInfo.imagePath);

                        File saveFile = IT.getStoragePath(MSDKPlatform.getActivity(), "system-share");
                        if(saveFile == null){
                            MSDKLog.e("[ " + traceId + " ] failed to save image : " + reqInfo.imagePath);
                            IT.onPluginRetCallback(observerId, new MSDKRet(211, 3, -1, "failed to save image"), traceId);
                            return;
                        }

                        File shareFile = new File(saveFile, MSDKSystemShareFileName);
                        // Any stale copy is removed first so the stream writes a fresh file under
                        // the fixed temp name.
                        if(shareFile.exists()){
                            shareFile.delete();
                        }
                        outputStream = new FileOutputStream(shareFile);
                        // PNG is lossless, so the quality value 100 is ignored; a false return
                        // ends the share, and the finally block still closes the stream.
                        boolean compressRet = bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        if(!compressRet){
                            MSDKLog.e("[ " + traceId + " ] failed to save bitmap");
                            IT.onPluginRetCallback(observerId, new MSDKRet(211, 3, -1, "failed to save bitmap"), traceId);
                            return;
                        }

                        // imagePath on the caller's request object is overwritten with the saved
                        // file, so the local step reads that file instead of the URL;
                        // systemShareLocalImg then sends its own success or failure callback.
                        reqInfo.imagePath = shareFile.getAbsolutePath();
                        systemShareLocalImg(reqInfo, observerId, traceId);
                    } catch (Exception e) {
                        MSDKLog.e("[ " + traceId + " ] failed to compress bitmap : " + e.getMessage());
                        IT.onPluginRetCallback(observerId, new MSDKRet(211, 3, -1, "failed to compress bitmap" ), traceId);
                    }
                    finally {
                        // Closing is best-effort: a close error is only logged and no second
                        // callback is sent.
                        if(outputStream != null){
                            try {
                                outputStream.close();
                            } catch (Exception exception) {
                                MSDKLog.e("close output stream error : " + exception.getMessage());
                            }
                        }
                    }
                }
                else {
                    MSDKLog.e("[ " + traceId + " ] failed to deal image : " + reqInfo.imagePath);
                    IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "failed to deal image"), traceId);
                }
            }
            @Override
            public void onResult(MSDKRet ret) {
                MSDKLog.d("[ " + traceId + " ] queryBitmap onResult : " + ret.toString()); 
                ret.methodNameID = 211;
                IT.onPluginRetCallback(observerId, ret, traceId);
            }
        }, reqInfo.imagePath);
    }

    /**
     * imagePath must name an existing file; a missing file ends with an error callback before any
     * Uri is built.
     */
    public void systemShareLocalImg(MSDKFriendReqInfo reqInfo, int observerId, final String traceId) {
        MSDKLog.d("[ " + traceId + " ] systemShareLocalImg with args reqInfo : " + reqInfo.toString() + ", observerId : " + observerId);

        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("image/*");

        File shareFile = new File(reqInfo.imagePath);
        if(!shareFile.exists()){
            MSDKLog.e("[ " + traceId + " ] systemShareImg failed, imagePath : " + shareFile.getAbsolutePath()  + " is not exist");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "imagePath is not exist"), traceId);
            return;
        }

        Uri contentUri = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){ // Android 6.0 及以上通过 FileProvider 生成 Uri
            // The authority is built at run time, so a package com.example.game yields
            // com.example.game.system.provider.
            String providerAuth = MSDKPlatform.getActivity().getApplication().getPackageName() + MSDK_SYSTEM_FILE_PROVIDER;
            MSDKLog.d("[ " + traceId + " ] providerAuth path : " + providerAuth);

            contentUri = FileProvider.getUriForFile(MSDKPlatform.getActivity(), providerAuth, shareFile);
        }else{
            // Below API 23 the Uri is the file: Uri of the path.
            contentUri = Uri.fromFile(shareFile);
        }

        if (contentUri != null) {
            MSDKLog.d("[ " + traceId + " ]" + "imagePath is : " + reqInfo.imagePath + " and uri is : " + contentUri);
            // The Uri goes in EXTRA_STREAM, where ACTION_SEND targets read attached content.
            intent.putExtra(Intent.EXTRA_STREAM, contentUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // 临时赋予读取Uri的权限
        } else {
            MSDKLog.e("[ " + traceId + " ] systemShareImg failed, uri is null");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 11, -1, "uri is null"), traceId);
            return;
        }

        Activity mActivity = MSDKPlatform.getActivity();
        // Success is reported once the chooser is started, with the same callback shape as
        // systemShareText.
        if(mActivity != null) {
            mActivity.startActivity(Intent.createChooser(intent, reqInfo.title == null ? "" : reqInfo.title));
            MSDKLog.d("[ " + traceId + " ] systemShareImg success ");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 0, -1), traceId);
        }else{
            MSDKLog.e("[ " + traceId + " ] systemShareImg failed, execute MSDKPlatform.initialize() first!");
            IT.onPluginRetCallback(observerId, new MSDKRet(211, 17, -1), traceId);
        }
    }
}
