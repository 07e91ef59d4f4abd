/*
 * Lists a user's training plans and lets the user create, run or delete them. Each server call
 * runs in a private AsyncTask that shows a wait dialog before it starts and hides it afterwards.
 * The user's UUID arrives in the launch Intent and is checked against GlobalMng before any view is
 * bound, and an unknown UUID closes the screen at once. refreshData rebinds the adapter from
 * whatever TrainingMng holds, and it is called after successful PlanBuss calls and on resume after
 * a child screen was opened. Delete and run requests arrive as EventBus events handled on the main
 * thread.
 */
package com.cynefen.myptyoga.ui.plan;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.adapter.TrainPlanAdapter;
import com.cynefen.myptyoga.buss.PlanBuss;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.manager.TrainingMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.model.TrainPlan;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;

import de.greenrobot.event.EventBus;

public class TrainPlanActivity extends BaseActionBarActivity {
    private static final String TAG = TrainPlanActivity.class.getSimpleName();

    /**
     * Extra key shared by launchActivity and onCreate, so the UUID written by one is read back by
     * the other.
     */
    private static final String INTENT_KEY_UUID = "intent_key_uuid";

    private String mCurrUUID;

    private ListView mLstPlan;

    private TrainPlanAdapter mAdapter;

    /**
     * Set when a new-plan or plan-execution screen is launched, so onResume rebinds the list on
     * return. Nothing here resets it, so after the first launch every later resume rebinds too.
     */
    private boolean mNeedRefresh;


