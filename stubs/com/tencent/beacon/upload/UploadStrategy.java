/*
 * Stand-in for the Beacon analytics SDK's upload strategy flags, which this build does not ship:
 * the flags are only kept, and UserAction logs them at its start.
 */
package com.tencent.beacon.upload;

public class UploadStrategy {
    public static boolean DEFAULT_SENSOR_ENABLE = false;
    public static boolean DEFAULT_CC_ENABLE = false;
    public static boolean DEFAULT_PAGE_PATH_ENABLE = false;
    public static boolean IS_COLLECT_MAC = false;
}
