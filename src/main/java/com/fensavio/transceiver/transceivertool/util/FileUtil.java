/*
 * File helpers that take paths as strings: existence and size checks, whole-file reads, the app's
 * files folder, directory creation, single-file zipping and deletion.
 */
package com.fensavio.transceiver.transceivertool.util;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class FileUtil {

    public static boolean checkFileExsits(String path) {
        // Returns false for null and for a directory, since only a regular file counts.
        return path != null && new File(path).isFile();
    }

    public static long getFileSize(String path) {
        // File.length is 0 for a missing file, so check existence first to tell the two apart.
        return new File(path).length();
    }

    public static byte[] file2ByteArray(String path) throws IOException {
        // Reads the whole file into memory at once.
        return Files.readAllBytes(new File(path).toPath());
    }

    /**
     * The app's external files folder, or its internal one when there is no external storage.
     */
    public static String getExFileDir(Context context) {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            dir = context.getFilesDir();
        return dir.getAbsolutePath();
    }

    public static boolean createDirs(String path) {
        File dir = new File(path);
        // Returns true when the folder already exists; mkdirs also creates any missing parents.
        return dir.isDirectory() || dir.mkdirs();
    }

    /**
     * Zips one file into zipPath, as a single entry named after the file.
     */
    public static boolean compress(String srcPath, String zipPath) {
        File src = new File(srcPath);
        try (FileInputStream in = new FileInputStream(src);
             ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipPath))) {
            out.putNextEntry(new ZipEntry(src.getName()));
            byte[] buffer = new byte[8192];
            int len;
            // The loop ends when read returns -1 at end of stream.
            while ((len = in.read(buffer)) > 0)
                out.write(buffer, 0, len);
            // closeEntry and the close of the streams finish the archive, which is not complete
            // before they run.
            out.closeEntry();
            return true;
        } catch (IOException ex) {
            LogUtil.e("ENQSDK", ex.toString());
            return false;
        }
    }

    public static boolean deleteFile(String path) {
        // Returns false when nothing was deleted, and that includes a missing file.
        return new File(path).delete();
    }
}
