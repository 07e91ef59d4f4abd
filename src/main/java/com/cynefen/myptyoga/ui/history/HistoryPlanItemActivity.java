/*
 * Displays one history entry for a training plan as a category heading, a dated subtitle, an
 * optional trainer line, and a list of action groups, each holding its action rows. The intent
 * supplies the entry type, a UUID and the entry's JSON string. The type selects the action bar
 * title, which timestamp the subtitle uses, and whether a result menu is offered.
 * inflateResultData fills the heading and builds each group, and addItemToGroup adds one row per
 * action. The result menu item forwards the same UUID and JSON to HistoryPlanFinishActivity.
 */
package com.cynefen.myptyoga.ui.history;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.GConst;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.TimeUtil;
import com.cynefen.myptyoga.utils.Utils;
import com.cynefen.myptyoga.widget.TitleBarForCate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryPlanItemActivity extends BaseActionBarActivity {

    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_RESULT = "intent_key_result";
    private static final String INTENT_KEY_TYPE = "intent_key_type";

    private static final String TAG = HistoryPlanItemActivity.class.getSimpleName();

    /**
     * TYPE_PLAN is a scheduled plan and TYPE_EXE_PLAN one that was carried out; onCreate falls
     * back to TYPE_PLAN when the extra is absent.
     */
    public static final int TYPE_PLAN = 1;
    public static final int TYPE_EXE_PLAN = 2;

    private TitleBarForCate mTitleBar;
    private ViewGroup mLayoutContainer;
    private String mCurrUUID;
    private String mCurrResult;
    private TextView mTxtTrainer;
    private int mType = TYPE_PLAN;

    public static void launchActivity(Context context, int nType, String strUUID, String strCurrResult) {
        Intent intent = new Intent(context, HistoryPlanItemActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_RESULT, strCurrResult);
        intent.putExtra(INTENT_KEY_TYPE, nType);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        setContentView(R.layout.activity_history_plan_item);

        mType = getIntent().getIntExtra(INTENT_KEY_TYPE, TYPE_PLAN);

        if (mType == TYPE_EXE_PLAN) {
            getSupportActionBar().setTitle(R.string.history_btn_training_title);
        } else {
            getSupportActionBar().setTitle(R.string.history_btn_plan_title);
        }

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        mCurrResult = getIntent().getStringExtra(INTENT_KEY_RESULT);

        mTitleBar = (TitleBarForCate) findViewById(R.id.title_cate);
        mTxtTrainer = (TextView) findViewById(R.id.txt_trainer);
        mLayoutContainer = (ViewGroup) findViewById(R.id.layout_container);

        if (mCurrResult != null) {
            inflateResultData(mCurrResult, mTitleBar, mLayoutContainer);
        } else {
            MLog.e(TAG, "result data can't be found onCreate");
        }

    }

    /**
     * Only executed plans get the menu carrying the result item; planned entries show the default
     * menu.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        boolean result;
        if (mType == TYPE_EXE_PLAN) {
            getMenuInflater().inflate(R.menu.menu_history_plan, menu);
            result = true;
        } else {
            result = super.onCreateOptionsMenu(menu);
        }

        return result;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // result starts as true, so both the Up and result branches report the event as consumed
        // without setting it again.
        boolean result = true;
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
        } else if (item.getItemId() == R.id.menu_result) {
            // The same JSON string is reused as-is, so the finish screen reads its "commentSys",
            // "commentSelf" and "imgs" keys from this entry.
            HistoryPlanFinishActivity.launchActivity(this, mCurrUUID, mCurrResult);
        } else {
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    @Override
    public void onClick(View view) {

    }

    private void inflateResultData(String strResult, TitleBarForCate titleBar, ViewGroup container) {

        try {
            JSONObject jObj = new JSONObject(strResult);
            String strCate = Utils.optJSONString(jObj, "gname", "");
            // This one color type drives both the heading's color and, through CATE_COLOR, the
            // color of the date in the subtitle.
            int nColor = jObj.optInt("gcolor");
            titleBar.setTitleBar(strCate);
            titleBar.setColorType(nColor);

            long lTime;
            if (mType == TYPE_PLAN) {
                lTime = jObj.optLong("todoDate");
            } else {
                lTime = jObj.optLong("doDate");
            }

            GConst.CATE_COLOR cColor = GConst.CATE_COLOR.getCateColorByType(nColor);
            String strTime = TimeUtil.getDateStr(lTime, true);

            StringBuilder sb = new StringBuilder();
            sb.append("<font color='#666666'>");
            sb.append(getString(R.string.train_plan_txt_personal_plan)).append(" ");
            sb.append("</font>");
            // The category color's hex value is placed directly into the font tag, so the subtitle
            // passed to setSubTitle is a markup string rather than plain text.
            sb.append("<font color='" + cColor.getColorHex() + "'>");
            sb.append(strTime);
            sb.append("</font>");

            titleBar.setSubTitle(sb.toString());

            String strTName = Utils.optJSONString(jObj, "name_trainer");
            // The trainer line is hidden for a missing or empty name and otherwise formatted
            // through a string resource with the name as its argument.
            if (TextUtils.isEmpty(strTName)) {
                mTxtTrainer.setVisibility(View.GONE);
            } else {
                mTxtTrainer.setVisibility(View.VISIBLE);
                mTxtTrainer.setText(getString(R.string.history_trainer_name, strTName));
            }

            JSONArray jArr = jObj.optJSONArray("items");
            LayoutInflater inflater = LayoutInflater.from(this);
            if (jArr != null) {
                for (int i = 0; i < jArr.length(); i++) {
                    JSONObject jItem = jArr.getJSONObject(i);
                    //group
                    View v = inflater.inflate(R.layout.view_action_group_for_plan, mLayoutContainer, false);
                    TextView txtCateName = (TextView) v.findViewById(R.id.txt_cate_name);
                    txtCateName.setText(jItem.optString("name"));
                    ViewGroup layoutAction = (ViewGroup) v.findViewById(R.id.layout_action);
                    JSONArray jArrAction = jItem.optJSONArray("actions");
                    if (jArrAction != null) {
                        for (int j = 0; j < jArrAction.length(); j++) {
                            addItemToGroup(inflater, jArrAction.getJSONObject(j), layoutAction);
                        }
                    }

                    mLayoutContainer.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                }
            }

        } catch (JSONException e) {
            e.printStackTrace();
            MLog.e(TAG, e.toString());

            Toast.makeText(this, R.string.err_msg_plan_info_data_fail, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Null input does nothing. Otherwise it inflates one row, fills the action name and a
     * "groups/times/total seconds" summary, and appends the row to the given group layout.
     */
    private void addItemToGroup(LayoutInflater inflater, JSONObject jItem, ViewGroup layout) {
        if (jItem != null && layout != null) {
            View v = inflater.inflate(R.layout.view_history_plan_item, mLayoutContainer, false);
            TextView txtAction = (TextView) v.findViewById(R.id.txt_action_title);
            TextView txtTime = (TextView) v.findViewById(R.id.txt_action_time);
            String strName = jItem.optString("name");
            txtAction.setText(strName);

            int nGroupCount = jItem.optInt("nGroups");
            int nTimeCount = jItem.optInt("nTimes");
            int nSec = jItem.optInt("nSecs");

            StringBuilder sb = new StringBuilder();
            sb.append(nGroupCount).append(getString(R.string.txt_unit_group)).append("/");
            sb.append(nTimeCount).append(getString(R.string.txt_unit_time)).append("/");
            // The last figure is total duration in seconds: 3 groups, 10 times and 2 seconds print
            // as "3<group>/10<time>/60"", and any missing field reads as 0 and makes the product
            // 0.
            sb.append(nGroupCount * nTimeCount * nSec).append("\"");
            txtTime.setText(sb.toString());
            layout.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }


}
