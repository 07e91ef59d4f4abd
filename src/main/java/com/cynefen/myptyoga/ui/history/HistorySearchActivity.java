/*
 * Shows one user's history of body tests, plans or training sessions between two dates, the kind
 * being chosen by the type in the launch intent. onCreate reads the user id and type, fills both
 * date fields with a default range, then clicks the search button itself so a search runs as soon
 * as the screen opens. Each search runs in an AsyncTask that calls HistoryBuss off the main
 * thread. Back on the main thread, the matching inflate method turns each returned JSON string
 * into a list row. Tapping a row opens a detail screen: body tests fetch their detail first, while
 * plans and training pass on the row's stored JSON.
 */
package com.cynefen.myptyoga.ui.history;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.adapter.HistoryItemAdapter;
import com.cynefen.myptyoga.buss.HistoryBuss;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.TimeUtil;

import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONObject;

public class HistorySearchActivity extends BaseActionBarActivity implements AdapterView.OnItemClickListener{

    private static final String TAG = HistorySearchActivity.class.getSimpleName();
    /**
     * Extra keys shared by launchActivity and onCreate; both sides must use the same strings or
     * the extras read back as null.
     */
    private static final String INTENT_KEY_UUID = "intent_key_uuid";
    private static final String INTENT_KEY_TYPE = "intent_key_type";

    /**
     * User id from the intent; every search and detail task receives it as its first parameter.
     */
    private String mCurrUUID

            ;
    /**
     * Set once in onCreate. It selects the title, the search task, the row format and which detail
     * screen a tap opens.
     */
    private HISTORY_TYPE mCurrType;

    private TextView mTxtTimeStart;
    private TextView mTxtTimeEnd;

    private ListView mLstResult;
    /**
     * Holds the rows of the last finished search; each inflate method replaces its whole content.
     */
    private HistoryItemAdapter mAdapter;

    public enum HISTORY_TYPE {
        HISTORY_BODY_TEST,
        HISTORY_PLAN,
        HISTORY_TRAINING,
    }

