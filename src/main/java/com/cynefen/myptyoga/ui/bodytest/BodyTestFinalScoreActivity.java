/*
 * Shows the final body-test score and system comment passed in through the launch Intent, lets the
 * user type a feeling and a trainer comment, and posts them in the background. The post result
 * picks the next dialog: either a plan-done notice, or a prompt about an existing auto plan that
 * can start a background plan creation. Each dialog carries an integer flag, and the three dialog
 * callbacks switch on that flag to open the share screen, run plan creation, chain to the share
 * prompt or finish. mCurrIsAccount, fixed in onCreate, decides whether sharing is offered;
 * non-account users leave on any negative or cancel answer.
 */
package com.cynefen.myptyoga.ui.bodytest;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.Html;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.BodyTestBuss;
import com.cynefen.myptyoga.buss.PlanBuss;
import com.cynefen.myptyoga.manager.BodyTestMng;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.ui.common.ShareSNSActivity;
import com.cynefen.myptyoga.utils.MLog;

public class BodyTestFinalScoreActivity  extends BaseActionBarActivity {

    private static final String TAG = BodyTestFinalScoreActivity.class.getSimpleName();

    /**
     * Tags handed to showSimpleAlertDlg and given back to the dialog callbacks, so each callback
     * can tell which dialog was answered; the values only need to differ from one another.
     */
    private static final int FLAG_AUTO_PLAN_DONE    = 1;
    private static final int FLAG_AUTO_PLAN_CONFIRM = 2;
    private static final int FLAG_SHARE_CONFIRM     = 3;

    /**
     * Extra keys shared by launchActivity and onCreate; both sides must use the same key or
     * onCreate reads null.
     */
    private static final String INTENT_KEY_RESULT = "intent_key_result";
    private static final String INTENT_KEY_UUID   = "intent_key_uuid";

    /**
     * Starts this screen for the user with the given UUID; the result is stored as a Parcelable
     * extra and read back in onCreate with getParcelableExtra.
     */
    public static void launchActivity(Context context, String uuid, BodyTestBuss.BodyTestResult data) {
        Intent intent = new Intent(context, BodyTestFinalScoreActivity.class);
        intent.putExtra(INTENT_KEY_UUID, uuid);
        intent.putExtra(INTENT_KEY_RESULT, data);

        context.startActivity(intent);
    }

    private TextView mTxtFinalScore;
    private TextView mTxtSysComment;
    private EditText mEdtMyFeel;
    private EditText mEdtTrainerComment;

