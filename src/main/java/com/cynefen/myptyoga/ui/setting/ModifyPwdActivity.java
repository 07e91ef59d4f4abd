/*
 * Changes the account password from three fields: the current password, a new one and a repeat.
 * checkValid enforces, in order, a non-empty current password, a non-empty new password, the
 * Utils.isPasswordValid format and an exact match with the repeat. When all four pass, ModifyTask
 * sends the old and new passwords to AccountInfoBuss.changePwd off the UI thread. It closes the
 * screen on success and toasts the business error otherwise.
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
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.Utils;
import com.cynefen.myptyoga.widget.EdtTextWatcher;

public class ModifyPwdActivity extends BaseActionBarActivity {

	private EditText mEdtOldPwd;
	private EditText mEdtNewPwd;
	/**
	 * Only compared with the new password; its text is never sent.
	 */
	private EditText mEdtRepeatPwd;
	
	public static void launchActivity(Context context) {
		Intent intent = new Intent(context, ModifyPwdActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_modify_pwd);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.setting_btn_modify_pwd);
		
		mEdtOldPwd = (EditText)findViewById(R.id.edt_old_pwd);
		mEdtOldPwd.addTextChangedListener(new EdtTextWatcher(mEdtOldPwd));
		
		mEdtNewPwd = (EditText)findViewById(R.id.edt_new_pwd);
		mEdtNewPwd.addTextChangedListener(new EdtTextWatcher(mEdtNewPwd));
		
		mEdtRepeatPwd = (EditText)findViewById(R.id.edt_repeat_pwd);
		mEdtRepeatPwd.addTextChangedListener(new EdtTextWatcher(mEdtRepeatPwd));
		
		findViewById(R.id.btn_modify_pwd).setOnClickListener(this);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean bRet = false;
		int id = item.getItemId();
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
		case R.id.btn_modify_pwd:
			{
				if (checkValid()) {
					// Both values are trimmed, matching what checkValid tested, so surrounding
					// spaces are never part of the passwords sent.
					String strOldPwd = mEdtOldPwd.getText().toString().trim();
					String strNewPwd = mEdtNewPwd.getText().toString().trim();
					ModifyTask pTask = new ModifyTask();
					// Order matters: doInBackground reads the old password at index 0 and the new
					// one at index 1.
					pTask.execute(strOldPwd, strNewPwd);
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Returns true only when every rule passes; the first failure sets an error and focus and ends
	 * the checks. The current password is checked only for emptiness, not for format.
	 */
	private boolean checkValid() {
		boolean bRet = false;
		String strOldPwd = mEdtOldPwd.getText().toString().trim();
		String strNewPwd = mEdtNewPwd.getText().toString().trim();
		String strNewRepeat = mEdtRepeatPwd.getText().toString().trim();
		if (TextUtils.isEmpty(strOldPwd)) {
			mEdtOldPwd.setError(getString(R.string.reg_err_msg_pwd_input));
			mEdtOldPwd.requestFocus();
		}else {
			if (TextUtils.isEmpty(strNewPwd)) {
				mEdtNewPwd.setError(getString(R.string.reg_err_msg_pwd_input));
				mEdtNewPwd.requestFocus();
			}else {
				if (!Utils.isPasswordValid(strNewPwd)) {
					mEdtNewPwd.setError(getString(R.string.reg_err_msg_pwd_format));
					mEdtNewPwd.requestFocus();
				}else{
					// A mismatch, including an empty repeat field, puts its error on the
					// new-password field rather than on the repeat field.
					if (!strNewPwd.equals(strNewRepeat)) {
						mEdtNewPwd.setError(getString(R.string.reg_err_msg_pwd_not_equal));
						mEdtNewPwd.requestFocus();
					}else {
						// Only the new-password field's error is cleared on success.
						mEdtNewPwd.setError(null);
						bRet = true;
					}
				}
			}
		}
		return bRet;
	}
	
	/**
	 * Runs the change off the UI thread. A true result closes the screen after the success toast,
	 * while false leaves the fields as typed for another try.
	 */
	private class ModifyTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String strOldPwd = params[0];
			String strNewPwd = params[1];
			return AccountInfoBuss.changePwd(strOldPwd, strNewPwd);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			if (result) {
				Toast.makeText(ModifyPwdActivity.this, R.string.setting_msg_modify_pwd_success, Toast.LENGTH_SHORT).show();
				ModifyPwdActivity.this.finish();
			}else {
				Toast.makeText(ModifyPwdActivity.this, AccountInfoBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}
		}


	}
}
