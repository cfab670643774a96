/*
 * Provides the SDK's shared static helpers: settings from the MSDKConfig.ini asset, loading,
 * scaling and saving bitmaps, package, device and permission queries, JSON field reads, URL
 * building, reading a channel ID or token from the app's own APK, and routing plugin results to
 * registered observers. Config reads go through one lazily filled, synchronized Properties cache,
 * so every getConfig overload returns its default until MSDKPlatform has an activity and the asset
 * has been read. queryBitmap is the asynchronous path: it hands URL paths to httpGet, whose worker
 * thread fills the shared result map and fires the callback when the last pending download ends.
 * Most getters catch failures and return an empty string, -1, 0 or false instead of throwing.
 */
package com.tencent.gcloud.msdk.tools;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Patterns;

import com.tencent.gcloud.msdk.api.MSDKPlatform;
import com.tencent.gcloud.msdk.api.MSDKRet;
import com.tencent.gcloud.msdk.api.friend.MSDKFriendReqInfo;
import com.tencent.gcloud.msdk.core.MSDKInnerCallback;
import com.tencent.gcloud.msdk.core.friend.IFriend;
import com.tencent.gcloud.msdk.tools.apkchannel.v1.ApkExternalInfoTool;
import com.tencent.gcloud.msdk.tools.apkchannel.v2.ApkChannelTool;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for config lookups, images, app and device info, JSON fields and URLs. No native
 * library ships with this build: the config, result, download and report methods the SDK calls
 * have Java bodies here, and the remaining native declarations are not called.
 */
public class IT {

    /**
     * True only when MSDK_DEBUG reads "1"; before the config can be read the default "0" applies
     * and this is false.
     */
    public static boolean isDebug() {
        return getConfig("MSDK_DEBUG", false);
    }

