/*
 * Lets the user move their account to a new phone number in two steps. First it asks the server to
 * send an SMS verification code to the number typed in. Then it submits the current password, that
 * code and the number together. Each network call runs in an AsyncTask that shows a wait dialog
 * before the call and hides it after, with failures reported by toast. After a code is sent,
 * GlobalMng starts a countdown whose GEvent.VerifyCountDown events come back through EventBus to
 * disable and relabel the get-code button until it finishes.
 */
package com.cynefen.myptyoga.ui.setting;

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
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.buss.LoginAndRegistBuss;
import com.cynefen.myptyoga.global.GEvent;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.widget.EdtTextWatcher;

import de.greenrobot.event.EventBus;

public class BindNewPhoneActivity extends BaseActionBarActivity {

	/**
	 * Current password field; its trimmed text is the first argument of the bind request.
	 */
	private EditText mEdtOldPwd;
	private EditText mEdtUserPhone;
	private EditText mEdtVerifyCode;
	/**
	 * Get-code button, kept as a field so countdown events can relabel and disable it.
	 */
	private TextView mBtnGetVerify;
	
	/**
	 * Starts this screen with a plain intent carrying no extras.
	 */
	public static void launchActivity(Context context) {
		Intent intent = new Intent(context, BindNewPhoneActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_bind_new_phone);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.setting_btn_new_phone_num);
		
		mEdtOldPwd = (EditText)findViewById(R.id.edt_old_pwd);
		mEdtOldPwd.addTextChangedListener(new EdtTextWatcher(mEdtOldPwd));
		
		mEdtUserPhone = (EditText)findViewById(R.id.edt_phone_num);
		mEdtUserPhone.addTextChangedListener(new EdtTextWatcher(mEdtUserPhone));
		
		mEdtVerifyCode = (EditText)findViewById(R.id.edt_verify_code);
		mEdtVerifyCode.addTextChangedListener(new EdtTextWatcher(mEdtVerifyCode));
		
		mBtnGetVerify = (TextView)findViewById(R.id.btn_get_verify);
		mBtnGetVerify.setOnClickListener(this);
		
		findViewById(R.id.btn_ok).setOnClickListener(this);
		
		// Registered here so countdown events reach onEventMainThread; onDestroy unregisters so
		// EventBus stops holding and calling this activity once it is destroyed.
		EventBus.getDefault().register(this);
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		EventBus.getDefault().unregister(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		int id = item.getItemId();
		// The Up arrow behaves like the back key; any other item goes to the base class.
		if (id == android.R.id.home) {
			onBackPressed();
			bRet = true;
		}else {
			bRet = super.onOptionsItemSelected(item);
		}
		return bRet;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_get_verify:
			{
				// Only the phone field is checked before requesting a code: a blank or all-spaces
				// entry gets an inline error and focus instead of a request.
				String strPhoneNum = mEdtUserPhone.getText().toString().trim();
				if (!TextUtils.isEmpty(strPhoneNum)) {
					VerifyCodeTask vTask = new VerifyCodeTask();
					vTask.execute(strPhoneNum);
				}else {
					mEdtUserPhone.setError(getString(R.string.reg_err_msg_phone_input));
					mEdtUserPhone.requestFocus();
				}
			}
			break;
			
		case R.id.btn_ok:
			{
				// checkValid stops at the first empty field, so a press with nothing typed flags
				// only the password field.
				if (checkValid()) {
					String strOldPwd = mEdtOldPwd.getText().toString().trim();
					String strVCode = mEdtVerifyCode.getText().toString().trim();
					String strMobile = mEdtUserPhone.getText().toString().trim();
					
					// Argument order must match BindPhoneTask.doInBackground: password, code,
					// mobile.
					BindPhoneTask fTask = new BindPhoneTask();
					fTask.execute(strOldPwd, strVCode, strMobile);
				}
			}
			
		default:
			break;
		}
	}

	/**
	 * Checks the fields in screen order and returns true only when all three are non-empty after
	 * trimming. The first empty one gets an error and focus and the rest are not checked. The
	 * phone and code fields have their errors cleared once they pass, but the password field's
	 * error is not cleared here.
	 */
	private boolean checkValid() {
		boolean bRet = false;
		String strOldPwd = mEdtOldPwd.getText().toString().trim();
		if (TextUtils.isEmpty(strOldPwd)) {
			mEdtOldPwd.setError(getString(R.string.reg_err_msg_pwd_input));
			mEdtOldPwd.requestFocus();
		}else {
			String strUserPhone = mEdtUserPhone.getText().toString().trim();
			if (TextUtils.isEmpty(strUserPhone)) {
				mEdtUserPhone.setError(getString(R.string.reg_err_msg_phone_input));
				mEdtUserPhone.requestFocus();
			}else {
				// 清除手机号码错误提示
				mEdtUserPhone.setError(null);
				
				String strVerify = mEdtVerifyCode.getText().toString().trim();
				if (TextUtils.isEmpty(strVerify)) {
					mEdtVerifyCode.setError(getString(R.string.reg_err_msg_verify_code_input));
					mEdtVerifyCode.requestFocus();
				}else {
					mEdtVerifyCode.setError(null);
					bRet = true;
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Asks the server to send a verification SMS to params[0]; a true result means it was sent.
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
			// A false result shows the business layer's last error message as a toast.
			if (!result) {
				// 发送短信失败
				Toast.makeText(BindNewPhoneActivity.this, LoginAndRegistBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}else {
				// Starting the shared countdown is what later disables the get-code button through
				// VerifyCountDown events.
				GlobalMng.getInstance().startCountDownForVerifyBtn();
				Toast.makeText(BindNewPhoneActivity.this, R.string.reg_msg_get_verify_success, Toast.LENGTH_SHORT).show();
			}
		}


	}
	
	/**
	 * Submits password, code and new number. On success the screen closes; on failure it stays
	 * open with a toast so the user can retry.
	 */
	private class BindPhoneTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String strOldPwd = params[0];
			String strVCode = params[1];
			String strMobile = params[2];
			return AccountInfoBuss.bindNewPhone(strOldPwd, strVCode, strMobile);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			if (!result) {
				Toast.makeText(BindNewPhoneActivity.this, LoginAndRegistBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}else {
				Toast.makeText(BindNewPhoneActivity.this, R.string.account_msg_bind_phone_success, Toast.LENGTH_SHORT).show();
				BindNewPhoneActivity.this.finish();
			}
		}

	}
	
	/**
	 * Named onEventMainThread so EventBus delivers it on the UI thread, where the button may be
	 * touched. While counting, a countDown of 42 gives the get-code label followed by " 42s" and a
	 * disabled button; when isFinish is set, the plain label comes back and the button is enabled
	 * again.
	 */
	public void onEventMainThread(GEvent.VerifyCountDown event) {
		if (mBtnGetVerify != null) {
			if (event.isFinish) {
				mBtnGetVerify.setText(R.string.btn_get_verify);
				mBtnGetVerify.setEnabled(true);
			}else {
				mBtnGetVerify.setEnabled(false);
				mBtnGetVerify.setText(getString(R.string.reg_btn_get_verify) + " " + event.countDown + "s");
			}
		}
	}
}
