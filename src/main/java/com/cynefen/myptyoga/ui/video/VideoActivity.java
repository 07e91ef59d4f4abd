package com.cynefen.myptyoga.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.FileUtil;
import com.cynefen.myptyoga.utils.MLog;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plays an action's video from its cache file, downloading it there first when it is not cached.
 */
public class VideoActivity extends BaseActionBarActivity {
    private static final String TAG = VideoActivity.class.getSimpleName();

    private static final String INTENT_KEY_URL = "intent_key_url";
    private static final String INTENT_KEY_CACHE_PATH = "intent_key_cache_path";

    private VideoView mVideoView;
    private String mCachePath;

    public static void launchActivity(Context context, String strVideoURL, String strCachePath) {
        Intent intent = new Intent(context, VideoActivity.class);
        intent.putExtra(INTENT_KEY_URL, strVideoURL);
        intent.putExtra(INTENT_KEY_CACHE_PATH, strCachePath);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        getSupportActionBar().hide();

        String strURL = getIntent().getStringExtra(INTENT_KEY_URL);
        mCachePath = getIntent().getStringExtra(INTENT_KEY_CACHE_PATH);
        if (TextUtils.isEmpty(strURL) || TextUtils.isEmpty(mCachePath)) {
            MLog.e(TAG, "no video url or cache path");
            finish();
            return;
        }

        mVideoView = (VideoView) findViewById(R.id.video_view);
        mVideoView.setMediaController(new MediaController(this));
        mVideoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                onPlayFail();
                return true;
            }
        });

        if (new File(mCachePath).length() > 0) {
            play();
        } else {
            new DownloadTask().execute(strURL);
        }
    }

    private void play() {
        mVideoView.setVideoPath(mCachePath);
        mVideoView.start();
    }

    private void onPlayFail() {
        Toast.makeText(this, R.string.err_video_play_fail, Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onClick(View v) {
    }

    /**
     * Writes to a ".tmp" file first and renames it when complete, so a broken download is never
     * taken for a cached video.
     */
    private class DownloadTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(R.string.txt_loading, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            File fTmp = new File(mCachePath + ".tmp");
            try {
                HttpURLConnection conn = (HttpURLConnection) new URL(params[0]).openConnection();
                if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    MLog.e(TAG, "download failed: " + conn.getResponseCode() + " " + params[0]);
                    return false;
                }
                try (InputStream in = conn.getInputStream()) {
                    FileUtil.copyToFile(in, fTmp.getPath());
                }
                return fTmp.renameTo(new File(mCachePath));
            } catch (Exception e) {
                MLog.e(TAG, "download error: " + e.toString());
                fTmp.delete();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (result) {
                play();
            } else {
                onPlayFail();
            }
        }
    }
}
