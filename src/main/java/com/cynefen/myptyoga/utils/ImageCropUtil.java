package com.cynefen.myptyoga.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.common.CropImageActivity;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

/**
 * Photo for an avatar: take it with the camera or pick it from the gallery, then crop it 1:1 in
 * CropImageActivity, which writes FileUtil.getCropTempPath().
 */
public class ImageCropUtil {
    private static final int REQUEST_CAMERA = 291;
    private static final int REQUEST_GALLERY = 292;
    public static final int REQUEST_CROP = 293;

    private static String getCameraTempPath() {
        return FileUtil.getSDCardTempPath() + "/camera_temp_file.jpg";
    }

    private static String getPickTempPath() {
        return FileUtil.getSDCardTempPath() + "/pick_temp_file";
    }

    public static void showActionSelectDlg(final Activity act) {
        String[] arrItems = new String[] { act.getString(R.string.txt_take_photo),
                act.getString(R.string.txt_pick_photo) };
        new AlertDialog.Builder(act)
                .setItems(arrItems, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (which == 0) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(getCameraTempPath())));
                            act.startActivityForResult(intent, REQUEST_CAMERA);
                        } else {
                            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                            intent.setType("image/*");
                            act.startActivityForResult(intent, REQUEST_GALLERY);
                        }
                    }
                })
                .setNegativeButton(R.string.txt_cancel, null)
                .show();
    }

    /**
     * Call with a RESULT_OK result. A camera or gallery result starts the crop screen (request
     * 293); the crop result returns true once the cropped file is written. Every caller passes
     * size 480 (> 0: the crop screen loads the source larger than 480) and fragHost null, which
     * is not used.
     */
    public static boolean dealOnActivityResult(Activity act, int requestCode, int resultCode,
                                               Intent data, int size, Fragment fragHost) {
        if (resultCode != Activity.RESULT_OK) {
            return false;
        }
        String strSrcPath = null;
        switch (requestCode) {
            case REQUEST_CAMERA:
                strSrcPath = getCameraTempPath();
                break;
            case REQUEST_GALLERY:
                if (data != null && data.getData() != null
                        && copyUriToFile(act, data.getData(), getPickTempPath())) {
                    strSrcPath = getPickTempPath();
                }
                break;
            case REQUEST_CROP:
                String strRet = data == null ? null : data.getStringExtra(CropImageActivity.KEY_RETURN_BMP_PATH);
                return strRet != null && strRet.length() > 0 && new File(strRet).exists();
            default:
                return false;
        }
        if (strSrcPath == null || !new File(strSrcPath).exists()) {
            return false;
        }
        CropImageActivity.startCropImageActivityForResult(act, REQUEST_CROP, strSrcPath, size);
        return true;
    }

    private static boolean copyUriToFile(Activity act, Uri uri, String strPath) {
        try (InputStream in = act.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                return false;
            }
            FileUtil.copyToFile(in, strPath);
            return true;
        } catch (IOException | SecurityException e) {
            MLog.e("ImageCropUtil", "copy picked image failed: " + e.getMessage());
            return false;
        }
    }
}
