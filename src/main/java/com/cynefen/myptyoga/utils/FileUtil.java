package com.cynefen.myptyoga.utils;

import android.content.Context;

import com.cynefen.myptyoga.global.MyApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * The app's working folders, without a trailing "/", created on demand. They live in the app's
 * own external files dir (no storage permission needed), or in internal storage when no external
 * storage is mounted.
 */
public class FileUtil {

    private static String getRootPath() {
        Context c = MyApplication.getAppContext();
        File root = c.getExternalFilesDir(null);
        if (root == null) {
            root = c.getFilesDir();
        }
        return root.getAbsolutePath();
    }

    private static String getDir(String strName) {
        File dir = new File(getRootPath(), strName);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getAbsolutePath();
    }

    public static String getSDCardTempPath() {
        return getDir("temp");
    }

    /**
     * The file CropImageActivity writes its result to.
     */
    public static String getCropTempPath() {
        return getSDCardTempPath() + "/crop_temp_file";
    }

    public static String getPathImgRoot() {
        return getDir("img");
    }

    public static String getPathVideoRoot() {
        return getDir("video");
    }

    /**
     * Writes the rest of in to the file strPath; in is left open.
     */
    public static void copyToFile(InputStream in, String strPath) throws IOException {
        try (OutputStream out = new FileOutputStream(strPath)) {
            byte[] buf = new byte[8192];
            for (int n; (n = in.read(buf)) > 0; ) {
                out.write(buf, 0, n);
            }
        }
    }
}
