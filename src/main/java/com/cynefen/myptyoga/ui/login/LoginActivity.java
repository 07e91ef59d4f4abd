/*
 * Signs a user in with a phone number and password. The intent action picked by the launch helpers
 * decides setup: start-login fills both fields from extras and triggers login at once, normal logs
 * out the current account and pre-fills the last logged-out mobile, and no action does neither.
 * Login runs in an AsyncTask that signs in with a device identifier, then fetches members and the
 * stored alarm; success opens MainActivity and finishes this screen, failure shows the last error.
 */
package com.cynefen.myptyoga.ui.login;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.IntentCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.buss.AlarmBuss;
import com.cynefen.myptyoga.buss.LoginAndRegistBuss;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.ui.alarm.AlarmService;
import com.cynefen.myptyoga.ui.main.MainActivity;
import com.cynefen.myptyoga.utils.DeviceUtil;

import de.greenrobot.event.EventBus;

public class LoginActivity extends BaseActionBarActivity {

    /**
     * The two actions are compared in onCreate to choose auto-login or the logout-and-prefill
     * path.
     */
    private static final String INTENT_ACTION_NORMAL = "intent_action_normal";
    private static final String INTENT_ACTION_START_LOGIN = "intent_action_start_login";

    private static final String INTENT_KEY_PHONE_NUM = "intent_key_phone_num";
    private static final String INTENT_KEY_PWD = "intent_key_pwd";

    private EditText mEdtUserName, mEdtUserPwd;

    public static void launchActivity(Context c) {
        Intent i = new Intent(c, LoginActivity.class);
        c.startActivity(i);
    }

    /**
     * With bClearTop the intent comes from makeRestartActivityTask, so login starts as the root of
     * a fresh task. Both branches set the normal action, so onCreate always logs out the current
     * account.
     */
    public static void launchActivity(Context c, boolean bClearTop) {
        Intent i = new Intent(c, LoginActivity.class);
        if (bClearTop) {
            ComponentName cn = i.getComponent();
            i = IntentCompat.makeRestartActivityTask(cn);
        }
        i.setAction(INTENT_ACTION_NORMAL);
        c.startActivity(i);
    }

    /**
     * The extras carry the credentials that onCreate copies into the fields before clicking login.
     */
    public static void launchActivityForLogin(Context c, String strPhoneNum,
                                              String strPwd) {
        Intent i = new Intent(c, LoginActivity.class);
        i.setAction(INTENT_ACTION_START_LOGIN);

        i.putExtra(INTENT_KEY_PHONE_NUM, strPhoneNum);
        i.putExtra(INTENT_KEY_PWD, strPwd);

        c.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        getSupportActionBar().hide();
        // Clears the stored KEY_SERVER_CALL_LOGOUT entry every time this screen is created.
        ConfigMng.getInstance().removeKey(ConfigMng.KEY_SERVER_CALL_LOGOUT, true);

        findViewById(R.id.btn_regist).setOnClickListener(this);
        findViewById(R.id.btn_forget_pwd).setOnClickListener(this);
        View btnLogin = findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        mEdtUserName = (EditText) findViewById(R.id.edt_user_name);
        mEdtUserPwd = (EditText) findViewById(R.id.edt_user_pwd);

        String strAction = getIntent().getAction();
        if (INTENT_ACTION_START_LOGIN.equals(strAction)) {
            String strPhoneNum = getIntent().getStringExtra(INTENT_KEY_PHONE_NUM);
            String strPwd = getIntent().getStringExtra(INTENT_KEY_PWD);
            mEdtUserName.setText(strPhoneNum);
            mEdtUserPwd.setText(strPwd);
            // performClick goes through onClick to startLogin, so the login runs with the
            // filled-in text as if the user had tapped.
            btnLogin.performClick();
        } else if (INTENT_ACTION_NORMAL.equals(strAction)) {
            // Logout happens before reading the last logged-out user, which then supplies the
            // mobile to pre-fill.
            GlobalMng.getInstance().logoutAccount();
            AccountInfo aInfo = AccountInfoMng.getInstance().getLastLogoutUser();
            if (aInfo != null) {
                mEdtUserName.setText(aInfo.getBindMobile());
                // Moves the cursor to the end of the pre-filled number.
                mEdtUserName.setSelection(mEdtUserName.getEditableText().length());
            }
        }
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        EventBus.getDefault().unregister(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_login: {
                // The field text is passed as typed, without trimming.
                startLogin(mEdtUserName.getText().toString(), mEdtUserPwd.getText().toString());
            }
            break;
            case R.id.btn_forget_pwd:
                ForgetPwdActivity.launchActivity(this);
                break;
            case R.id.btn_regist:
                RegistActivity.launchActivity(this);
                break;
            default:
                break;
        }
    }

    /**
     * Gives the class a subscriber method for the EventBus registration in onCreate; the event
     * itself is ignored.
     */
    public void onEvent(GEvent.ActionEvent actionEvent) {
    }

    private void startLogin(String strUserName, String strPwd) {
        String[] strParam = {strUserName, strPwd};

        AsyncTask<String, Integer, Boolean> aTask = new AsyncTask<String, Integer, Boolean>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();

                showWaitDlg(true, false);
            }

            @Override
            protected Boolean doInBackground(String... params) {
                String strUserName = params[0];
                String strPwd = params[1];
                boolean bResult = true;
                // The device identifier comes from DeviceUtil.getIMEIOrAndroidID; a null account
                // means login failed.
                AccountInfo aInfo = LoginAndRegistBuss.login(strUserName, strPwd, DeviceUtil.getIMEIOrAndroidID(LoginActivity.this));
                if (aInfo != null) {
                    // Members are fetched only after a successful login, and the result of that
                    // call is not checked.
                    AccountInfoBuss.getAllMember();
                }
                if (aInfo != null) {
                    //正常登录才获取闹钟
                    String strAlarm = AlarmBuss.getAlarm(aInfo.getID());
                    if (!TextUtils.isEmpty(strAlarm)) {
                        ConfigMng.getInstance().saveStringKey(ConfigMng.KEY_ALARM, strAlarm,
                                true);
                        //启动闹钟
                        AlarmService.callServiceRefreshAlarmTime(LoginActivity.this);
                    }
                }
                // Success depends only on login returning an account; problems with members or the
                // alarm do not fail it.
                if (aInfo == null) {
                    bResult = false;
                }
                return bResult;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);

                showWaitDlg(false);

                if (result) {
                    MainActivity.launchActivity(LoginActivity.this);
                    finish();
                } else {
                    // The application context is used for the error toast.
                    Toast.makeText(getApplicationContext(), LoginAndRegistBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
                }
            }
        };
        // Field values go in as an array so doInBackground reads index 0 as the user name and
        // index 1 as the password.
        aTask.execute(strParam);
    }
}
