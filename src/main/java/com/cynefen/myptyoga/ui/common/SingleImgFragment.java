/*
 * Shows one image page in the image browser. The URL arrives in the fragment arguments, and
 * onCreateView starts an asynchronous load through ImgLoadMng with this fragment as the Universal
 * Image Loader listener. The listener callbacks toggle the progress bar and place the finished
 * bitmap into a GestureImageView, which supports gesture zooming.
 */
package com.cynefen.myptyoga.ui.common;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.ui.BaseFragment;
import com.cynefen.myptyoga.utils.MLog;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.polites.android.GestureImageView;

public class SingleImgFragment extends BaseFragment implements ImageLoadingListener{
    private static final String KEY_IMG_URL = "key_img_url";
    private static final String TAG = SingleImgFragment.class.getSimpleName();

    private ProgressBar mProgress;
    private GestureImageView mImgSrc;

    /**
     * Arguments are restored when the system recreates the fragment, which is why the URL travels
     * in a Bundle rather than a field.
     */
    public static SingleImgFragment newInstance(String strImgURL){
        SingleImgFragment fragment = new SingleImgFragment();
        Bundle bData = new Bundle();
        bData.putString(KEY_IMG_URL,strImgURL);
        fragment.setArguments(bData);
        return fragment;
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_img_single,container,false);
        mProgress = (ProgressBar) rootView.findViewById(R.id.progress_img);
        mImgSrc = (GestureImageView) rootView.findViewById(R.id.img_source);

        String strURL = getArguments().getString(KEY_IMG_URL);
        // A null or empty URL skips loading and hides the spinner, leaving the page blank.
        if(!TextUtils.isEmpty(strURL)){
            // The load is not bound to mImgSrc; the bitmap is applied only in onLoadingComplete.
            ImgLoadMng.getInstance().loadImg(strURL, this);
        }else{
            mProgress.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onClick(View v) {

    }

    @Override
    public void onLoadingStarted(String imageUri, View view) {
        mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
        // Failure and cancellation only hide the spinner; the image view keeps whatever it showed
        // before.
        mProgress.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
        mProgress.setVisibility(View.GONE);
        // A null bitmap on completion leaves the image view unchanged.
        if(bitmap != null){
            MLog.d(TAG,"onLoadingComplete: imag nor null, set image bitmap");
            mImgSrc.setImageBitmap(bitmap);
        }
    }

    @Override
    public void onLoadingCancelled(String imageUri, View view) {
        mProgress.setVisibility(View.GONE);
    }
}
