/*
 * Looks up one value in the app's manifest meta-data and returns it as text, or a default when it
 * can't.
 */
package com.tencent.gcloud.msdk.tools;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

/**
 * Reads the application's meta-data from the manifest.
 */
public class MetaDataUtils {

    public static String readFromAppLN(Context context, String key, String def) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            // Any stored type comes back through String.valueOf, so an integer entry 5 gives "5".
            // An absent key or a missing bundle gives def.
            if (metaData != null && metaData.get(key) != null) {
                return String.valueOf(metaData.get(key));
            }
        } catch (Exception e) {
            // Any failure, including an unknown package or a null context, is logged and ends in
            // def.
            MSDKLog.e("read meta-data " + key + " failed : " + e.getMessage());
        }
        return def;
    }
}
