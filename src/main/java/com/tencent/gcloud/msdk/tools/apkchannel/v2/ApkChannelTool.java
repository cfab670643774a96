package com.tencent.gcloud.msdk.tools.apkchannel.v2;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

/**
 * Reads values stored in the APK Signing Block, the id-value pairs that stand right before the
 * ZIP central directory (APK signature scheme v2/v3). A value is a UTF-8 string under its id.
 */
public class ApkChannelTool {

    private static final int CHANNEL_BLOCK_ID = 0x71777777;
    private static final int ADJUST_TRACKER_TOKEN_BLOCK_ID = 0x71777778;

    private static final long APK_SIG_BLOCK_MAGIC_LO = 0x20676953204b5041L; // "APK Sig "
    private static final long APK_SIG_BLOCK_MAGIC_HI = 0x3234206b636f6c42L; // "Block 42"
    private static final int EOCD_SIGNATURE = 0x06054b50;
    private static final int EOCD_MIN_SIZE = 22;

    /**
     * The channel in the signing block, or null when the APK has no signing block or no channel.
     */
    public static String readChannel(String apkPath) throws IOException {
        return readValue(apkPath, CHANNEL_BLOCK_ID);
    }

    public static String readAdjustTrackerToken(String apkPath) throws IOException {
        return readValue(apkPath, ADJUST_TRACKER_TOKEN_BLOCK_ID);
    }

    private static String readValue(String apkPath, int id) throws IOException {
        RandomAccessFile apk = new RandomAccessFile(apkPath, "r");
        try {
            long cdOffset = centralDirectoryOffset(apk);
            if (cdOffset < 32) {
                return null;
            }
            // The block ends with its size (uint64) and the 16-byte magic.
            ByteBuffer footer = read(apk, cdOffset - 24, 24);
            long blockSize = footer.getLong();
            if (footer.getLong() != APK_SIG_BLOCK_MAGIC_LO || footer.getLong() != APK_SIG_BLOCK_MAGIC_HI) {
                return null;
            }
            long blockStart = cdOffset - blockSize - 8;
            if (blockSize < 24 || blockStart < 0 || blockSize > Integer.MAX_VALUE) {
                throw new IOException("APK signing block size out of range : " + blockSize);
            }
            // The pairs stand between the leading size and the trailing size and magic.
            ByteBuffer pairs = read(apk, blockStart + 8, (int) (blockSize - 24));
            while (pairs.remaining() >= 12) {
                long length = pairs.getLong();
                if (length < 4 || length > pairs.remaining()) {
                    throw new IOException("APK signing block pair length out of range : " + length);
                }
                int pairId = pairs.getInt();
                byte[] value = new byte[(int) (length - 4)];
                pairs.get(value);
                if (pairId == id) {
                    return new String(value, StandardCharsets.UTF_8);
                }
            }
            return null;
        } finally {
            apk.close();
        }
    }

    private static long centralDirectoryOffset(RandomAccessFile apk) throws IOException {
        long fileSize = apk.length();
        if (fileSize < EOCD_MIN_SIZE) {
            throw new IOException("not a zip file");
        }
        // The end of central directory record is followed by a comment of at most 65535 bytes.
        int scan = (int) Math.min(fileSize, EOCD_MIN_SIZE + 0xffff);
        ByteBuffer tail = read(apk, fileSize - scan, scan);
        for (int pos = scan - EOCD_MIN_SIZE; pos >= 0; pos--) {
            if (tail.getInt(pos) == EOCD_SIGNATURE
                    && (tail.getShort(pos + 20) & 0xffff) == scan - EOCD_MIN_SIZE - pos) {
                return tail.getInt(pos + 16) & 0xffffffffL;
            }
        }
        throw new IOException("zip end of central directory not found");
    }

    private static ByteBuffer read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] data = new byte[length];
        file.seek(offset);
        file.readFully(data);
        return ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    }
}