    /**
     * launch this activity
     *
     * @param context the context
     * @param strUUID the users UUID
     */
    public static void launchActivity(Context context, String strUUID) {
        Intent intent = new Intent(context, TrainPlanActivity.class);
        intent.putExtra(INTENT_KEY_UUID, strUUID);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_train_plan);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.train_plan_title);

        // get current operation user's UUID
        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);

        // first thing is to get current user's data
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        // Without a known user nothing else on this screen can work, so it finishes before binding
        // views, registering for events or starting the first fetch. The return keeps the rest of
        // onCreate from running after finish().
        if (uInfo == null) {
            MLog.e(TAG, "no user found for UUID: "+mCurrUUID);
            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        mLstPlan = (ListView) findViewById(R.id.lst_plan);
        // bind the adapter
        mAdapter = new TrainPlanAdapter(this);
        mLstPlan.setAdapter(mAdapter);
        // The activity itself is the click listener, and onClick dispatches on the view id.
        findViewById(R.id.btn_new_plan).setOnClickListener(this);

        // Registering lets the onEventMainThread handlers receive delete and run events on the UI
        // thread, and onDestroy unregisters.
        EventBus.getDefault().register(this);

        // do refresh for the first time
        GetPlanInfoTask gTask = new GetPlanInfoTask();
        gTask.execute(mCurrUUID);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Rebinding reads the list TrainingMng already holds and makes no server call.
        if (mNeedRefresh) {
            refreshData();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_plan_list, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true so that only the fallback branch takes the superclass's answer.
        boolean handled = true;

        int id = item.getItemId();

        if (id == android.R.id.home) {
            onBackPressed();
        } else if (id == R.id.menu_refresh) {
            GetPlanInfoTask gTask = new GetPlanInfoTask();
            gTask.execute(mCurrUUID);
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    /**
     * Makes no network call and sets the adapter to TrainingMng's plan list as it stands at this
     * moment.
     */
    private void refreshData() {
        mAdapter.setData(TrainingMng.getInstance().getTrainPlan());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_new_plan: {
                // create a new plan
                NewPlanCreateTask gTask = new NewPlanCreateTask();
                gTask.execute(mCurrUUID);
                break;
            }

            default: break;
        }
    }

    /**
     * Delivered on the main thread, so the dialog can be built directly, and the plan is deleted
     * only after the user confirms.
     */
    public void onEventMainThread(GEvent.DelPlanEvent event) {
        showConfirmDlg(event.planID);
    }

    /**
     * Fetches the plan detail and its category's action data before the execution screen is
     * launched.
     */
    public void onEventMainThread(GEvent.ExePlanEvent event) {
        PlanDetailTask pTask = new PlanDetailTask(event.plan);
        pTask.execute();
    }

    /**
     * strPlanID is final so the OK listener can capture it. Cancel has no listener and only closes
     * the dialog.
     */
    private void showConfirmDlg(final String strPlanID) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.txt_delete);
        builder.setMessage(R.string.train_plan_delete_plan);
        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // delete current plan
                DelPlanTask dTask = new DelPlanTask();
                dTask.execute(strPlanID);
            }
        });
        builder.setNegativeButton(R.string.txt_cancel, null);

        AlertDialog dlg = builder.create();
        dlg.show();
    }


    /**
     * Loads the plan list for the UUID given to execute(). On success the adapter is rebound, and
     * on failure PlanBuss's last error message is toasted.
     */
    private class GetPlanInfoTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Exactly one UUID is expected, and every execute() call here passes mCurrUUID.
            String strUUID = params[0];
            return PlanBuss.getPlanList(strUUID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (result) {
                refreshData();
            } else {
                Toast.makeText(TrainPlanActivity.this,
                        PlanBuss.getLastErrMsg(),
                        Toast.LENGTH_SHORT).show();
            }

        }
    }

    /**
     * Deletes one plan by ID, and after a success it rebinds from TrainingMng without fetching the
     * list again.
     */
    private class DelPlanTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true, true);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String strPlanID = params[0];
            return PlanBuss.deletePlan(strPlanID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (result) {
                refreshData();
            } else {
                Toast.makeText(TrainPlanActivity.this,
                        R.string.train_plan_delete_fail,
                        Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Takes the plan through its constructor, so execute() is called with no arguments. Two
     * PlanBuss calls run in the background: the plan detail is returned as the result, and the
     * category's action JSON is kept in a field for onPostExecute.
     */
    private class PlanDetailTask extends AsyncTask<String, Integer, String> {

        private TrainPlan trainPlan;
        private String totalActJSON;


        public PlanDetailTask(TrainPlan plan) {
            trainPlan = plan;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true);
        }

        @Override
        protected String doInBackground(String... params) {
            String strRet = PlanBuss.getPlanDetail(trainPlan.getID());
            totalActJSON = PlanBuss.getActionDataForCate(trainPlan.getCateID());
            return strRet;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            // A null or empty detail string counts as failure. The action JSON is passed on
            // without a check of its own.
            if (!TextUtils.isEmpty(result)) {
                boolean isLastAutoPlan = false;
                // For example, an auto plan with currIndex 5 and totalCount 5 is the last step, so
                // true is passed. Currindex 4 of 5, or any plan that is not auto, passes false.
                if (trainPlan.isAuto() &&
                        trainPlan.getCurrIndex() == trainPlan.getTotalCount()) {
                    isLastAutoPlan = true;
                }

                ExePlanActivity.launchActivity(TrainPlanActivity.this, mCurrUUID,
                        result, totalActJSON, isLastAutoPlan);
                // Marks the list for rebinding so it reflects any progress when this screen
                // resumes.
                mNeedRefresh = true;
            } else {
                // failed
                Toast.makeText(TrainPlanActivity.this,
                        PlanBuss.getLastErrMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }


    /**
     * Fetches the user's action data, which the new-plan screen takes as its input. An empty
     * result means failure and shows PlanBuss's last error.
     */
    private class NewPlanCreateTask extends AsyncTask<String, Integer, String> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true, true);
        }

        @Override
        protected String doInBackground(String... params) {
            String strUUID = params[0];
            return PlanBuss.getActionData(strUUID);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (!TextUtils.isEmpty(result)) {
                NewPlanActivity.launchActivity(TrainPlanActivity.this, mCurrUUID, result);
                mNeedRefresh = true;
            } else {
                Toast.makeText(TrainPlanActivity.this,
                        PlanBuss.getLastErrMsg(),
                        Toast.LENGTH_SHORT).show();
            }
        }
    }

}
