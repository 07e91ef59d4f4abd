/*
 * Resets a forgotten password with a phone verification code. Tapping the get-code button sends
 * the trimmed phone number to LoginAndRegistBuss.phoneActivate in a background task; on success
 * GlobalMng starts a countdown for the button. The activity registers with EventBus so that
 * GEvent.VerifyCountDown events relabel and disable that button on the main thread. Tapping OK
 * runs checkValid and then submits phone, code and new password in a second task, closing the
 * screen on success. The EventBus registration made in onCreate is released in onDestroy.
 */
package com.cynefen.myptyoga.ui.login;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.LoginAndRegistBuss;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.Utils;
import com.cynefen.myptyoga.widget.EdtTextWatcher;

import de.greenrobot.event.EventBus;

public class ForgetPwdActivity extends BaseActionBarActivity {

	/**
	 * Each field gets its own EdtTextWatcher in onCreate; mBtnGetVerify is kept because the
	 * countdown handler relabels it.
	 */
	private EditText mEdtUserPhone, mEdtNewPwd, mEdtRepeatPwd, mEdtVerifyCode;
	private TextView mBtnGetVerify;

	/**
	 * Starts the screen with a plain intent carrying no extras.
	 */
	public static void launchActivity(Context c) {
		Intent i = new Intent(c, ForgetPwdActivity.class);

		c.startActivity(i);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_forget_pwd);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.login_btn_forget_pwd);
	 	mEdtUserPhone = (EditText) findViewById(R.id.edt_user_phone);
        mEdtUserPhone.addTextChangedListener(new EdtTextWatcher(mEdtUserPhone));
        mEdtNewPwd = (EditText) findViewById(R.id.edt_new_pwd);
        mEdtNewPwd.addTextChangedListener(new EdtTextWatcher(mEdtNewPwd));
        mEdtRepeatPwd = (EditText) findViewById(R.id.edt_repeat_pwd);
        mEdtRepeatPwd.addTextChangedListener(new EdtTextWatcher(mEdtRepeatPwd));
        mEdtVerifyCode = (EditText) findViewById(R.id.edt_verify_code);
        mEdtVerifyCode.addTextChangedListener(new EdtTextWatcher(mEdtVerifyCode));

        mBtnGetVerify = (TextView) findViewById(R.id.btn_get_verify);
        // The activity is its own click listener, so both buttons route to onClick below and are
        // told apart by view id.
        mBtnGetVerify.setOnClickListener(this);
        findViewById(R.id.btn_ok).setOnClickListener(this);

		// Without this registration onEventMainThread never fires and the get-code button would
		// keep its label; it must be undone in onDestroy.
		EventBus.getDefault().register(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;
		// The action-bar up arrow behaves exactly like the back key.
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
		switch (v.getId()) {
		case R.id.btn_get_verify: {
			String strPhoneNum = mEdtUserPhone.getText().toString().trim();
			// Only emptiness is checked before requesting a code; the phone format is not checked
			// here.
			if (!TextUtils.isEmpty(strPhoneNum)) {
				VerifyCodeTask vTask = new VerifyCodeTask();
				vTask.execute(strPhoneNum);
			} else {
				mEdtUserPhone.setError(getString(R.string.reg_err_msg_phone_input));
				mEdtUserPhone.requestFocus();
			}
		}
			break;
		case R.id.btn_ok: {
			if (checkValid()) {
				String strNewPwd = mEdtNewPwd.getText().toString().trim();
				String strVCode = mEdtVerifyCode.getText().toString().trim();
				String strMobile = mEdtUserPhone.getText().toString().trim();
				ForgetPwdTask fTask = new ForgetPwdTask();
				// The order matters: ForgetPwdTask reads index 0 as mobile, 1 as code and 2 as the
				// new password.
				fTask.execute(strMobile, strVCode, strNewPwd);
			}
		}
			break;
		default:
			break;
		}
	}

	/**
	 * Checks phone, then code, then password, and stops at the first failure, setting an error and
	 * focus on that field. Fields that passed have their error cleared. Example: phone filled,
	 * code empty clears the phone error, flags the code field and returns false without looking at
	 * the passwords.
	 */
	private boolean checkValid() {
		boolean ret = false;
		//手机号检测
		String strUserPhone = mEdtUserPhone.getText().toString().trim();
		if (TextUtils.isEmpty(strUserPhone)) {
			mEdtUserPhone.setError(getString(R.string.reg_err_msg_phone_input));
			mEdtUserPhone.requestFocus();
		} else {
			mEdtUserPhone.setError(null);
			
			//验证码检测
			String strVerify = mEdtVerifyCode.getText().toString().trim();
			if (TextUtils.isEmpty(strVerify)) {
				mEdtVerifyCode.setError(getString(R.string.reg_err_msg_verify_code_input));
				mEdtVerifyCode.requestFocus();
			} else {
				mEdtVerifyCode.setError(null);
				//密码检测
				String strNewPwd = mEdtNewPwd.getText().toString().trim();
				String strNewRepeat = mEdtRepeatPwd.getText().toString().trim();
				if (TextUtils.isEmpty(strNewPwd)) {
					mEdtNewPwd.setError(getString(R.string.reg_err_msg_pwd_input));
					mEdtNewPwd.requestFocus();
				} else if (!Utils.isPasswordValid(strNewPwd)) {
					mEdtNewPwd.setError(getString(R.string.reg_err_msg_pwd_format));
					mEdtNewPwd.requestFocus();
				} else if (!strNewPwd.equals(strNewRepeat)) {
					// A mismatch is reported on the new-password field, not on the repeat field.
					mEdtNewPwd.setError(getString(R.string.reg_err_msg_pwd_not_equal));
					mEdtNewPwd.requestFocus();
				} else {
					mEdtNewPwd.setError(null);
					ret = true;
				}
			}
		}

		return ret;
	}

	/**
	 * Example: countDown 30 shows the reg_btn_get_verify text followed by " 30s" with the button
	 * disabled; isFinish puts back the btn_get_verify text and re-enables it.
	 */
	public void onEventMainThread(GEvent.VerifyCountDown event) {
		if (mBtnGetVerify != null) {
			if (event.isFinish) {
				mBtnGetVerify.setText(R.string.btn_get_verify);
				mBtnGetVerify.setEnabled(true);
			} else {
				mBtnGetVerify.setEnabled(false);
				mBtnGetVerify.setText(getString(R.string.reg_btn_get_verify) + " " + event.countDown + "s");
			}
		}
	}
	
	/**
	 * Shows the wait dialog, submits the reset off the main thread, then hides the dialog and
	 * either toasts the last error or confirms and closes the screen.
	 */
	private class ForgetPwdTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String strMobile = params[0];
			String strVCode = params[1];
			String strNewPwd = params[2];
			return LoginAndRegistBuss.forgetPwd(strMobile, strVCode, strNewPwd);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			if (!result) {
				Toast.makeText(ForgetPwdActivity.this, LoginAndRegistBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(ForgetPwdActivity.this, R.string.login_forget_pwd_success, Toast.LENGTH_SHORT).show();
				finish();
			}
		}
	}
	
	/**
	 * Requests a verification code for one phone number, with the same wait-dialog bracketing as
	 * ForgetPwdTask.
	 */
	private class VerifyCodeTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			
			showWaitDlg(true);
		}
		
		@Override
		protected Boolean doInBackground(String... params) {
			String strPhone = params[0];
			return LoginAndRegistBuss.phoneActivate(strPhone);
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			
			showWaitDlg(false);
            
            if (!result) {
                Toast.makeText(ForgetPwdActivity.this, LoginAndRegistBuss.getLastErrMsg(),
                        Toast.LENGTH_SHORT).show();
            } else {
            	// The countdown starts only after the server accepted the request, so a failed
            	// request leaves the button enabled for another try.
            	GlobalMng.getInstance().startCountDownForVerifyBtn();
                Toast.makeText(ForgetPwdActivity.this, R.string.reg_msg_get_verify_success,
                        Toast.LENGTH_SHORT).show();
            }
		}
	}
}
