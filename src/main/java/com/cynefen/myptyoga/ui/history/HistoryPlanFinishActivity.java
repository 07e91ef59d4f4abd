/*
 * Shows the outcome of a completed training session: the system comment, the user's own comment
 * and a grid of image thumbnails, all read from a JSON string passed in the intent. onCreate first
 * checks that the UUID maps to a known user, then binds the views, attaches the adapter and parses
 * the JSON. Tapping a grid cell opens the image browser on that one image.
 */
package com.cynefen.myptyoga.ui.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.adapter.GridImgAdapter;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.ui.common.ImgBrowseActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.widget.GridViewInScroll;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPlanFinishActivity extends BaseActionBarActivity
        implements AdapterView.OnItemClickListener {

    /**
     * Extra keys read back in onCreate; the result string is the JSON parsed by inflateResultData.
     */
    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_RESULT = "intent_key_result";

    private static final String TAG = HistoryPlanFinishActivity.class.getSimpleName();

    private TextView mTxtSysComment;
    private TextView mTxtSelfComment;
    private GridViewInScroll mGrid;
    private GridImgAdapter mAdapter;

    private String mCurrUUID;
    private String mCurrResult;

    public static void launchActivity(Context context, String strUUID, String strCurrResult) {
        Intent intent = new Intent(context, HistoryPlanFinishActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_RESULT, strCurrResult);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_plan_finish);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.history_btn_training_title);

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        mCurrResult = getIntent().getStringExtra(INTENT_KEY_RESULT);

        // check UUID
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        if (uInfo == null) {
            MLog.e(TAG, "no user found for UUID: " + mCurrUUID);

            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mTxtSysComment = (TextView) findViewById(R.id.txt_sys_comment);
            mTxtSelfComment = (TextView) findViewById(R.id.txt_self_comment);
            mGrid = (GridViewInScroll) findViewById(R.id.grid_img_container);
            mAdapter = new GridImgAdapter(this);
            mGrid.setAdapter(mAdapter);
            mGrid.setOnItemClickListener(this);
            // This must run after mAdapter is created and attached, because parsing fills the
            // adapter directly.
            inflateResultData(mCurrResult);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            result = true;
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) {

    }

    private void inflateResultData(String strResult) {

        try {
            JSONObject jObj = new JSONObject(strResult);
            // optString returns an empty string for missing keys, so an absent comment just leaves
            // its text view blank.
            mTxtSysComment.setText(jObj.optString("commentSys"));
            mTxtSelfComment.setText(jObj.optString("commentSelf"));
            // A missing "imgs" leaves the grid empty; each element is read as one image URL.
            JSONArray jArr = jObj.optJSONArray("imgs");
            if (jArr != null) {

                ArrayList<String> arrImgURL = new ArrayList<String>();
                for (int i = 0; i < jArr.length(); i++) {
                    String strURL = jArr.getString(i);
                    arrImgURL.add(strURL);
                }

                // The URLs are handed to the adapter in a single batch after the loop, not one at
                // a time.
                mAdapter.addData(arrImgURL);
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MLog.e(TAG, e.toString());

            Toast.makeText(this, R.string.err_msg_plan_info_data_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Only the tapped URL goes into the list, at index 0, so the browser opens that single
        // image and cannot page to the other thumbnails.
        String strImgURL = (String) parent.getItemAtPosition(position);
        ArrayList<String> arrImgURL = new ArrayList<String>();
        arrImgURL.add(strImgURL);
        ImgBrowseActivity.launchActivity(this, arrImgURL, 0);
    }
}
