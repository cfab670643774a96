/*
 * Writes SDK debug and error messages under the tag MSDK, prefixed with the calling file, method
 * and line, through native log functions when NDKHelper reports its library loaded and through
 * android.util.Log otherwise. Output is gated by MSDK_DEBUG in the MSDKConfig.ini asset, which
 * this class reads and caches on its own, apart from IT's config cache.
 */
package com.tencent.gcloud.msdk.tools;

import android.app.Activity;
import android.util.Log;

import com.tencent.gcloud.msdk.api.MSDKPlatform;

import java.io.InputStream;
import java.util.Properties;

public class MSDKLog {

    private static final String LOG_TAG = "MSDK";
    private static final int ERROR = Log.ERROR;
    private static final int DEBUG = Log.DEBUG;
    private static final int INFO = Log.INFO;
    private static final int WARN = Log.WARN;
    /**
     * Index into getStackTrace's array meant to reach past this class's own logging frames to the
     * code that called d or e; adding or removing a call between d or e and initStackTraceLogInfo
     * shifts which frame is reported.
     */
    private static final int STACK_TRACE_DEEP = 5;
    private static Boolean isDebug = null;

    private static class LogInfo {
        String logClassName = "Unknown";
        String logMethodName = "Unknown";
        int logLineNumber = -1;

        @Override
        public String toString() {
            // Produces a prefix such as "[ (IT.java:101) openDeepLink] : ".
            return "[ (" + logClassName + ":" + logLineNumber + ") " + logMethodName + "] : ";
        }
    }

    private static boolean isEnable() {
        if (isDebug == null) {
            // A failed read, including having no activity yet, leaves isDebug null, so each later
            // log call retries the read and prints nothing until it succeeds.
            try {
                Activity activity = MSDKPlatform.getActivity();
                InputStream inputStream = activity.getApplicationContext().getResources().getAssets().open("MSDKConfig.ini");
                Properties properties = new Properties();
                try {
                    properties.load(inputStream);
                } finally {
                    inputStream.close();
                }
                String val = properties.getProperty("MSDK_DEBUG");
                isDebug = val != null && val.equals("1");
            } catch (Exception e) {
                Log.e(LOG_TAG, "when read config file, " + e.getMessage());
            }
        }

        // isDebug is boxed via Boolean.valueOf, which returns the shared Boolean.TRUE, so this
        // identity check holds for "1" and a still-null value reads as false.
        return isDebug == Boolean.TRUE;
    }

    private static LogInfo initStackTraceLogInfo(int stackIndex) {
        LogInfo logInfo = new LogInfo();
        StackTraceElement[] stackTrace;

        try {
            stackTrace = Thread.currentThread().getStackTrace();
        } catch (Exception e) {
            return logInfo;
        }

        if (stackTrace == null || stackIndex < 0 || stackIndex >= stackTrace.length) {
            return logInfo;
        }

        String className = stackTrace[stackIndex].getClassName();
        logInfo.logMethodName = stackTrace[stackIndex].getMethodName();
        logInfo.logLineNumber = stackTrace[stackIndex].getLineNumber();

        // A class name without a dot leaves logClassName as "Unknown"; inner classes keep their $
        // part, e.g. IT$1.java.
        int lastSplitPos = className.lastIndexOf('.');
        if (lastSplitPos != -1) {
            logInfo.logClassName = className.substring(lastSplitPos + 1) + ".java";
        }
        return logInfo;
    }

    private static void printLog(String text, int logType) {


        if (!isEnable()) {
            return;
        }

        if (IT.isEmpty(text)) {
            return; // no more work needed
        }

        LogInfo logInfo = initStackTraceLogInfo(STACK_TRACE_DEEP);
        // text.getBytes() uses the platform default charset; only DEBUG and ERROR reach any
        // output, and other types are dropped on both paths.
        if (NDKHelper.mIsLoadedSO) {
            switch (logType) {
                case DEBUG:
                    d(LOG_TAG, logInfo.logClassName, logInfo.logMethodName, logInfo.logLineNumber, text.getBytes());
                    break;
                case ERROR:
                    e(LOG_TAG, logInfo.logClassName, logInfo.logMethodName, logInfo.logLineNumber, text.getBytes());
                    break;
                default:
                    break;
            }
        } else {
            String output = logInfo.toString() + text;
            switch (logType) {
                case DEBUG:
                    Log.d(LOG_TAG, output);
                    break;
                case ERROR:
                    Log.e(LOG_TAG, output);
                    break;
                default:
                    break;
            }
        }
    }

    public static void d(String text) {
        printLog(text, DEBUG);
    }

    public static void e(String text) {
        printLog(text, ERROR);
    }

    private static native void d(String tag, String className, String methodName, int lineNumber, byte[] output);

    private static native void e(String tag, String className, String methodName, int lineNumber, byte[] output);


}
