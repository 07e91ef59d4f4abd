package com.cynefen.myptyoga.ui.video;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.cynefen.myptyoga.R;

/**
 * Plays an action's video, from the cache file when it is there, else from its URL.
 */
public class VideoActivity extends Activity {
    private static final String INTENT_KEY_URL = "intent_key_url";
    private static final String INTENT_KEY_CACHE_PATH = "intent_key_cache_path";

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
    }
}
