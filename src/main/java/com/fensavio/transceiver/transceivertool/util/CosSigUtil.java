/*
 * Random UUIDs, which localTaskApi uses as the task id, and MD5 hex digests of byte arrays.
 */
package com.fensavio.transceiver.transceivertool.util;

import java.security.MessageDigest;
import java.util.UUID;

public class CosSigUtil {

    public static String getUUID() {
        return UUID.randomUUID().toString();
    }

    /**
     * Lower-case hex MD5 of the bytes, 32 characters; "" when the digest is unavailable.
     */
    public static String md5(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data))
                hex.append(String.format("%02x", b & 0xff));
            return hex.toString();
        } catch (Exception ex) {
            LogUtil.e("ENQSDK", ex.toString());
            return "";
        }
    }
}
