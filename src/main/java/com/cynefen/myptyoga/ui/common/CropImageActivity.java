/*
 * Lets the user crop a local image and returns the result as a file path. A caller launches it
 * with a source path, plus an optional load size, fixed-ratio flag or initial padding. The image
 * is decoded off the main thread with a rotation value computed from the file, then shown in the
 * crop view. On save, the cropped bitmap is written to a temp file and its path is returned under
 * KEY_RETURN_BMP_PATH. The rotate and save buttons get their listeners only after a bitmap has
 * loaded. The path and load size survive recreation through the saved-instance bundle, while ratio
 * and padding are reread from the launching intent.
 */
package com.cynefen.myptyoga.ui.common;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import com.cropper.CropImageView;
import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.DeviceUtil;
import com.cynefen.myptyoga.utils.FileUtil;
import com.cynefen.myptyoga.utils.ImgToolKit;

public class CropImageActivity extends BaseActionBarActivity implements View.OnClickListener {
	private static final String KEY_SRC_PATH = "key_src_path";
	private static final String KEY_INIT_PADDING = "key_init_padding";
	private static final String KEY_FIX_RATIO = "key_fix_ratio";
	private static final String KEY_LOAD_SIZE = "key_load_size";

	/**
	 * Result extra holding the cropped image's file path, or an empty string when writing the file
	 * failed; read it from the data intent in the caller's onActivityResult.
	 */
	public static final String KEY_RETURN_BMP_PATH = "key_ret_bmp_path";

	/**
	 * A fixed file name, so each save overwrites the previous crop in the temp directory.
	 */
	private final String CROP_TEMP_FILE = "crop_temp_file";

	private CropImageView mCropView;
	private String mSrcImgPath;

	private int rotateDegrees = 90;
	/**
	 * Overwritten in onCreate with DeviceUtil.getScreenMinPix() minus 10, e.g. 1070 when that
	 * returns 1080.
	 */
	private int maxCropSize = 1000;
	/**
	 * Zero means no load size was given; any positive value switches the background load to the
	 * loader overload without the 480x480 bounds.
	 */
	private int scaleSize = 0;

	public static void startCropImageActivityForResult(Activity host,int requestCode, String strSrcPath){
		Intent intent = new Intent(host, CropImageActivity.class);
		intent.putExtra(KEY_SRC_PATH, strSrcPath);
		host.startActivityForResult(intent, requestCode);
	}
	
	public static void startCropImageActivityForResult(Activity host,int requestCode, String strSrcPath,int size){
		Intent intent = new Intent(host, CropImageActivity.class);
		intent.putExtra(KEY_SRC_PATH, strSrcPath);
		intent.putExtra(KEY_LOAD_SIZE, size);
		host.startActivityForResult(intent, requestCode);
	}

	/**
	 * Builds the intent instead of starting it, so the caller chooses how to launch; of the three
	 * launchers only this one sets ratio and padding, and it leaves the load size unset (0).
	 */
	public static Intent getIntentForActivity(Context host,String strSrcPath,boolean bFixRatio,float fInitPadding){
		Intent intent = new Intent(host, CropImageActivity.class);
		intent.putExtra(KEY_SRC_PATH,strSrcPath);
		intent.putExtra(KEY_INIT_PADDING, fInitPadding);
		intent.putExtra(KEY_FIX_RATIO, bFixRatio);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_crop_image);
		getSupportActionBar().hide();

		// After recreation, path and load size come from the saved bundle, while ratio and padding
		// below are still read from the intent, which Android keeps across recreation.
		if(null != savedInstanceState){
			mSrcImgPath = savedInstanceState.getString(KEY_SRC_PATH);
			scaleSize = savedInstanceState.getInt(KEY_LOAD_SIZE);
		}else{
			mSrcImgPath = getIntent().getStringExtra(KEY_SRC_PATH);
			scaleSize = getIntent().getIntExtra(KEY_LOAD_SIZE, 0);
		}

		mCropView = (CropImageView) findViewById(R.id.crop_img_view);
		// Defaults to true, so both start methods, which never set this extra, get a square 1:1
		// crop box.
		boolean bFixRatio = getIntent().getBooleanExtra(KEY_FIX_RATIO, true);
		if(bFixRatio){
			mCropView.setAspectRatio(1, 1);
			mCropView.setFixedAspectRatio(true);
		}