    /**
     * The enum travels as a Serializable extra and is read back in onCreate with
     * getSerializableExtra.
     */
    public static void launchActivity(Context c, String strUUID,
                                      HISTORY_TYPE type) {
        Intent i = new Intent(c, HistorySearchActivity.class);
        i.putExtra(INTENT_KEY_UUID, strUUID);
        i.putExtra(INTENT_KEY_TYPE, type);
        c.startActivity(i);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history_search);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        // An empty or missing id ends the screen with a message before any listener, adapter or
        // search is set up.
        if (TextUtils.isEmpty(mCurrUUID)) {
            MLog.e(TAG, "no uuid set in param");
            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
        } else {
            mCurrType = (HISTORY_TYPE)getIntent().getSerializableExtra(INTENT_KEY_TYPE);
            setTitleByType(mCurrType);

            mTxtTimeStart = (TextView) findViewById(R.id.txt_time_start);
            // Both date fields and the search button deliver their clicks to onClick below, with
            // this activity as the listener.
            mTxtTimeStart.setOnClickListener(this);
            mTxtTimeEnd = (TextView) findViewById(R.id.txt_time_end);
            mTxtTimeEnd.setOnClickListener(this);

            mLstResult = (ListView) findViewById(R.id.lst_result);
            mAdapter = new HistoryItemAdapter(this);
            mLstResult.setAdapter(mAdapter);
            mLstResult.setOnItemClickListener(this);

            findViewById(R.id.btn_search).setOnClickListener(this);

            // The end field shows today and the start field one month earlier. In January this is
            // December of the previous year; on 31 March it is the last day of February.
            Calendar c = Calendar.getInstance();
            mTxtTimeEnd.setText(TimeUtil.getDateStr(c.getTimeInMillis(), false));
            c.add(Calendar.MONTH, -1);//default to search result in last month
            mTxtTimeStart.setText(TimeUtil.getDateStr(c.getTimeInMillis(), false));

            // Must come after both date fields hold text, because the search reads its range from
            // them.
            findViewById(R.id.btn_search).performClick();
        }
    }

    private void setTitleByType(HISTORY_TYPE type) {
        switch (type) {
            case HISTORY_BODY_TEST:
                getSupportActionBar().setTitle(R.string.history_btn_body_test_title);
                break;
            case HISTORY_PLAN:
                getSupportActionBar().setTitle(R.string.history_btn_plan_title);
                break;
            case HISTORY_TRAINING:
                getSupportActionBar().setTitle(R.string.history_btn_training_title);
                break;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = false;
        // The up arrow enabled in onCreate behaves like the back key.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            ret = true;
        } else {
            ret = super.onOptionsItemSelected(item);
        }
        return ret;
    }

    @Override
    public void onClick(View v) {
        // Every search task takes its parameters in the order user id, start date, end date, and
        // doInBackground reads them back by that index.
        AsyncTask<String, Integer, ArrayList<String>> hTask = null;

        switch (v.getId()) {
            case R.id.btn_search:
                if (mCurrType == HISTORY_TYPE.HISTORY_BODY_TEST) {
                    hTask = new BodyTestSearchTask();
                } else if (mCurrType == HISTORY_TYPE.HISTORY_PLAN) {
                    hTask = new PlanSearchTask();
                } else if (mCurrType == HISTORY_TYPE.HISTORY_TRAINING) {
                    hTask = new TrainingSearchTask();
                }
                // hTask stays null only when the type matches no case; then no search runs and no
                // wait dialog appears.
                if (hTask != null)
                    hTask.execute(mCurrUUID, mTxtTimeStart.getText().toString(),
                            mTxtTimeEnd.getText().toString());
                break;
            // Both date fields share pickDate, which writes the chosen date back into the field
            // that was tapped.
            case R.id.txt_time_start:
                pickDate((TextView) v);
                break;
            case R.id.txt_time_end:
                pickDate((TextView) v);
                break;
        }
    }

    /**
     * The dialog always opens on today's date, not on the date already shown in the field.
     */
    private void pickDate(final TextView textDate) {
        Calendar c = Calendar.getInstance();

        Dialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker dp, int year, int month, int dayOfMonth) {
                // The picker's month is zero-based like Calendar.MONTH, so it is copied unchanged;
                // choosing 5 March sets year, 2 and 5. Hour and minute stay those of the moment
                // the date is picked.
                Calendar cal = Calendar.getInstance();
                cal.set(Calendar.YEAR, year);
                cal.set(Calendar.MONTH, month);
                cal.set(Calendar.DAY_OF_MONTH, dayOfMonth);
                textDate.setText(TimeUtil.getDateStr(cal.getTimeInMillis(), false));
            }
        }, c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

        dialog.show();
    }

    /**
     * Each element is one JSON object. An element that fails to parse is logged and skipped, and
     * the rest still appear. Missing keys fall back to an empty string or zero, so a record
     * without "when" gets time 0.
     */
    private void inflateBodyTestToAdapter(ArrayList<String> arrResult) {
        ArrayList<HistoryItemAdapter.DataObject> arrData = new ArrayList<>();
        for (String strResult : arrResult) {
            try {
                JSONObject jObj = new JSONObject(strResult);
                String strID = jObj.optString("id");
                int nScore = jObj.optInt("result");
                long lTime = jObj.optLong("when");

                String strScoreLabel = getString(R.string.history_txt_score);

                HistoryItemAdapter.DataObject data = new HistoryItemAdapter.DataObject();
                data.id = strID;
                data.lTime = lTime;
                // The title shows the score label in grey followed by the score in dark text, for
                // example the label and then 85.
                data.sTxtTitle = Html.fromHtml("<font color='#b6b6b6'>" + strScoreLabel + "</font><font color='#0b0709'>" + nScore + "</font>");
                data.strRawJSON = strResult;
                arrData.add(data);
            } catch (Exception ex) {
                MLog.e(TAG, "inflateBodyTestToAdapter error: " + ex.toString());
                MLog.e(TAG, "inflateBodyTestToAdapter json: " + strResult);
            }
        }

        // Called even when arrData is empty, so rows from an earlier search are cleared.
        mAdapter.setData(arrData);
    }

    private void inflatePlanToAdapter(ArrayList<String> arrResult) {
        ArrayList<HistoryItemAdapter.DataObject> arrData = new ArrayList<>();
        for (String strResult : arrResult) {
            try {
                JSONObject jObj = new JSONObject(strResult);
                String strID = jObj.optString("id");
                String strCate = jObj.optString("gname");
                long lTime = jObj.optLong("todoDate");

                HistoryItemAdapter.DataObject data = new HistoryItemAdapter.DataObject();
                data.id = strID;
                data.lTime = lTime;
                data.sTxtTitle = Html.fromHtml("<font color='#0b0709'>" + strCate + "</font>");
                data.strRawJSON = strResult;
                arrData.add(data);
            } catch (Exception ex) {
                MLog.e(TAG, "inflatePlanToAdapter error: " + ex.toString());
                MLog.e(TAG, "inflatePlanToAdapter json: " + strResult);
            }
        }

        mAdapter.setData(arrData);
    }

    /**
     * Differs from the plan version only in reading the time from "doDate".
     */
    private void inflateTrainingToAdapter(ArrayList<String> arrResult) {
        ArrayList<HistoryItemAdapter.DataObject> arrData = new ArrayList<>();
        for (String strResult : arrResult) {
            try {
                JSONObject jObj = new JSONObject(strResult);
                String strID = jObj.optString("id");
                String strCate = jObj.optString("gname");
                long lTime = jObj.optLong("doDate");

                HistoryItemAdapter.DataObject data = new HistoryItemAdapter.DataObject();
                data.id = strID;
                data.lTime = lTime;
                data.sTxtTitle = Html.fromHtml("<font color='#0b0709'>" + strCate + "</font>");
                data.strRawJSON = strResult;
                arrData.add(data);
            } catch (Exception ex) {
                MLog.e(TAG, "inflateTrainingToAdapter error: " + ex.toString());
                MLog.e(TAG, "inflateTrainingToAdapter json: " + strResult);
            }
        }

        mAdapter.setData(arrData);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The row object built by an inflate method, carrying the id and raw JSON from the search
        // result.
        HistoryItemAdapter.DataObject data = (HistoryItemAdapter.DataObject)parent.getItemAtPosition(position);
        switch (mCurrType) {
            case HISTORY_BODY_TEST:
                // Body tests need a second request to get the detail. Plan and training rows pass
                // their stored JSON straight to the item screen.
                BodyTestDetailTask bTask = new BodyTestDetailTask();
                bTask.execute(mCurrUUID, data.id);
                break;
            case HISTORY_PLAN:
                HistoryPlanItemActivity.launchActivity(this,
                        HistoryPlanItemActivity.TYPE_PLAN, mCurrUUID, data.strRawJSON);
                break;
            case HISTORY_TRAINING:
                HistoryPlanItemActivity.launchActivity(this,
                        HistoryPlanItemActivity.TYPE_EXE_PLAN, mCurrUUID, data.strRawJSON);
                break;
        }
    }

    /**
     * Shows the wait dialog while searching. A null result counts as a failure and shows
     * HistoryBuss's last error. An empty list still clears the adapter and then reports that
     * nothing was found.
     */
    private class BodyTestSearchTask extends AsyncTask<String, Integer, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showWaitDlg(true);
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            String strUUID = params[0];
            String strStart = params[1];
            String strEnd = params[2];
            return HistoryBuss.searchBodyTestResult(strUUID, strStart, strEnd);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            showWaitDlg(false);

            if (result != null){
                inflateBodyTestToAdapter(result);
                if (result.size() == 0) {
                    Toast.makeText(HistorySearchActivity.this,
                            R.string.history_err_msg_no_body_test_result,
                            Toast.LENGTH_SHORT).show();
                }
            } else
                Toast.makeText(HistorySearchActivity.this,
                        HistoryBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as BodyTestSearchTask, using the plan search and the plan no-result message.
     */
    private class PlanSearchTask extends AsyncTask<String, Integer, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showWaitDlg(true);
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            String strUUID = params[0];
            String strStart = params[1];
            String strEnd = params[2];
            return HistoryBuss.searchPlanResult(strUUID, strStart, strEnd);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            showWaitDlg(false);

            if (result != null){
                inflatePlanToAdapter(result);
                if (result.size() == 0) {
                    Toast.makeText(HistorySearchActivity.this,
                            R.string.history_err_msg_no_plan_result,
                            Toast.LENGTH_SHORT).show();
                }
            } else
                Toast.makeText(HistorySearchActivity.this,
                        HistoryBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Same flow as BodyTestSearchTask, using the training search and the training no-result
     * message.
     */
    private class TrainingSearchTask extends AsyncTask<String, Integer, ArrayList<String>> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showWaitDlg(true);
        }

        @Override
        protected ArrayList<String> doInBackground(String... params) {
            String strUUID = params[0];
            String strStart = params[1];
            String strEnd = params[2];
            return HistoryBuss.searchTrainingResult(strUUID, strStart, strEnd);
        }

        @Override
        protected void onPostExecute(ArrayList<String> result) {
            super.onPostExecute(result);

            showWaitDlg(false);

            if (result != null){
                inflateTrainingToAdapter(result);
                if (result.size() == 0) {
                    Toast.makeText(HistorySearchActivity.this,
                            R.string.history_err_msg_no_training_result,
                            Toast.LENGTH_SHORT).show();
                }
            } else
                Toast.makeText(HistorySearchActivity.this,
                        HistoryBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Takes the user id and the row id. A null or empty reply is treated as failure; any other
     * text opens the body test detail screen with that text.
     */
    private class BodyTestDetailTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showWaitDlg(true);
        }

        @Override
        protected String doInBackground(String... params) {
            String strUUID = params[0];
            String strID = params[1];
            return HistoryBuss.getBodyTestResultDetail(strUUID, strID);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);

            showWaitDlg(false);

            if (!TextUtils.isEmpty(result)) {
                HistoryBodyTestItemActivity.launchActivity(HistorySearchActivity.this,
                        mCurrUUID, result);
            } else
                Toast.makeText(HistorySearchActivity.this,
                        HistoryBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
        }
    }
}
