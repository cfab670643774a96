package com.tencent.gcloud.msdk.tools;

/**
 * Tells whether the SDK's native library is loaded. This build ships no native library for it, so
 * logging and the IT tools stay on their Java paths.
 */
public class NDKHelper {
    public static boolean mIsLoadedSO = false;
}
