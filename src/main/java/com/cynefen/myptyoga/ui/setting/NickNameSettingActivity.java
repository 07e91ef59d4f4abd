/*
 * Lets the signed-in user edit their nickname and save it through AccountInfoBuss. onCreate closes
 * the screen at once when no account is loaded, and otherwise pre-fills the field with the stored
 * nickname. Saving first checks that the trimmed text is not empty, then starts ModInfoTask only
 * if the text differs from the stored nickname, passing the stored sex value along unchanged. The
 * task shows a wait dialog and runs the update off the main thread; on success it closes the
 * activity, and on failure it stays open with the error shown in a toast.
 */
package com.cynefen.myptyoga.ui.setting;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;

/***
 * 昵称设置页面
 *
 */
public class NickNameSettingActivity extends BaseActionBarActivity {
    private static final String TAG = NickNameSettingActivity.class.getSimpleName();
    // 昵称编辑框
    private EditText mEdtNickName;

    /***
     * 启动NickNameSettingActivity
     *
     * @param context
     */
    public static void launchActivity(Context context) {
        Intent intent = new Intent(context, NickNameSettingActivity.class);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_nick_name);

        // 设置ActionBar按钮文字
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(R.string.account_txt_mod_nick_name);

        // 获取账户信息
        AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
        // Without an account there is nothing to edit, so the activity shows a toast, finishes,
        // and returns before any view or listener is set up.
        if (aInfo == null) {
            // 数据为空，无法修改，直接退出
            MLog.e(TAG, "account null");
            Toast.makeText(this, R.string.err_msg_account_not_login, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // 设置昵称输入框
        mEdtNickName = (EditText) findViewById(R.id.edt_nick_name);
        String strNickName = aInfo.getNickName();
        // A null or empty stored nickname leaves the field blank; otherwise the cursor goes after
        // the text, for example at index 4 for a four-character name.
        if (!TextUtils.isEmpty(strNickName)) {
            mEdtNickName.setText(strNickName);
            // 设置光标显示在最后
            mEdtNickName.setSelection(strNickName.length());
        }
        mEdtNickName.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // 有输入时清除错误提示
                if (s.length() > 0) {
                    // Only clears the error once text exists; emptying the field again sets no
                    // error until checkValid runs on save.
                    mEdtNickName.setError(null);
                }
            }
        });

        // 设置保存按钮
        findViewById(R.id.btn_save).setOnClickListener(this);
    }

    /**
     * 检查输入的昵称是否有效
     *
     * @return
     */
    private boolean checkValid() {
        // Trimming means input made only of spaces counts as empty and is rejected.
        String strNickName = mEdtNickName.getText().toString().trim();
        boolean bValid = true;
        // 用户名不允许为空
        if (TextUtils.isEmpty(strNickName)) {
            bValid = false;
            // 显示输入不正确
            mEdtNickName.setError(getString(R.string.reg_err_msg_nick_name_input));
            mEdtNickName.requestFocus();
        } else {
            // 重置错误消息提示
            mEdtNickName.setError(null);
        }
        return bValid;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // finish runs for the up button, but the item still reaches super, whose return
                // value is returned for every item.
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_save:
                if (checkValid()) {
                    // The account is read again at save time; if it is null by then, the click
                    // does nothing.
                    AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
                    if (aInfo != null) {
                        String strNickName = mEdtNickName.getText().toString().trim();
                        // An unchanged name sends no request and keeps the screen open: a stored
                        // "Ann" and an input of " Ann " trim to equal and are skipped. If the
                        // stored nickname is null, equals returns false, so any non-empty name is
                        // sent.
                        if (!strNickName.equals(aInfo.getNickName())) {
                            // 昵称有发生变化
                            int nSex = aInfo.getSex();
                            ModInfoTask task = new ModInfoTask(strNickName, nSex);
                            task.execute();
                        }
                    }
                }
                break;
        }
    }

    /***
     * 更新个人信息
     */
    private class ModInfoTask extends AsyncTask<String, Integer, Boolean> {
        private String mTNickName;
        private int mTSex;

        public ModInfoTask(String strNickName, int nSex) {
            mTNickName = strNickName;
            mTSex = nSex;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            showWaitDlg(R.string.txt_wait_dlg, true, false);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Both trailing arguments are empty strings; the returned Boolean decides the branch
            // in onPostExecute.
            return AccountInfoBuss.modAccountInfo(mTNickName, mTSex, "", "");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);

            // The wait dialog is dismissed before either outcome is reported.
            showWaitDlg("", false);

            if (result) {
                // 修改成功
                Toast.makeText(NickNameSettingActivity.this, R.string.account_msg_info_mod_success, Toast.LENGTH_SHORT).show();
                // Closing only on success lets the user correct the name and retry after a
                // failure.
                finish();
            } else {
                // 修改失败
                Toast.makeText(NickNameSettingActivity.this, AccountInfoBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
            }
        }
    }
}