		// -1 marks "not supplied"; any other value, including 0, is passed to the crop view.
		float fInitPadding = getIntent().getFloatExtra(KEY_INIT_PADDING, -1);
		if(fInitPadding != -1f){
			mCropView.setCropInitPadding(fInitPadding);
		}
		mCropView.setGuidelines(1);
		// Hidden until the background load succeeds, so an empty crop view is never shown.
		mCropView.setVisibility(View.GONE);

		maxCropSize = DeviceUtil.getScreenMinPix() - 10;

		// The wait dialog is dismissed in onPostExecute on both success and failure.
		showWaitDlg(getString(R.string.txt_loading), true);
		showImage();
	}


	@SuppressLint("NewApi")
    private void showImage(){
		AsyncTask<String,Integer,Bitmap> task = new AsyncTask<String, Integer, Bitmap>() {

            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bmp = null;
                // The rotation value is computed once and passed to the loader along with the
                // path.
                int nRotate = ImgToolKit.getCameraPhotoRotateValue(mSrcImgPath);
                // With no load size, decoding is bounded by 480x480; with one, the unbounded
                // overload is used.
                if(scaleSize > 0){
                    bmp = ImgToolKit.loadBitmapInSampleSize(mSrcImgPath, nRotate);
                }else{
                    bmp = ImgToolKit.loadBitmapInSampleSize(mSrcImgPath, 480, 480, nRotate);
                }
                return bmp;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                super.onPostExecute(result);
                showWaitDlg("", false);
                // A failed decode shows a toast and closes without setting a result, so the caller
                // receives RESULT_CANCELED.
                if(null == result){
                    Toast.makeText(CropImageActivity.this, R.string.err_chose_image_txt_fail, Toast.LENGTH_LONG).show();
                    finish();
                }else{
                    // Runs when either side is below maxCropSize; a bitmap at least that large on
                    // both sides is shown as loaded.
                    if(result.getWidth() < maxCropSize || result.getHeight() < maxCropSize){
                        // The target passed to scaleBitmap is maxCropSize, e.g. 1070 for a 480x360
                        // decode.
                        result = ImgToolKit.scaleBitmap(result, maxCropSize);
                    }
                    mCropView.setVisibility(View.VISIBLE);
                    mCropView.setImageBitmap(result);
                    // Listeners are attached only here, so taps before a successful load do
                    // nothing.
                    findViewById(R.id.btn_rotate).setOnClickListener(CropImageActivity.this);
                    findViewById(R.id.btn_save).setOnClickListener(CropImageActivity.this);
                }
            }
        };

		// executeOnExecutor exists only from API 11, hence the version check and NewApi
		// suppression; on those releases plain execute() would queue behind other tasks on the
		// shared serial executor.
		if(DeviceUtil.hasHoneycomb()){
			task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
		}else{
			task.execute(new String[0]);
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only path and load size are saved, matching what onCreate restores.
		outState.putString(CropImageActivity.KEY_SRC_PATH,mSrcImgPath);
		outState.putInt(CropImageActivity.KEY_LOAD_SIZE,scaleSize);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()){
		case R.id.btn_rotate:
			// Each tap rotates the image a further 90 degrees.
			mCropView.rotateImage(rotateDegrees);
			break;
		case R.id.btn_save:
			Bitmap bmp = null;
			// If the crop view cannot produce a bitmap, the activity closes with no result set, as
			// with a failed load.
			try {
				bmp = mCropView.getCroppedImage();
			} catch (Exception e) {
				finish();
				return;
			}
			Intent intent = new Intent();

			String strPath = FileUtil.getSDCardTempPath()+"/"+CROP_TEMP_FILE;
			// A failed write still returns RESULT_OK, but with an empty path, so callers must
			// check the string as well as the result code.
			if(ImgToolKit.saveBitmapToFile(bmp, strPath)){
				intent.putExtra(KEY_RETURN_BMP_PATH, strPath);
			}else{
				intent.putExtra(KEY_RETURN_BMP_PATH, "");
			}
			setResult(RESULT_OK, intent);
			finish();
			break;
		default:
			break;
		}
	}
}
