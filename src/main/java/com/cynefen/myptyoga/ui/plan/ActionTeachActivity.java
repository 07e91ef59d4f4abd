/*
 * Shows the teaching material for one action, using its name as the title along with its detail
 * text, image URLs and video. launchActivityForResult copies these from an Action into Intent
 * extras, and onCreate reads them back into an ActionTeachView. The done button returns RESULT_OK
 * with the action ID, so the caller learns which action was confirmed. Leaving by back or up sets
 * no result, which Android reports as canceled.
 */
package com.cynefen.myptyoga.ui.plan;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.model.Action;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.widget.ActionTeachView;

import java.util.ArrayList;
import java.util.Arrays;

public class ActionTeachActivity extends BaseActionBarActivity {
    private static final String INTENT_KEY_NAME = "intent_key_name";
    private static final String INTENT_KEY_DETAIL = "intent_key_detail";
    private static final String INTENT_KEY_IMG_URL = "intent_key_img_url";
    private static final String INTENT_KEY_VIDEO_URL = "intent_key_video_url";
    private static final String INTENT_KEY_VIDEO_THUMB = "intent_key_video_thumb";

    /**
     * Public so the caller can read the confirmed action ID from the result Intent under the same
     * key that the launch used.
     */
    public static final String INTENT_KEY_ID = "intent_key_id";

    /**
     * Each extra found in onCreate is handed to this view.
     */
    private ActionTeachView mViewTeach;
    private String mActionID;

    /**
     * Intent extras take a String array, not a list, so the image list is copied into an array
     * sized to the list. onCreate turns it back into an ArrayList.
     */
    public static void launchActivityForResult(Activity activity, int nReqCode, final Action act){
        Intent intent = new Intent(activity, ActionTeachActivity.class);
        intent.putExtra(INTENT_KEY_ID, act.getID());
        intent.putExtra(INTENT_KEY_NAME, act.getName());
        intent.putExtra(INTENT_KEY_DETAIL, act.getDetail());
        String[] arrImg = act.getImageArray().toArray(new String[act.getImageArray().size()]);
        intent.putExtra(INTENT_KEY_IMG_URL, arrImg);
        intent.putExtra(INTENT_KEY_VIDEO_URL, act.getVideoURL());
        intent.putExtra(INTENT_KEY_VIDEO_THUMB, act.getVideoThumbURL());
        activity.startActivityForResult(intent, nReqCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_action_teach);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mViewTeach = (ActionTeachView) findViewById(R.id.view_action_teach);

        mActionID = getIntent().getStringExtra(INTENT_KEY_ID);

        String strName = getIntent().getStringExtra(INTENT_KEY_NAME);
        // An empty or missing name leaves the action bar's default title in place.
        if (!TextUtils.isEmpty(strName)) {
            getSupportActionBar().setTitle(strName);
        }

        String strDetail = getIntent().getStringExtra(INTENT_KEY_DETAIL);
        if (!TextUtils.isEmpty(strDetail)) {
            mViewTeach.setActionDetail(strDetail);
        }

        // Images are set only when the extra exists. An empty array still passes through as an
        // empty list.
        String[] arrImgURL = getIntent().getStringArrayExtra(INTENT_KEY_IMG_URL);
        if (arrImgURL != null) {
            ArrayList<String> arrLstImg = new ArrayList<String>(Arrays.asList(arrImgURL));
            mViewTeach.setImageURL(getSupportFragmentManager(), arrLstImg);
        }

        String strVideoURL = getIntent().getStringExtra(INTENT_KEY_VIDEO_URL);
        String strVideoThumb = getIntent().getStringExtra(INTENT_KEY_VIDEO_THUMB);
        // URL and thumbnail are passed even when null, so a missing video is left for
        // ActionTeachView to handle.
        mViewTeach.setVideoURL(strVideoURL, strVideoThumb);

        findViewById(R.id.btn_done).setOnClickListener(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bRet = true;
        int id = item.getItemId();
        switch (id) {
            // The up arrow behaves exactly like the back key, so it returns without a result.
            case android.R.id.home:
                onBackPressed();
                break;
            default:
                bRet = super.onOptionsItemSelected(item);
                break;
        }
        return bRet;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_done:
                Intent i = new Intent();
                // Echoes back the ID received at launch. If the launch carried none, this extra is
                // null.
                i.putExtra(INTENT_KEY_ID, mActionID);
                setResult(Activity.RESULT_OK, i);
                finish();
                break;
        }
    }
}