    public static void showEnvAlert(final String alertString) {
        if (MSDKPlatform.getActivity() == null) {
            MSDKLog.e("MSDKPlatform.getActivity() is null");
            return;
        }

        // Handler() binds to the calling thread's Looper, so this must be called on a Looper
        // thread. The activity is fetched again after the 3 s delay and checked for being gone,
        // finishing or destroyed before the dialog is shown.
        new android.os.Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (MSDKPlatform.getActivity() == null) {
                    MSDKLog.e("MSDKPlatform.getActivity() is null");
                    return;
                }
                AlertDialog.Builder dialog = new AlertDialog.Builder(MSDKPlatform.getActivity());
                dialog.setTitle("提示");
                dialog.setCancelable(false);
                dialog.setMessage(alertString);
                dialog.setPositiveButton("确定", null);
                if (!MSDKPlatform.getActivity().isFinishing() && !MSDKPlatform.getActivity().isDestroyed()) {
                    dialog.show();
                }
            }
        }, 3000);
    }

    /**
     * With no app that handles ACTION_VIEW for the parsed Uri, or no current activity, this only
     * logs and opens nothing.
     */
    public static void openDeepLink(String url) {
        Activity activity = MSDKPlatform.getActivity();

        if (activity != null) {
            MSDKLog.d("openDeepLink : " + url);
            Intent intent = new Intent(Intent.ACTION_VIEW);
            Uri uri = Uri.parse(url);
            intent.setData(uri);
            try {
                activity.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                MSDKLog.e("no app opens " + url);
            }
        } else {
            MSDKLog.e("MSDKPlatform.getActivity() is null");
        }
    }

    /**
     * 获取可自动排序的MAP 往当前MAP中添加元素以后，将自动按照字字符串顺序排序
     *
     * @return 可自动排序的MAP
     */
    public static Map<String, String> getSortableMap() {
        // Keys are ordered by String.compareTo, which compares UTF-16 code units, so "B" sorts
        // before "a"; a null key throws NullPointerException from the comparator.
        return new TreeMap<String, String>(new Comparator<String>() {
            @Override
            public int compare(String obj1, String obj2) {
                return obj1.compareTo(obj2);
            }
        });
    }

    /**
     * Maps each path to a bitmap and reports the whole map through one onNotify call. A local file
     * is decoded at once, a web URL is downloaded through httpGet, and anything else is read as a
     * content Uri through MediaStore; empty paths get no entry and duplicate paths share one key.
     * With no URL paths the callback fires before this method returns; otherwise it fires on the
     * worker thread of the last download to finish.
     */
    public static void queryBitmap(final MSDKInnerCallback<HashMap<String, Bitmap>> callback, final String... paths) {
        MSDKLog.d("[ " + callback.getInvokeSeqId() + " ] path : " + Arrays.deepToString(paths));

        try {
            final int length = paths.length;
            // 前 length 位标记各路径是否已处理完，最后一位标记是否已遍历完所有路径
            final boolean isCanCallbackNow[] = new boolean[length + 1];
            for (int i = 0; i < length; i++) {
                isCanCallbackNow[i] = true;
            }
            isCanCallbackNow[length] = false;

            final HashMap<String, Bitmap> bitmapHashMap = new HashMap<String, Bitmap>();
            for (int index = 0; index < length; index++) {
                final String path = paths[index];
                // The all-paths-visited flag is raised only as the loop reaches the last path, so
                // a download that finishes while earlier paths are still being handled cannot fire
                // the callback early.
                if (index == length - 1) {
                    isCanCallbackNow[length] = true;
                }

                if (isNonEmpty(path)) {
                    File file = new File(path);
                    if (file.isFile()) {
                        BitmapFactory.Options opt = new BitmapFactory.Options();
                        opt.inJustDecodeBounds = true;
                        BitmapFactory.decodeFile(path, opt);
                        // The bounds-only decode reads the size without allocating pixels; an
                        // image wider or taller than 2560, e.g. 3000x2000, gets a null entry
                        // instead of being decoded.
                        if (opt.outWidth > 2560 || opt.outHeight > 2560) {
                            MSDKLog.e("[ " + callback.getInvokeSeqId() + " ] current image size is " + opt.outWidth + " * " + opt.outHeight + " bigger than 2560 * 2560");
                            bitmapHashMap.put(path, null);
                        } else {
                            Bitmap bitmap = BitmapFactory.decodeFile(path);
                            bitmapHashMap.put(path, bitmap);
                        }
                    } else {
                        if (Patterns.WEB_URL.matcher(path).matches()) {
                            // This path stays pending until its download callback runs, which
                            // keeps the synchronous callback below from firing.
                            isCanCallbackNow[index] = false;
                            final int curIndex = index;
                            httpGet(path, new MSDKInnerCallback<byte[]>() {
                                @Override
                                public void onNotify(byte[] obj) {
                                    Bitmap bitmap = null;
                                    if (obj != null && obj.length > 0) {
                                        bitmap = BitmapFactory.decodeByteArray(obj, 0, obj.length);
                                    } else {
                                        MSDKLog.d("[ " + callback.getInvokeSeqId() + " ] image from url is empty");
                                    }

                                    bitmapHashMap.put(path, bitmap);
                                    isCanCallbackNow[curIndex] = true;
                                    boolean isCallback = true;
                                    // Runs on the download thread; the callback fires only when
                                    // every path is done and the loop has already passed the last
                                    // path.
                                    for (int j = 0; j < length; j++) {
                                        if (!isCanCallbackNow[j]) {
                                            isCallback = false;
                                        }
                                    }
                                    if (isCallback && isCanCallbackNow[length]) {
                                        callback.onNotify(bitmapHashMap);
                                    }
                                }

                                @Override
                                public void onResult(MSDKRet result) {
                                    // A failed download maps to null like an empty one.
                                    onNotify(null);
                                }
                            });
                        } else {
                            try {
                                Uri imageUri = Uri.parse(path);
                                // Needs a current activity for its ContentResolver; any failure
                                // here is logged and leaves no entry for this path, unlike the
                                // null entries of the other branches.
                                Bitmap bitmap = MediaStore.Images.Media.getBitmap(MSDKPlatform.getActivity().getContentResolver(), imageUri);
                                bitmapHashMap.put(path, bitmap);
                            } catch (Exception e) {
                                MSDKLog.e("[ " + callback.getInvokeSeqId() + " ] " + e.getMessage());
                            }
                        }
                    }
                }
            }
            // Any URL still pending keeps this false and leaves the callback to the last download;
            // an empty paths array reports an empty map here.
            boolean isCallback = true;
            for (int j = 0; j < length; j++) {
                if (!isCanCallbackNow[j]) {
                    isCallback = false;
                }
            }
            if (isCallback) {
                callback.onNotify(bitmapHashMap);
            }
        } catch (OutOfMemoryError ex) {
            // An OutOfMemoryError while decoding reports code 11 through onResult and no map is
            // delivered.
            callback.onResult(new MSDKRet(11, -1, "out of memory" + ex.getMessage()));
        }
    }

    /**
     * 保存Bitmap到内存卡
     *
     * @param picName   图片文件名前缀
     * @param picFolder 图片保存的文件夹名字
     */
    public static File saveBitmapToLocal(Context context, Bitmap bt, String picFolder, String picName, int quality) {
        File dir = getStoragePath(context, picFolder);
        // The file name is picName, then the millisecond clock, then ".jpeg", so repeated saves
        // with the same prefix normally get distinct files.
        File imageFile = new File(dir, picName + System.currentTimeMillis() + ".jpeg");
        try {
            FileOutputStream fos = new FileOutputStream(imageFile);
            // Quality is clamped to 1..100 before compressing, e.g. 0 becomes 1 and 150 becomes
            // 100.
            if (quality < 1) {
                quality = 1;
            }
            if (quality > 100) {
                quality = 100;
            }
            bt.compress(Bitmap.CompressFormat.JPEG, quality, fos);
            // The bitmap is recycled right after compressing, so the caller must not draw or reuse
            // bt after this call.
            bt.recycle();
            fos.close();
        } catch (FileNotFoundException fileNotFoundException) {
            MSDKLog.e("saveBitmapTo " + picFolder + " : " + fileNotFoundException.getMessage());
        } catch (IOException ioException) {
            MSDKLog.e("saveBitmapTo " + picFolder + " : " + ioException.getMessage());
        }
        // The File is returned even when opening or writing failed, so the caller should check
        // that it exists.
        return imageFile;
    }

    /**
     * Uses a folder under the internal getFilesDir only when external storage is not mounted and
     * is removable; otherwise it uses the app's folder from getExternalFilesDir. A failed mkdir is
     * only logged and the File is still returned.
     */
    public static File getStoragePath(Context context, String folder) {
        File dir;
        if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) &&
                Environment.isExternalStorageRemovable()) {
            File filePath = context.getFilesDir();
            dir = new File(filePath, folder);
            if (!dir.exists()) {
                boolean mk = dir.mkdir();
                if (!mk) {
                    MSDKLog.d("make dir " + folder + " failed.");
                }
            }
        } else {
            dir = context.getExternalFilesDir(folder);
        }
        return dir;
    }

    /**
     * size is a pixel area, and its square root is the target side: 1,000,000 gives 1000. The
     * larger of the two ratios is used, so the shorter side ends at that target and the aspect
     * ratio is kept. For example, 2000x4000 scales by 0.5 to 1000x2000. The scale is at most 1, so
     * an image whose shorter side is already below the target is never enlarged.
     */
    public static Bitmap imageCompress(Bitmap image, int size) {
        double shortestSize = Math.sqrt(size);
        // When neither side exceeds the target the same bitmap is returned; a 500x2000 image with
        // target 1000 passes this check, but its scale is capped at 1.0, so its size does not
        // change.
        if (image.getWidth() > shortestSize || image.getHeight() > shortestSize) {
            Matrix matrix = new Matrix();
            double widthScale = shortestSize / image.getWidth();
            double heightScale = shortestSize / image.getHeight();
            double scale = Math.min(Math.max(widthScale, heightScale), 1.0);
            matrix.postScale((float) scale, (float) scale);
            image = Bitmap.createBitmap(image, 0, 0, image.getWidth(), image.getHeight(), matrix, true);
        }
        return image;
    }

    static public native String createSequenceId();

    /**
     * 根据指定的属性名(属性类型，包名)在资源中查找对应ID
     *
     * @param res     由调用 getResources() 生成出的 Resources 实例
     * @param name    资源名称
     * @param attr    属性名(属性类型如layout、mipmap)等
     * @param pkgName 包名
     * @return 对应的ID
     */
    public static int loadIdByResource(Resources res, String name, String attr, String pkgName) {
        // getIdentifier gives 0 when nothing matches; the stack trace is printed only as a log and
        // 0 is still returned to the caller.
        int id = res.getIdentifier(name, attr, pkgName);
        if (0 == id) {
            new Exception(String.format("Resources %s [type = %s, pkg = %s] is not found", name, attr, pkgName)).printStackTrace();
        }
        return id;
    }

    private static final String CONFIG_FILE = "MSDKConfig.ini";
    private static Properties sConfig = null;

    /**
     * The MSDKConfig.ini asset, read once the activity is there; null before that or when the
     * file can't be read.
     */
    private static synchronized Properties config() {
        // A failed read leaves sConfig null, so the next call tries again; once loaded, the same
        // Properties object serves every later lookup, and synchronized keeps concurrent first
        // calls from loading it twice.
        if (sConfig == null && MSDKPlatform.getActivity() != null) {
            try {
                InputStream inputStream = MSDKPlatform.getActivity().getApplicationContext().getAssets().open(CONFIG_FILE);
                Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();
                sConfig = properties;
            } catch (IOException e) {
                MSDKLog.e("read " + CONFIG_FILE + " failed : " + e.getMessage());
            }
        }
        return sConfig;
    }

    /**
     * Only "1" in the config is true; an absent key gives defVal.
     */
    static public boolean getDebugConfig(String key, boolean defVal) {
        String val = getConfig(key, (String) null);
        return val == null ? defVal : "1".equals(val);
    }

    static public String getConfig(String key, String defVal) {
        Properties properties = config();
        if (properties == null) {
            return defVal;
        }
        String val = properties.getProperty(key);
        // Values are trimmed, so "1 " counts as "1" in the boolean overloads and " 5" parses as 5
        // in the numeric ones.
        return val == null ? defVal : val.trim();
    }

    public static boolean getConfig(String key, boolean defVal) {
        // Only "1" is true, so "true" or "yes" read false; an absent key falls back to defVal
        // encoded as "1" or "0".
        String val = getConfig(key, defVal ? "1" : "0");
        return "1".equals(val);
    }

    public static int getConfig(String key, int defVal) {
        String val = getConfig(key, String.valueOf(defVal));
        try {
            return Integer.parseInt(val);
        } catch (NumberFormatException nfe) {
            MSDKLog.d("catch exception : " + nfe.getMessage());
        }
        // A value that isn't a decimal int, e.g. "abc" or "3000000000", gives -1 rather than
        // defVal.
        return -1;
    }

    public static long getConfig(String key, long defVal) {
        String val = getConfig(key, String.valueOf(defVal));
        try {
            return Long.parseLong(val);
        } catch (NumberFormatException nfe) {
            MSDKLog.d("catch exception : " + nfe.getMessage());
        }
        // A value that isn't a decimal long, e.g. "12.5", gives -1 rather than defVal.
        return -1;
    }

    /**
     * Starts the activity named by MSDK_GAME_ACTIVITY_CLASS_NAME, read through Meta.readFromAppLN,
     * or the package's launcher activity when that name is empty, carrying inIntent's extras, and
     * then finishes curActivity.
     */
    public static void goBackToMainActivity(Activity curActivity, Intent inIntent) {
        String className = Meta.readFromAppLN(curActivity, "MSDK_GAME_ACTIVITY_CLASS_NAME", "");
        MSDKLog.d("custom main activity : " + className);

        Intent desIntent;

        if (isNonEmpty(className)) {
            desIntent = new Intent();
            desIntent.setClassName(curActivity, className);
        } else {
            PackageManager pm = curActivity.getPackageManager();
            String packageName = curActivity.getPackageName();
            desIntent = pm.getLaunchIntentForPackage(packageName);
            if (desIntent == null) {
                MSDKLog.e("getLaunchIntentForPackage return null, please check AndroidManifest.xml!");
                return;
            }
        }

        // setFlags replaces any flags the launch intent already carried, so it has to come before
        // addFlags, which ORs RESET_TASK_IF_NEEDED into the result.
        desIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        desIntent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        if (inIntent != null) {
            // putExtras(Intent) copies only inIntent's extras, not its action or data.
            desIntent.putExtras(inIntent);
        }

        curActivity.startActivity(desIntent);
        // Finishing after startActivity takes curActivity off the back stack once the target is
        // launched.
        curActivity.finish();
    }

    static public native String getChannelOpenID();

    /**
     * The body only writes the report fields to the debug log.
     */
    static public void reportNative(String prodName, String pluginVer, String plugBuild, String msdkBuild,
                                    String clsName, String uiName, int lineNum, String plat, String seqId) {
        MSDKLog.d("[ " + seqId + " ] report prodName : " + prodName + ", pluginVer : " + pluginVer
                + ", plugBuild : " + plugBuild + ", msdkBuild : " + msdkBuild + ", at " + clsName + "."
                + uiName + ":" + lineNum + ", plat : " + plat);
    }

    static public void reportLog(String prodName, String plat, String seqId) {
        // The class, method and line come from a Trace built inside this method; prodName and plat
        // are passed through and the three version fields are null.
        Trace trace = new Trace();
        reportNative(prodName, null, null, null, trace.clazzName, trace.methodName, trace.lineNum, plat, seqId);
    }

    static public void reportPlugin(String pluginVer, String plugBuild, String msdkBuild, String plat, String seqId) {
        Trace trace = new Trace();
        // Trace's class name fills both the product name and the class argument.
        reportNative(trace.clazzName, pluginVer, plugBuild, msdkBuild, trace.clazzName, trace.methodName, trace.lineNum, plat, seqId);
    }

    /**
     * Bundle 转化成 json
     *
     * @param bundle 待转化的 Bundle
     * @return 返回转化后的JSON字符串
     */
    public static String bundleToJson(Bundle bundle) {
        // A null bundle gives "{}"; a value JSONObject.put rejects is logged and skipped while the
        // remaining keys are still written.
        JSONObject json = new JSONObject();
        if (bundle != null) {
            Set<String> keys = bundle.keySet();
            for (String key : keys) {
                try {
                    json.put(key, bundle.get(key));
                } catch (JSONException ex) {
                    MSDKLog.e(ex.getMessage());
                }
            }
        }
        return json.toString();
    }

    public static String getAppName(Context context) {
        String appName = "";
        if (context != null) {
            try {
                PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                // Takes packageName from PackageInfo, so the result is the package name, not a
                // display label; empty for a null context or a failed lookup.
                appName = packInfo.packageName;
            } catch (Exception e) {
                MSDKLog.e(e.getMessage());
            }
        }
        return appName;
    }

    /***
     * 从 apk 文件中读取渠道号
     * @return channelID，未读取到时返回 "00000000"
     */
    public static String getConfigChannelID(String seqId) {
        String Comment = null;
        Activity act = MSDKPlatform.getActivity();
        // Needs a current activity; its package code path is the APK file scanned for the channel.
        String apkSelfFilePath = act.getPackageCodePath();
        try {
            // Both flags default to true, and the V3 and V2 branches call the same
            // ApkChannelTool.readChannel; the ApkExternalInfoTool reader runs only when both flags
            // read something other than "1".
            if (getConfig("MSDK_V3_SIGN_ENABLE", true)) {
                MSDKLog.d("[ " + seqId + "] V3SigningEnabled:true");
                Comment = ApkChannelTool.readChannel(apkSelfFilePath);
            } else if (getConfig("MSDK_V2_SIGN_ENABLE", true)) {
                MSDKLog.d("[ " + seqId + "] V2SigningEnabled:true");
                Comment = ApkChannelTool.readChannel(apkSelfFilePath);
            } else {
                MSDKLog.d("[ " + seqId + "] V3 and V2 SigningEnabled:false");
                Comment = ApkExternalInfoTool.readChannelId(new File(apkSelfFilePath));
            }
            MSDKLog.d("[ " + seqId + " Comment: " + Comment);
        } catch (IOException e) {
            e.printStackTrace();
            MSDKLog.d("[ " + seqId + " Read apk file for channelId Error");
        }
        // An IOException, null or empty result falls back to "00000000".
        if (isNonEmpty(Comment)) {
            return Comment;
        } else {
            MSDKLog.d("[ " + seqId + " nothing read from apk, so return 00000000");
            return "00000000";
        }
    }

    public static String getAdjustTrackerToken() {
        String Comment = null;
        Activity act = MSDKPlatform.getActivity();
        String apkSelfFilePath = act.getPackageCodePath();
        try {
            // Only the V2 flag is consulted here; any value other than "1" selects the
            // ApkExternalInfoTool reader, and a read error or empty token gives "".
            if (getConfig("MSDK_V2_SIGN_ENABLE", true)) {
                MSDKLog.d("V2SigningEnabled: true");
                Comment = ApkChannelTool.readAdjustTrackerToken(apkSelfFilePath);

            } else {
                MSDKLog.d("V2SigningEnabled: false");
                Comment = ApkExternalInfoTool.readAdjustTrackerToken(new File(apkSelfFilePath));
            }
            MSDKLog.d("Comment: " + Comment);
        } catch (IOException e) {
            e.printStackTrace();
            MSDKLog.d("Read apk file for adjust tracker token error");
        }
        if (isNonEmpty(Comment)) {
            return Comment;
        } else {
            MSDKLog.d("nothing read from apk, so return empty");
            return "";
        }
    }

    public static String getAppVersion(String packageName) {
        String version = "";
        try {

            // Without a current activity, or when packageName is not installed, the result stays
            // an empty string.
            if (MSDKPlatform.getActivity() != null) {
                version = MSDKPlatform.getActivity().getPackageManager().getPackageInfo(packageName, 0).versionName;
            }
        } catch (Exception e) {
            MSDKLog.d("get app version failed : " + e.getMessage());
        }
        return version;
    }


    static public native void notifyNetworkChanged(int notifyType);

    /**
     * Hands the result to the observer the game registered for observerID. A web page's share or
     * send request (observer 404, methodNameID 414) goes instead to its channel's friend plugin,
     * which answers the friend observer 201.
     */
    static public void onPluginRetCallback(int observerID, MSDKRet retCallback, String seqId) {
        MSDKLog.d("[ " + seqId + " ] observer " + observerID + " ret : " + retCallback);
        if (observerID == 404 && retCallback.methodNameID == 414) {
            String json = retCallback.extraJson;
            // The plugin class name is built from the JSON's channel field, e.g. channel "Demo"
            // gives com.tencent.gcloud.msdk.friend.DemoFriend.
            IFriend friend = (IFriend) MSDKModules.getInstance().getChannelInstance(IFriend.class,
                    String.format("com.tencent.gcloud.msdk.friend.%sFriend", getJsonString(json, "channel")), seqId, false);
            try {
                MSDKFriendReqInfo reqInfo = new MSDKFriendReqInfo(json);
                // shareType 103 goes to sendMessage; any other value, including -1 for a missing
                // or unreadable field, goes to share.
                if (getJsonInt(json, "shareType") == 103) {
                    friend.sendMessage(reqInfo, seqId, 201);
                } else {
                    friend.share(reqInfo, seqId, 201);
                }
            } catch (JSONException e) {
                MSDKLog.e("[ " + seqId + " ] parse MSDKFriendReqInfo with json(" + json + ") error!");
            }
            return;
        }
        // With no observer registered for observerID the result is only logged and dropped.
        MSDKInnerCallback<MSDKRet> observer = MSDKPlatform.getObserver(observerID);
        if (observer == null) {
            MSDKLog.e("[ " + seqId + " ] no observer registered for " + observerID);
            return;
        }
        observer.onNotify(retCallback);
    }

    static public String getRetMsg(int retCode) {
        // Any code not listed gives "error " plus the code, e.g. 42 gives "error 42".
        switch (retCode) {
            case 0:
                return "success";
            case 2:
                return "user cancelled";
            case 3:
                return "system error";
            case 7:
                return "not supported";
            case 11:
                return "invalid argument";
            case 15:
                return "app not installed";
            case 16:
                return "app needs upgrade";
            case 17:
                return "not initialized";
            case 26:
                return "channel answered with an error";
            case 9999:
                return "third party error";
            case -1:
                return "unknown error";
            default:
                return "error " + retCode;
        }
    }

    /**
     * Downloads url on a worker thread: the body goes to onNotify, a failure to onNotify as null.
     */
    static public void httpGet(final String url, final MSDKInnerCallback callback) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] body;
                try {
                    // Connecting and reading each time out after 10 seconds, and a timeout ends in
                    // the null-body path.
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(10000);
                    connection.setReadTimeout(10000);
                    try {
                        // Any status other than 200, such as 204 or 404, is turned into an
                        // IOException, so the callback receives null rather than a body.
                        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                            throw new IOException("HTTP " + connection.getResponseCode());
                        }
                        InputStream in = connection.getInputStream();
                        ByteArrayOutputStream out = new ByteArrayOutputStream();
                        byte[] buffer = new byte[8192];
                        for (int n; (n = in.read(buffer)) != -1; ) {
                            out.write(buffer, 0, n);
                        }
                        in.close();
                        body = out.toByteArray();
                    } finally {
                        connection.disconnect();
                    }
                } catch (Exception e) {
                    MSDKLog.e("httpGet " + url + " failed : " + e.getMessage());
                    body = null;
                }
                // Runs on the worker thread, so callers such as queryBitmap get the body off the
                // thread that called httpGet.
                callback.onNotify(body);
            }
        }).start();
    }

    static public native byte[] getDecryptData(String encryptType, byte[] data);

    public static boolean isNonEmpty(String string) {
        // Length-based only: a string of spaces counts as non-empty.
        return string != null && string.length() > 0;
    }

    public static boolean isEmpty(String string) {
        return string == null || string.length() == 0;
    }

    public static boolean isEmpty(List list) {
        return list == null || list.isEmpty();
    }

    public static boolean isEmpty(Map map) {
        return map == null || map.isEmpty();
    }

    /**
     * Adds nothing to MetaDataUtils; its static helpers are reached as IT.Meta, as
     * goBackToMainActivity does with readFromAppLN.
     */
    public static class Meta extends MetaDataUtils {

    }


    /**
     * 获取IMEI
     *
     * @param context 上下文
     * @return 手机IMEI
     */
    @SuppressLint("MissingPermission")
    public static String getIMEI(Context context) {
        String imei = "";
        // Without READ_PHONE_STATE this returns "" before touching TelephonyManager; on an SDK or
        // target below 23 checkPermission reports the permission as held.
        if (!checkPermission(context, "android.permission.READ_PHONE_STATE")) {
            return imei;
        }

        try {
            TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            if (null != telephonyManager) {
                imei = telephonyManager.getDeviceId();
            }
        } catch (Exception e) {
            MSDKLog.d(e.getMessage());
        }
        // A null ID and the two fixed values listed here are all reported as an empty string, as
        // is any failure caught above.
        if (imei == null
                || imei.equals("000000000000000") || imei.equals("012345678912345")) {
            return "";
        }
        return imei;
    }

    public static String getAndroidId(Context context) {
        String androidId = "";
        if (context != null) {
            // A null context gives ""; Settings.Secure.getString can still return null, which is
            // logged and returned as is.
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        }
        MSDKLog.d("androidId is : " + androidId);
        return androidId;
    }


    /**
     * Each call parses json anew; empty or malformed json or a missing key gives "", and
     * non-string values come back in text form, e.g. 12 becomes "12".
     */
    public static String getJsonString(String json, String key) {
        if (isEmpty(json)) {
            return "";
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(key)) {
                return jsonObject.getString(key);
            }
        } catch (JSONException e) {
            MSDKLog.e(e.getMessage());
        }
        return "";
    }

    /**
     * -1 stands for empty or malformed json, a missing key or a value that can't be read as an
     * int, so a stored -1 looks the same.
     */
    public static int getJsonInt(String json, String key) {
        if (isEmpty(json)) {
            return -1;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(key)) {
                return jsonObject.getInt(key);
            }
        } catch (JSONException e) {
            MSDKLog.e(e.getMessage());
        }
        return -1;
    }

    /**
     * false covers empty or malformed json, a missing key and non-boolean values alike.
     */
    public static boolean getJsonBoolean(String json, String key) {
        if (isEmpty(json)) {
            return false;
        }

        try {
            JSONObject jsonObject = new JSONObject(json);
            if (jsonObject.has(key)) {
                return jsonObject.getBoolean(key);
            }
        } catch (JSONException e) {
            MSDKLog.e(e.getMessage());
        }
        return false;
    }


    /**
     * url拼装query串，在末尾追加参数，key为空时返回原url
     *
     * @return string
     */
    public static String addQueryParameter(String url, String key, String value) {
        try {
            // appendQueryParameter percent-encodes key and value and joins with & after any
            // existing query, e.g. "p?a=1" with key b and value "c d" becomes "p?a=1&b=c%20d"; any
            // exception returns url unchanged.
            if (isEmpty(key)) {
                return url;
            }
            Uri uri = Uri.parse(url);
            uri = uri.buildUpon().appendQueryParameter(key, value).build();
            return uri.toString();
        } catch (Exception e) {
            MSDKLog.e(e.getMessage());
        }

        return url;
    }

    public static int getTargetApi(Context context) {
        // 0 for a null context or a failed lookup, which checkPermission treats as a target below
        // 23.
        int targetSdk = 0;
        if (context != null) {
            try {
                PackageInfo packInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
                targetSdk = packInfo.applicationInfo.targetSdkVersion;
            } catch (PackageManager.NameNotFoundException nnfe) {
                MSDKLog.e(nnfe.getMessage());
            }
        }
        return targetSdk;
    }

    /**
     * 检查权限
     *
     * @param context    上下文
     * @param permission 需要检查的权限
     * @return 是否已获取指定权限
     */
    public static boolean checkPermission(Context context, String permission) {

        // Runtime permissions apply from API 23, so below that on the device or in the target SDK
        // this returns true without checking; a null context gives target 0 and so also returns
        // true here.
        if (Build.VERSION.SDK_INT < 23 || getTargetApi(context) < 23) {
            MSDKLog.d("Android version is below 6， returns true");
            return true;
        }

        MSDKLog.d("Android version is up 6, check permission");

        if (context == null) {
            MSDKLog.e("context is null, return false");
            return false;
        }

        int permissionResult = context.checkSelfPermission(permission);
        MSDKLog.d("Permission " + permission + " check result:" + permissionResult);
        return (permissionResult == PackageManager.PERMISSION_GRANTED);
    }

}