    /**
     * Set once from the user info in onCreate; it gates sharing in all three dialog callbacks and
     * picks which plan-done dialog is built.
     */
    private String mCurrUUID;
    private boolean mCurrIsAccount;
    /**
     * May stay null if the extra is missing; PostBodyTestCommentTask reads its id when posting.
     */
    private BodyTestBuss.BodyTestResult mCurrResult;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.body_test_title);

        setContentView(R.layout.activity_body_test_final_score);

        mTxtFinalScore = (TextView) findViewById(R.id.txt_final_score);
        mTxtSysComment = (TextView) findViewById(R.id.txt_sys_comment);
        mEdtMyFeel = (EditText) findViewById(R.id.edt_my_feel);
        mEdtTrainerComment = (EditText) findViewById(R.id.edt_trainer_comment);

        findViewById(R.id.btn_share).setOnClickListener(this);
        findViewById(R.id.btn_done).setOnClickListener(this);

        // The UUID must map to a known user, otherwise the screen toasts an error and closes; the
        // return stops onCreate before it reads the result for an activity that is already
        // finishing.
        mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
        BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
        if (uInfo != null) {
            mCurrIsAccount = uInfo.isAccount();
        } else {
            MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
            Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // A missing result is only logged, so the score and system comment keep their layout
        // defaults and the screen stays open.
        mCurrResult = getIntent().getParcelableExtra(INTENT_KEY_RESULT);
        if (mCurrResult != null) {
            mTxtSysComment.setText(mCurrResult.comment);
            setScoreText(mCurrResult.score, mTxtFinalScore);
        } else {
            MLog.e(TAG, "result data can't be found onCreate");
        }
    }

    /**
     * Builds a two-colour HTML string, a grey label followed by the score in blue, and renders it
     * through Html.fromHtml so the TextView shows the colours; e.g. a score of 85 appears as the
     * label, a colon and 85, with only 85 in blue.
     */
    private void setScoreText(int nFinalScore, TextView txtFinalScore) {
        StringBuilder sbFinal = new StringBuilder();
        sbFinal.append("<font color='#666666'>");
        sbFinal.append(getString(R.string.body_test_txt_score_final)).append(": ");
        sbFinal.append("</font>");

        sbFinal.append("<font color='#0a9dda'>");
        sbFinal.append(nFinalScore);
        sbFinal.append("</font>");

        txtFinalScore.setText(Html.fromHtml(sbFinal.toString()));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        // The action-bar Up arrow is handled as a Back press.
        if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View view) {
        // Both buttons post the comments first; what the user sees next is decided by the post
        // result in PostBodyTestCommentTask.onPostExecute.
        switch (view.getId()) {
            case R.id.btn_done:
            case R.id.btn_share:
                PostBodyTestCommentTask pTask = new PostBodyTestCommentTask();
                pTask.execute();
                break;
            default:
                break;
        }
    }

    /**
     * Shown when the post reports an existing auto plan; the positive answer runs
     * CreateAutoPlanTask, while a negative or cancel answer moves account users on to the share
     * prompt.
     */
    private void showAutoPlanConfirm() {
        showSimpleAlertDlg(FLAG_AUTO_PLAN_CONFIRM, getString(R.string.body_test_title), getString(R.string.body_test_dlg_msg_to_plan),
                getString(R.string.body_test_txt_auto_plan_cover), getString(R.string.body_test_txt_auto_plan_no_cover));
    }

    /**
     * Non-account users get the dialog built from resource ids, without the Share and OK labels;
     * account users get Share and OK buttons, and the positive one opens the share screen.
     */
    private void showAutoPlanDoneOK() {
        if (!mCurrIsAccount) {
            showSimpleAlertDlg(FLAG_AUTO_PLAN_DONE, R.string.body_test_title, R.string.body_test_dlg_msg_to_plan);
        } else {
            showSimpleAlertDlg(FLAG_AUTO_PLAN_DONE, getString(R.string.body_test_title),
                    getString(R.string.body_test_dlg_msg_to_plan), getString(R.string.txt_share), getString(R.string.txt_ok));
        }
    }

    /**
     * A positive answer opens the share screen; negative or cancel closes this screen.
     */
    private void showShareConfirm() {
        showSimpleAlertDlg(FLAG_SHARE_CONFIRM, getString(R.string.body_test_dlg_share_title),
                getString(R.string.body_test_dlg_share_content), getString(R.string.txt_share), getString(R.string.txt_cancel));
    }

    @Override
    public void simpleDlgPositiveCallBack(int nTag) {

        switch (nTag) {
            case FLAG_AUTO_PLAN_DONE:
            case FLAG_SHARE_CONFIRM: {
                if (!mCurrIsAccount) {
                    finish();
                    return;
                }
                String strImgPath = "";
                ShareSNSActivity.launchActivity(this, mCurrUUID, getString(R.string.body_test_title),
                        BodyTestMng.getInstance().getBodyTestShareURL(), strImgPath);

                finish();
                break;
            }
            case FLAG_AUTO_PLAN_CONFIRM: {
                CreateAutoPlanTask cTask = new CreateAutoPlanTask();
                cTask.execute(mCurrUUID);
                break;
            }
            default:
                break;
        }
    }

    @Override
    public void simpleDlgNegativeCallBack(int nTag) {
        if (!mCurrIsAccount) {
            finish();
            return;
        }

        switch (nTag) {
            case FLAG_AUTO_PLAN_DONE:
            case FLAG_SHARE_CONFIRM:
                finish();
                break;
            case FLAG_AUTO_PLAN_CONFIRM:
                showShareConfirm();
                break;
            default:
                break;
        }
    }

    @Override
    public void simpleDlgCancelCallBack(int nTag) {
        if (!mCurrIsAccount) {
            finish();
            return;
        }

        switch (nTag) {
            case FLAG_AUTO_PLAN_DONE:
            case FLAG_SHARE_CONFIRM:
                finish();
                break;
            case FLAG_AUTO_PLAN_CONFIRM:
                showShareConfirm();
                break;
            default:
                break;
        }
    }

    /**
     * Runs PlanBuss.createAutoPlan off the main thread with the UUID as the first parameter; the
     * wait dialog spans the call. On success the plan-done dialog follows; otherwise PlanBuss's
     * last error message is toasted and the screen stays open.
     */
    private class CreateAutoPlanTask extends AsyncTask<String, Integer, Boolean> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String strUUID = params[0];
            return PlanBuss.createAutoPlan(strUUID);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            showWaitDlg(false);

            if (result) {
                showAutoPlanDoneOK();
            } else {
                Toast.makeText(BodyTestFinalScoreActivity.this, PlanBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Posts the id from mCurrResult together with the two typed texts in the background; the wait
     * dialog spans the call and the integer result code chooses the follow-up.
     */
    private class PostBodyTestCommentTask extends AsyncTask<String, Integer, Integer> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            showWaitDlg(true, false);
        }

        @Override
        protected Integer doInBackground(String... params) {
            return BodyTestBuss.postBodyTestComment(mCurrResult.id, mEdtMyFeel.getText().toString(), mEdtTrainerComment.getText().toString());
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            showWaitDlg("", false);

            // Success shows the plan-done dialog, an existing auto plan asks whether to create
            // one, and any other value shows BodyTestBuss's last error.
            if (result == BodyTestBuss.RET_BODY_TEST_COMMENT_SUCCESS) {
                showAutoPlanDoneOK();
            } else if (result == BodyTestBuss.RET_BODY_TEST_COMMENT_AUTO_PLAN_EXIST) {
                showAutoPlanConfirm();
            } else {
                Toast.makeText(BodyTestFinalScoreActivity.this, BodyTestBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
