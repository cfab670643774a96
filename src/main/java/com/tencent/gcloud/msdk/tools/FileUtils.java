package com.tencent.gcloud.msdk.tools;

import android.app.Activity;

import com.tencent.gcloud.msdk.api.MSDKPlatform;

import java.io.File;

/**
 * Files of the SDK.
 */
public class FileUtils {

    private static final String MSDK_FOLDER = "msdk";

    /**
     * The app's folder for the SDK's files, made when missing: under the internal files dir when
     * isInternal, else under the external files dir (the internal one when there is none).
     */
    public String filePathForMSDK(boolean isInternal) {
        Activity activity = MSDKPlatform.getActivity();
        File base = isInternal ? null : activity.getExternalFilesDir(null);
        if (base == null) {
            base = activity.getFilesDir();
        }
        File dir = new File(base, MSDK_FOLDER);
        if (!dir.exists() && !dir.mkdirs()) {
            MSDKLog.e("make dir " + dir.getAbsolutePath() + " failed");
        }
        return dir.getAbsolutePath();
    }

    /**
     * Deletes the folder and all it holds; true when it is gone.
     */
    public boolean deleteDir(File dir) {
        File[] children = dir.listFiles();
        if (children != null) {
            for (File child : children) {
                if (!deleteDir(child)) {
                    return false;
                }
            }
        }
        return dir.delete() || !dir.exists();
    }

    public static boolean isFileExist(String path) {
        return IT.isNonEmpty(path) && new File(path).isFile();
    }
}
