/*
 * Shows the signed-in account's trainer and lets the user bind one by phone number, unbind it, or
 * dial it. refreshUIData reads the current AccountInfo on every resume and after each task. It
 * switches between the add layout and the delete layout and caches the trainer's phone in
 * mTrainerPhone for the call button. Both add and delete go through TrainerTask, which runs the
 * AccountInfoBuss call off the main thread and picks between them only by whether its phone string
 * is empty. The result is reported in a toast, then the screen is redrawn from the account state.
 */
package com.cynefen.myptyoga.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.Utils;

/***
 * 我的(教练)
 *
 */
public class MyTrainerActivity extends BaseActionBarActivity {
    // 教练用户名手机号
    private EditText mEdtTrainerPhone;
    /**
     * Trainer phone copied from the account in refreshUIData; the call button dials it only when
     * it is non-empty, and it is written only while the account has a trainer.
     */
    private String mTrainerPhone;
    // 添加教练按钮布局
    private View mLayoutAddTrainer;
    // 删除教练按钮布局
    private View mLayoutDelTrainer;
    // 教练姓名
    private TextView mTxtTrainerName;
    // 教练头像
    private ImageView mImgAvatar;

    /***
     * 启动MyTrainerActivity
     *
     * @param context
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, MyTrainerActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_trainer);

        // 设置标题
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.setting_btn_my_trainer);

        // 添加教练按钮布局
        mLayoutAddTrainer = findViewById(R.id.layout_add_trainer);
        // 删除教练按钮布局
        mLayoutDelTrainer = findViewById(R.id.layout_del_trainer);

        // 按钮点击事件
        findViewById(R.id.btn_add_trainer).setOnClickListener(this);
        // The activity itself is the listener for all three buttons, and onClick dispatches on the
        // view id.
        findViewById(R.id.btn_del_trainer).setOnClickListener(this);
        // 打电话按钮
        findViewById(R.id.btn_call).setOnClickListener(this);

        // 教练名字
        mTxtTrainerName = (TextView) findViewById(R.id.txt_trainer_name);
        // 教练用户手机号编辑框
        mEdtTrainerPhone = (EditText) findViewById(R.id.edt_my_trainer);

        // 头像
        mImgAvatar = (ImageView) findViewById(R.id.img_avatar);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the up button is handled here; every other item's result comes from the base class.
        boolean bResult = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                // ActionBar的返回键的功能实现
                onBackPressed();
                bResult = true;
                break;
            default:
                // 处理ActionBar其它可能点击
                bResult = super.onOptionsItemSelected(item);
                break;
        }
        return bResult;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloaded on every resume, including the first display after onCreate, so the visible
        // layout matches the account's current trainer state.
        refreshUIData();
    }

    /**
     * Chooses the visible layout from the current account: with a trainer, the delete layout shows
     * name, avatar and cached phone; without one, only the add layout shows. If there is no
     * current account nothing is touched, so the views keep the visibility the layout file gives
     * them.
     */
    private void refreshUIData() {
        // 更新UI界面数据
        AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
        if (aInfo != null) {
            if (aInfo.hasTrainer()) {
                // 已经有教练，删除教练
                mLayoutAddTrainer.setVisibility(View.GONE);
                mLayoutDelTrainer.setVisibility(View.VISIBLE);

                // 教练名字
                mTxtTrainerName.setText(getString(R.string.account_txt_current_trainer, aInfo.getTrainerName()));
                // 教练手机号码
                mTrainerPhone = aInfo.getTrainerPhone();

                String strURL = aInfo.getTrainerAvatarUrlHD();
                // A null or empty HD avatar URL falls back to the logo without calling the image
                // loader; otherwise the loader is given the URL and the same logo resource.
                if (TextUtils.isEmpty(strURL)) {
                    mImgAvatar.setImageResource(R.drawable.logo_large);
                } else {
                    ImgLoadMng.getInstance().displayAvatar(strURL, mImgAvatar, R.drawable.logo_large);
                }
            } else {
                mLayoutAddTrainer.setVisibility(View.VISIBLE);
                mLayoutDelTrainer.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_del_trainer:
                // Deleting needs confirmation; only the OK button starts the task, and Cancel has
                // no listener, so it just closes the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(MyTrainerActivity.this);
                builder.setTitle(R.string.account_txt_my_trainer);
                builder.setMessage(R.string.account_msg_del_trainer_dlg);
                builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        showWaitDlg(true, false);
                        // The empty phone string is what makes TrainerTask delete rather than add.
                        TrainerTask tTask = new TrainerTask("");
                        tTask.execute();

                    }
                });
                builder.setNegativeButton(R.string.txt_cancel, null);
                builder.create().show();
                break;
            case R.id.btn_add_trainer:
                // 添加教练
                String strTrainerPhone = mEdtTrainerPhone.getText().toString().trim();
                // The trimmed input must pass Utils.checkPhoneNum before any request is sent;
                // otherwise the field shows an error and takes focus, and no task starts.
                if (Utils.checkPhoneNum(strTrainerPhone)) {
                    showWaitDlg(true, false);
                    TrainerTask tTask = new TrainerTask(strTrainerPhone);
                    tTask.execute();
                } else {
                    // 教练手机号码不正确
                    mEdtTrainerPhone.setError(getString(R.string.err_msg_err_phone_number_invalid));
                    mEdtTrainerPhone.requestFocus();
                }
                break;
            case R.id.btn_call:
                // 拨打电话
                if (!TextUtils.isEmpty(mTrainerPhone)) {
                    // 有手机号码，才进行电话拨打
                    Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_DIAL);
                    // ACTION_DIAL opens the dialer with the number filled in instead of placing
                    // the call directly.
                    intent.setData(Uri.parse("tel:" + mTrainerPhone));
                    startActivity(intent);
                } else {
                    Toast.makeText(MyTrainerActivity.this, R.string.setting_msg_no_trainer_phone, Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }

    /***
     * 添加或删除教练任务
     */
    private class TrainerTask extends AsyncTask<String, Integer, Boolean> {
        /**
         * Empty selects delete; any other value is the phone number to add.
         */
        private String mTTrainerNum;

        public TrainerTask(String strTrainerNum) {
            mTTrainerNum = strTrainerNum;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showWaitDlg(R.string.txt_wait_dlg, true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Runs on a worker thread; the varargs params are not read, and the mode comes only
            // from the constructor value.
            boolean bRet = false;
            if (isAddTrainer()) {
                // 添加教练
                bRet = AccountInfoBuss.addTrainer(mTTrainerNum);
            } else {
                // 删除教练
                bRet = AccountInfoBuss.delTrainer();
            }
            return bRet;
        }

        private boolean isAddTrainer() {
            // TextUtils.isEmpty treats null and "" alike, so a null number also means delete.
            return !TextUtils.isEmpty(mTTrainerNum);
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            showWaitDlg(false);

            // Success picks the add or delete message by the same isAddTrainer test; a false
            // result from either call shows AccountInfoBuss.getLastErrMsg() instead.
            if (result && isAddTrainer()) {
                // 添加教练成功
                Toast.makeText(MyTrainerActivity.this, R.string.account_msg_add_trainer_success, Toast.LENGTH_SHORT).show();
            } else if (result && !isAddTrainer()) {
                // 删除教练成功
                Toast.makeText(MyTrainerActivity.this, R.string.account_msg_del_trainer_success, Toast.LENGTH_SHORT).show();
            } else {
                // 添加或删除失败，消息提示
                Toast.makeText(MyTrainerActivity.this, AccountInfoBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
            }

            // Redrawn after both success and failure, so the layouts follow whatever account state
            // the business call left behind.
            refreshUIData();
        }
    }
}
