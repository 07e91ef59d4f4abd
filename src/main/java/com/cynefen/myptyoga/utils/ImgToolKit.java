package com.cynefen.myptyoga.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class ImgToolKit {
    // bound of the decode when the caller gives no size
    private static final int DEFAULT_MAX_SIDE = 1280;

    /**
     * Decodes the file to fit within size x size (a square crop gives exactly size x size); null
     * on failure.
     */
    public static Bitmap loadBitmapForFixSize(String strPath, int size) {
        Bitmap bmp = loadBitmapInSampleSize(strPath, size, size, 0);
        if (bmp == null) {
            return null;
        }
        float fScale = Math.min((float) size / bmp.getWidth(), (float) size / bmp.getHeight());
        int w = Math.max(1, Math.round(bmp.getWidth() * fScale));
        int h = Math.max(1, Math.round(bmp.getHeight() * fScale));
        if (w == bmp.getWidth() && h == bmp.getHeight()) {
            return bmp;
        }
        return Bitmap.createScaledBitmap(bmp, w, h, true);
    }

    /**
     * The EXIF orientation of a (camera) photo in degrees: 0, 90, 180 or 270.
     */
    public static int getCameraPhotoRotateValue(String strPath) {
        try {
            ExifInterface exif = new ExifInterface(strPath);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
                default:
                    return 0;
            }
        } catch (IOException e) {
            return 0;
        }
    }

    public static Bitmap loadBitmapInSampleSize(String strPath, int nRotate) {
        return loadBitmapInSampleSize(strPath, DEFAULT_MAX_SIDE, DEFAULT_MAX_SIDE, nRotate);
    }

    /**
     * Decodes with the largest power-of-two sample size that keeps both sides at least reqW x
     * reqH, then rotates by nRotate degrees; null on failure.
     */
    public static Bitmap loadBitmapInSampleSize(String strPath, int reqW, int reqH, int nRotate) {
        if (strPath == null || !new File(strPath).exists()) {
            return null;
        }
        BitmapFactory.Options opt = new BitmapFactory.Options();
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(strPath, opt);
        if (opt.outWidth <= 0 || opt.outHeight <= 0) {
            return null;
        }
        int nSample = 1;
        while (opt.outWidth / (nSample * 2) >= reqW && opt.outHeight / (nSample * 2) >= reqH) {
            nSample *= 2;
        }
        opt.inJustDecodeBounds = false;
        opt.inSampleSize = nSample;
        Bitmap bmp;
        try {
            bmp = BitmapFactory.decodeFile(strPath, opt);
        } catch (OutOfMemoryError e) {
            return null;
        }
        if (bmp == null || nRotate % 360 == 0) {
            return bmp;
        }
        Matrix m = new Matrix();
        m.postRotate(nRotate);
        return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
    }

    /**
     * Scales so the shorter side becomes size, keeping the aspect ratio.
     */
    public static Bitmap scaleBitmap(Bitmap src, int size) {
        float fScale = (float) size / Math.min(src.getWidth(), src.getHeight());
        int w = Math.max(1, Math.round(src.getWidth() * fScale));
        int h = Math.max(1, Math.round(src.getHeight() * fScale));
        return Bitmap.createScaledBitmap(src, w, h, true);
    }

    /**
     * Writes the bitmap as JPEG, creating parent folders; false on any failure.
     */
    public static boolean saveBitmapToFile(Bitmap bmp, String strPath) {
        if (bmp == null || strPath == null) {
            return false;
        }
        File f = new File(strPath);
        File parent = f.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        try (FileOutputStream out = new FileOutputStream(f)) {
            return bmp.compress(Bitmap.CompressFormat.JPEG, 90, out);
        } catch (IOException e) {
            return false;
        }
    }

    public static byte[] Bitmap2Bytes(Bitmap bmp, Bitmap.CompressFormat format) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(format, 90, out);
        return out.toByteArray();
    }
}
