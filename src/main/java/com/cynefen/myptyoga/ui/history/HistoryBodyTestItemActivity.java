/*
 * Builds a read-only screen for one stored body test record, passed in as a JSON string together
 * with a user UUID. launchActivity packs both into the intent, and onCreate reads them back and
 * hands the JSON to inflateResultData. inflateResultData appends views to one container in order.
 * For each entry of "groups" it adds a heading, a score card and an action-detail widget, and at
 * the end it adds a total-score heading and a comments card. setScoreText formats the raw and
 * final score lines for each group card.
 */
package com.cynefen.myptyoga.ui.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;
import com.cynefen.myptyoga.widget.ActionForBodyTestHistory;
import com.cynefen.myptyoga.widget.TitleBarForCate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryBodyTestItemActivity extends BaseActionBarActivity {

    /**
     * Intent extra keys written by launchActivity and read back in onCreate; the result extra
     * carries the whole record as JSON text, not a parsed object.
     */
    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_RESULT = "intent_key_result";

    private static final String TAG = HistoryBodyTestItemActivity.class.getSimpleName();

    private String mCurrUUID;
    private String mCurrResult;

    private ViewGroup mLayoutContainer;

    /**
     * strCurrResult must be the JSON text that inflateResultData parses; strUUID is only forwarded
     * to each group's action widget.
     */
    public static void launchActivity(Context context, String strUUID, String strCurrResult) {
        Intent intent = new Intent(context, HistoryBodyTestItemActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_RESULT, strCurrResult);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.history_btn_body_test_title);
        setContentView(R.layout.activity_history_body_test_item);

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        mCurrResult = getIntent().getStringExtra(INTENT_KEY_RESULT);

        mLayoutContainer = (ViewGroup) findViewById(R.id.layout_container);

        // A missing result extra leaves the container empty and the activity open; the only trace
        // is the log line.
        if (mCurrResult != null) {
            inflateResultData(mCurrResult, mLayoutContainer);
        } else {
            MLog.e(TAG, "result data can't be found onCreate");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // The Up arrow behaves exactly like Back, and returning true marks the item as consumed.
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

    private void inflateResultData(String strResult, ViewGroup container) {

        try {
            JSONObject jObj = new JSONObject(strResult);
            // optJSONArray gives null when "groups" is absent, so the loop is skipped and only the
            // total section is built.
            JSONArray jArr = jObj.optJSONArray("groups");
            LayoutInflater inflater = LayoutInflater.from(this);
            if (jArr != null) {
                for (int i = 0; i < jArr.length(); i++) {
                    // getJSONObject throws when an element is not an object, which jumps to the
                    // catch block and closes the screen.
                    JSONObject jItem = jArr.getJSONObject(i);

                    //add group title
                    TitleBarForCate titleCate = new TitleBarForCate(this);
                    String strTitle = Utils.optJSONString(jItem, "name", "");

                    // A missing "color" falls back to type 0, the same type the total heading
                    // uses.
                    int nColorType = jItem.optInt("color", 0);
                    titleCate.setTitleBar(strTitle);
                    titleCate.setColorType(nColorType);
                    LinearLayout.LayoutParams lpCate = new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
                    // The top margin separates each group heading from the previous group's
                    // widgets.
                    lpCate.topMargin = getResources().getDimensionPixelSize(R.dimen.normal_margin_small);
                    mLayoutContainer.addView(titleCate, lpCate);
                    //add group score
                    View v = inflater.inflate(R.layout.view_body_test_result_item, mLayoutContainer, false);
                    TextView txtRawScore = (TextView) v.findViewById(R.id.txt_raw_score);
                    TextView txtFinalScore = (TextView) v.findViewById(R.id.txt_final_score);
                    TextView txtComment = (TextView) v.findViewById(R.id.txt_comment);

                    int nScoreLeft = jItem.optInt("sumActL", 0);
                    int nScoreRight = jItem.optInt("sumActR", 0);
                    int nScoreSingle = jItem.optInt("sumAct", 0);
                    int nScoreTotal = jItem.optInt("total", 0);
                    // With no default given, a missing "isBoth" reads as 0, so the single-sided
                    // score is shown unless the value is exactly 1.
                    int nIsBoth = jItem.optInt("isBoth");

                    setScoreText(nScoreLeft, nScoreRight, nScoreSingle, nScoreTotal, nIsBoth == 1, txtRawScore, txtFinalScore);

                    String strRemark = Utils.optJSONString(jItem, "remark", "");

                    // The remark block is made visible only for non-empty text; otherwise it keeps
                    // whatever visibility the layout XML gives it.
                    if (!TextUtils.isEmpty(strRemark)) {
                        v.findViewById(R.id.layout_remark).setVisibility(View.VISIBLE);
                        txtComment.setText(strRemark);
                    }

                    mLayoutContainer.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                    //detail actions
                    ActionForBodyTestHistory actDetail = new ActionForBodyTestHistory(mLayoutContainer.getContext());
                    // Receives the whole group object plus the UUID and builds that group's
                    // per-action rows from them.
                    actDetail.setActionJSON(jItem, mCurrUUID);
                    mLayoutContainer.addView(actDetail, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }
            //add total score
            TitleBarForCate titleCate = new TitleBarForCate(this);
            // A missing "result" prints as 0, so the heading reads "<label>: 0".
            int nTotalScore = jObj.optInt("result", 0);
            titleCate.setTitleBar(getString(R.string.body_test_txt_total_score) + ": " + nTotalScore);
            titleCate.setColorType(0);
            LinearLayout.LayoutParams lpCate = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            lpCate.topMargin = getResources().getDimensionPixelSize(R.dimen.normal_margin_small);
            mLayoutContainer.addView(titleCate, lpCate);
            // Reuses the group card layout: hiding the score row and showing the feel and trainer
            // rows turns it into the comments card.
            View vTotal = inflater.inflate(R.layout.view_body_test_result_item, mLayoutContainer, false);
            TextView txtSysComment = (TextView) vTotal.findViewById(R.id.txt_comment);
            TextView txtMyFeel = (TextView) vTotal.findViewById(R.id.txt_my_feel);
            TextView txtTrainerComment = (TextView) vTotal.findViewById(R.id.txt_trainer_comment);
            String strSys = Utils.optJSONString(jObj, "commentSys", "");
            String strMyFeel = Utils.optJSONString(jObj, "commentSelf", "");
            String strTrainerComment = Utils.optJSONString(jObj, "commentTrainer", "");
            vTotal.findViewById(R.id.layout_score).setVisibility(View.GONE);
            vTotal.findViewById(R.id.layout_my_feel).setVisibility(View.VISIBLE);
            vTotal.findViewById(R.id.layout_trainer_remark).setVisibility(View.VISIBLE);

            txtSysComment.setText(strSys);
            txtMyFeel.setText(strMyFeel);
            txtTrainerComment.setText(strTrainerComment);
            mLayoutContainer.addView(vTotal, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        } catch (JSONException e) {
            // Views added before the failure stay in the container, but the toast is shown and the
            // activity finishes anyway.
            e.printStackTrace();
            MLog.e(TAG, e.toString());

            Toast.makeText(this, R.string.err_msg_no_body_test_info, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Builds two HTML strings, a label in one font color followed by the value in another, and
     * renders them with Html.fromHtml. For a two-sided group with left 12, right 10 and total 20,
     * the raw line shows "<raw>: <left>/12, <right>/10" and the final line shows "<final>: 20". A
     * single-sided group with sumAct 15 shows "<raw>: 15" instead. The final line is the same in
     * both branches.
     */
    private void setScoreText(int nLeftScore, int nRightScore, int nScoreSingle, int nFinalScore, boolean bIsBoth, TextView txtRawScore, TextView txtFinalScore) {

        StringBuilder sbRaw = new StringBuilder();
        sbRaw.append("<font color='#666666'>");
        sbRaw.append(getString(R.string.body_test_txt_score_raw)).append(": ");
        sbRaw.append("</font>");
        sbRaw.append("<font color='#0a9dda'>");

        StringBuilder sbFinal = new StringBuilder();
        sbFinal.append("<font color='#666666'>");
        sbFinal.append(getString(R.string.body_test_txt_score_final)).append(": ");
        sbFinal.append("</font>");
        sbFinal.append("<font color='#0a9dda'>");

        // Only the raw line differs by side mode; nScoreSingle is ignored for two-sided groups,
        // and the left and right scores are ignored otherwise.
        if (bIsBoth) {
            sbRaw.append(getString(R.string.txt_left)).append("/").append(nLeftScore).append(", ");
            sbRaw.append(getString(R.string.txt_right)).append("/").append(nRightScore);
            sbRaw.append("</font>");
            txtRawScore.setText(Html.fromHtml(sbRaw.toString()));

            sbFinal.append(nFinalScore);
            sbFinal.append("</font>");
            txtFinalScore.setText(Html.fromHtml(sbFinal.toString()));
        } else {
            sbRaw.append(nScoreSingle);
            sbRaw.append("</font>");
            txtRawScore.setText(Html.fromHtml(sbRaw.toString()));

            sbFinal.append(nFinalScore);
            sbFinal.append("</font>");
            txtFinalScore.setText(Html.fromHtml(sbFinal.toString()));
        }
    }
}
