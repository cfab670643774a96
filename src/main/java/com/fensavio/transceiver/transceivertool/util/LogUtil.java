/*
 * Writes tagged messages to logcat and, once enabled, appends them to a log file. The static
 * logLevel and writeToFile are shared by every method: checkDebugLogFile opens the file stream and
 * turns on file output, setLevel and closeAllLogMode change the gates, and each of v, d, i, w and
 * e checks them, writes a timestamped line through writeLogToFile, then sends the message to
 * logcat prefixed with the calling class and method. With the default values nothing is logged at
 * all.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class LogUtil {
    /**
     * Each public log method has a threshold from these values and logs when logLevel is at or
     * above it, so a higher level turns on more methods: setLevel(INFO), which is 4, enables v, d
     * and i but not w or e, and ALLLOG (7) enables all five. NOLOG (1) is below every threshold.
     */
    private static final int NOLOG = 1;
    private static final int VERBOSE = 2;
    private static final int DEBUG = 3;
    private static final int INFO = 4;
    private static final int WARN = 5;
    private static final int ERROR = 6;
    private static final int ALLLOG = 7;


    private static int logLevel = NOLOG;
    private static boolean writeToFile = false;
    /**
     * Append stream to the file last opened by checkDebugLogFile; it is null until a file has been
     * opened.
     */
    private static FileOutputStream logOutputStream;

    /**
     * Returns the file-output flag after trying to enable it. A null path gives false, and a
     * missing or unreadable file leaves the flag as it was. An existing readable file turns file
     * output on, but if opening it throws, the flag goes back to false.
     */
    public static boolean checkDebugLogFile(String path) {
        if (path == null) {
            return false;
        }

        File logFile = new File(path);
        if (!logFile.exists() || !logFile.canRead()) {
            return writeToFile;
        }
        else {
            writeToFile = true;
            try {
                // Files over 10*1024*1024 = 10485760 bytes are emptied by deleting and recreating
                // them before the stream is opened in append mode.
                if (logFile.length() > 10 * 1024 * 1024) {
                    logFile.delete();
                    logFile.createNewFile();
                }
                // A stream from an earlier call is closed before the new one replaces it.
                if (logOutputStream != null) {
                    logOutputStream.close();
                }
                logOutputStream = new FileOutputStream(logFile, true);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                writeToFile = false;
            }
        }

        return writeToFile;
    }

    /**
     * Bytes use the platform default charset, and each line is flushed right away. Write errors
     * are only printed, and that line is dropped.
     */
    private static void writeLogToFile(String input) {
        try {
            if (logOutputStream != null) {
                logOutputStream.write(input.getBytes());
                logOutputStream.flush();
            }
        }
        catch (IOException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Any int is accepted; the thresholds above decide which methods each value enables.
     */
    public static void setLevel(int level) {
        logLevel = level;
    }

    public static void v(String tag, String msg) {
        // With file output on, the message goes to the file and to logcat whatever logLevel is.
        if (logLevel >= VERBOSE || writeToFile) {
            if (msg == null)
                msg = "";

            if (writeToFile) {
                String timeString = DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat());
                String fString = timeString + " " + tag + " : VERBOSE : " + msg + "\n";
                writeLogToFile(fString);
            }
            Throwable ex = new Throwable();
            StackTraceElement[] stackTrace = ex.getStackTrace();
            // Frame 0 is this method, so frame 1 is its caller. A call from
            // LocationUtil.refreshLocation logs "[LocationUtil.refreshLocation]msg"; a frame
            // without a file name gives the full class name.
            if (stackTrace.length > 1) {
                String className = stackTrace[1].getFileName() != null ? stackTrace[1].getFileName().replace(".java", "") : stackTrace[1].getClassName();
                String methodName = stackTrace[1].getMethodName();
                Log.v(tag, String.format("[%s.%s]%s", className, methodName, msg));
            } else {
                Log.v(tag, msg);
            }
        }
    }

    /**
     * Threshold DEBUG (3). The body matches v apart from the level label and the logcat call.
     */
    public static void d(String tag, String msg) {
        if (logLevel >= DEBUG || writeToFile) {
            if (msg == null)
                msg = "";

            if (writeToFile) {
                String timeString = DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat());
                String fString = timeString + " " + tag + " : DEBUG : " + msg + "\n";
                writeLogToFile(fString );
            }
            Throwable ex = new Throwable();
            StackTraceElement[] stackTrace = ex.getStackTrace();
            if (stackTrace.length > 1) {
                String className = stackTrace[1].getFileName() != null ? stackTrace[1].getFileName().replace(".java", "") : stackTrace[1].getClassName();
                String methodName = stackTrace[1].getMethodName();
                Log.d(tag, String.format("[%s.%s]%s", className, methodName, msg));
            } else {
                Log.d(tag, msg);
            }
        }
    }

    /**
     * Threshold INFO (4), with the same steps as v.
     */
    public static void i(String tag, String msg) {
        if (logLevel >= INFO || writeToFile) {
            if (msg == null)
                msg = "";

            if (writeToFile) {
                String timeString = DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat());
                String fString = timeString + " " + tag + " : INFO : " + msg + "\n";
                writeLogToFile(fString);
            }
            Throwable ex = new Throwable();
            StackTraceElement[] stackTrace = ex.getStackTrace();
            if (stackTrace.length > 1) {
                String className = stackTrace[1].getFileName() != null ? stackTrace[1].getFileName().replace(".java", "") : stackTrace[1].getClassName();
                String methodName = stackTrace[1].getMethodName();
                Log.i(tag, String.format("[%s.%s]%s", className, methodName, msg));
            } else {
                Log.i(tag, msg);
            }
        }
    }

    /**
     * Threshold WARN (5), with the same steps as v.
     */
    public static void w(String tag, String msg) {
        if (logLevel >= WARN || writeToFile) {
            if (msg == null)
                msg = "";

            if (writeToFile) {
                String timeString = DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat());
                String fString = timeString + " " + tag + " : WARN : " + msg + "\n";
                writeLogToFile(fString);
            }
            Throwable ex = new Throwable();
            StackTraceElement[] stackTrace = ex.getStackTrace();
            if (stackTrace.length > 1) {
                String className = stackTrace[1].getFileName() != null ? stackTrace[1].getFileName().replace(".java", "") : stackTrace[1].getClassName();
                String methodName = stackTrace[1].getMethodName();
                Log.w(tag, String.format("[%s.%s]%s", className, methodName, msg));
            } else {
                Log.w(tag, msg);
            }
        }
    }

    /**
     * Threshold ERROR (6), so when file output is off, only setLevel with 6 or more enables it.
     */
    public static void e(String tag, String msg) {
        if (logLevel >= ERROR || writeToFile) {
            if (msg == null)
                msg = "";

            if (writeToFile) {
                String timeString = DateUtil.getCurrentTime(DateUtil.DatePattern.PATTERN2.getFormat());
                String fString = timeString + " " + tag + " : ERROR : " + msg + "\n";
                writeLogToFile(fString);
            }
            Throwable ex = new Throwable();
            StackTraceElement[] stackTrace = ex.getStackTrace();
            if (stackTrace.length > 1) {
                String className = stackTrace[1].getFileName() != null ? stackTrace[1].getFileName().replace(".java", "") : stackTrace[1].getClassName();
                String methodName = stackTrace[1].getMethodName();
                Log.e(tag, String.format("[%s.%s]%s", className, methodName, msg));
            } else {
                Log.e(tag, msg);
            }
        }
    }

    /**
     * Turns off both gates. logOutputStream stays assigned, and the next checkDebugLogFile closes
     * it before opening a new one.
     */
    public static void closeAllLogMode() {
        logLevel = NOLOG;
        writeToFile = false;
    }
}
