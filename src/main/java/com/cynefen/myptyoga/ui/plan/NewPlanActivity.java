package com.cynefen.myptyoga.ui.plan;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.MenuItem;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.PlanBuss;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.TimeUtil;
import com.cynefen.myptyoga.widget.ActionGroupForPlan;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Lets the user choose actions for a new plan from the action data of the user: an array of
 * categories {"id","name","items":[{"id","name","actions":[...]}]}. The plan list is updated by
 * PlanBuss.newPlan, and TrainPlanActivity rereads it on resume.
 */
public class NewPlanActivity extends BaseActionBarActivity {
    private static final String TAG = NewPlanActivity.class.getSimpleName();

    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_ACTION_DATA = "intent_key_action_data";

    private String mCurrUUID;
    private JSONArray mArrCate;
    private int mCateIndex;
    private long mTodoDate;     // Unix seconds

    private TextView mTxtCate;
    private TextView mTxtDate;
    private EditText mEdtRemark;
    private LinearLayout mLayoutAction;
    private ArrayList<ActionGroupForPlan> mArrGroup = new ArrayList<ActionGroupForPlan>();

    public static void launchActivity(Context context, String strUUID, String strActionData) {
        Intent intent = new Intent(context, NewPlanActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        intent.putExtra(INTENT_KEY_ACTION_DATA, strActionData);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_new_plan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.new_plan_title);

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        if (uInfo == null) {
            MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        try {
            mArrCate = new JSONArray(getIntent().getStringExtra(INTENT_KEY_ACTION_DATA));
        } catch (Exception e) {
            MLog.e(TAG, "action data error: " + e.toString());
        }
        if (mArrCate == null || mArrCate.length() == 0) {
            Toast.makeText(this, R.string.err_action_data_fail, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mTxtCate = (TextView) findViewById(R.id.txt_cate);
        mTxtDate = (TextView) findViewById(R.id.txt_date);
        mEdtRemark = (EditText) findViewById(R.id.edt_remark);
        mLayoutAction = (LinearLayout) findViewById(R.id.layout_action);
        findViewById(R.id.btn_cate).setOnClickListener(this);
        findViewById(R.id.btn_date).setOnClickListener(this);
        findViewById(R.id.btn_save).setOnClickListener(this);

        setTodoDate(TimeUtil.getCurrUnixTime());
        showCate(0);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setTodoDate(long lTime) {
        mTodoDate = lTime;
        mTxtDate.setText(TimeUtil.getDateStr(lTime, true));
    }

    /**
     * Shows one ActionGroupForPlan per group of the category; the earlier choice is dropped.
     */
    private void showCate(int nIndex) {
        mCateIndex = nIndex;
        mLayoutAction.removeAllViews();
        mArrGroup.clear();
        JSONObject jCate = mArrCate.optJSONObject(nIndex);
        mTxtCate.setText(jCate == null ? "" : jCate.optString("name"));
        JSONArray jArrGroup = jCate == null ? null : jCate.optJSONArray("items");
        for (int i = 0; jArrGroup != null && i < jArrGroup.length(); i++) {
            ActionGroupForPlan group = new ActionGroupForPlan(this);
            if (group.setActionGroupJSON(jArrGroup.optJSONObject(i), mCurrUUID)) {
                mLayoutAction.addView(group, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT));
                mArrGroup.add(group);
            }
        }
    }

    private void showCateChooseDlg() {
        String[] arrName = new String[mArrCate.length()];
        for (int i = 0; i < arrName.length; i++) {
            arrName[i] = mArrCate.optJSONObject(i).optString("name");
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.new_plan_txt_cate);
        builder.setSingleChoiceItems(arrName, mCateIndex, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                if (which != mCateIndex) {
                    showCate(which);
                }
            }
        });
        builder.create().show();
    }

    private void pickDate() {
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(TimeUtil.changeToSystemTime(mTodoDate));
        new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                Calendar cal = Calendar.getInstance();
                cal.set(year, month, dayOfMonth);
                setTodoDate(TimeUtil.changeToUnixTime(cal.getTimeInMillis()));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void savePlan() {
        boolean bSelected = false;
        for (ActionGroupForPlan group : mArrGroup) {
            bSelected |= group.isAnyActionSelect();
        }
        if (!bSelected) {
            Toast.makeText(this, R.string.new_plan_msg_no_action, Toast.LENGTH_SHORT).show();
            return;
        }
        try {
            JSONObject jData = new JSONObject();
            jData.put("gid", mArrCate.getJSONObject(mCateIndex).getString("id"));
            jData.put("todoDate", mTodoDate);
            jData.put("remark", mEdtRemark.getText().toString());
            JSONArray jArrItem = new JSONArray();
            for (ActionGroupForPlan group : mArrGroup) {
                JSONObject jItem = new JSONObject();
                jItem.put("id", group.getGroupID());
                jItem.put("actions", group.getResultActionArray());
                jArrItem.put(jItem);
            }
            jData.put("items", jArrItem);
            new NewPlanTask().execute(jData.toString());
        } catch (JSONException e) {
            MLog.e(TAG, "savePlan json error: " + e.toString());
            Toast.makeText(this, R.string.err_action_data_fail, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cate:
                showCateChooseDlg();
                break;
            case R.id.btn_date:
                pickDate();
                break;
            case R.id.btn_save:
                savePlan();
                break;
            default:
                break;
        }
    }

    private class NewPlanTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            return PlanBuss.newPlan(mCurrUUID, params[0]);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (result) {
                finish();
            } else {
                Toast.makeText(NewPlanActivity.this, PlanBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
