/*
 * Edits the email bound to the current account. onCreate needs a current AccountInfo from
 * AccountInfoMng: without one it logs, toasts and finishes, and with one it prefills the field
 * with the bound email and wires the save button. Saving checks the format with Utils.checkEmail.
 * Only if the email differs from the bound one does it run ModifyInfoTask, which sends the change
 * through AccountInfoBuss.modAccountInfo and closes the screen on success.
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
import com.cynefen.myptyoga.utils.Utils;

public class EmailSettingActivity extends BaseActionBarActivity {

	private static final String TAG = EmailSettingActivity.class.getSimpleName();
	private EditText mEdtEmail;
	
	public static void launchActivity(Context context) {
		Intent intent = new Intent(context, EmailSettingActivity.class);
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_email);
		
		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.account_txt_mod_email);
		
		AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
		// With no account there is no email to show, so the screen closes right away.
		if (aInfo == null) {
			MLog.e(TAG, "account null");
			Toast.makeText(this, R.string.err_msg_account_not_login, Toast.LENGTH_SHORT).show();
			this.finish();
		}else {
			mEdtEmail = (EditText)findViewById(R.id.edt_email);
			String strEmail = aInfo.getBindEmail();
			if(!TextUtils.isEmpty(strEmail)){
				mEdtEmail.setText(strEmail);
				// Places the cursor at the end of the prefilled text so typing appends to it.
				mEdtEmail.setSelection(strEmail.length());
			}
			mEdtEmail.addTextChangedListener(new TextWatcher() {
				
				@Override
				public void onTextChanged(CharSequence s, int start, int before,
						int count) {
				}
				
				@Override
				public void beforeTextChanged(CharSequence s, int start, int count,
						int after) {
				}
				
				// Clears the format error as soon as the field holds any text; a field that has
				// been emptied keeps its error.
				@Override
				public void afterTextChanged(Editable s) {
					if (s.length() > 0) {
						mEdtEmail.setError(null);
					}
				}
			});
			
			findViewById(R.id.btn_save).setOnClickListener(this);
		}
	}
	
	/**
	 * True only when the trimmed text passes Utils.checkEmail; otherwise the field gets an error
	 * and focus.
	 */
	private boolean checkValid() {
		boolean bRet = false;
		String strEmail = mEdtEmail.getText().toString().trim();
		if (!Utils.checkEmail(strEmail)) {
			mEdtEmail.setError(getString(R.string.account_msg_err_email_invalid));
			mEdtEmail.requestFocus();
		}else {
			mEdtEmail.setError(null);
			bRet = true;
		}
		return bRet;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Up finishes the activity directly, and the base class still receives the item, since the
		// return value comes from super.
		case android.R.id.home:
			this.finish();
			break;
		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save:
			{
				if (checkValid()) {
					// The account is read again at click time rather than kept from onCreate.
					AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
					if (aInfo != null) {
						String strEmail = mEdtEmail.getText().toString().trim();
						// Saving an email equal to the bound one, compared after trimming, does
						// nothing and shows nothing.
						if (!strEmail.equals(aInfo.getBindEmail())) {
							// The account's current sex value is read here and passed along
							// unchanged with the new email.
							int nSex = aInfo.getSex();
							ModifyInfoTask task = new ModifyInfoTask(nSex, strEmail);
							task.execute();
						}
					}
				}
			}
			break;

		default:
			break;
		}
	}

	/**
	 * Inputs come through the constructor into fields, so execute is called with no params.
	 */
	private class ModifyInfoTask extends AsyncTask<String, Integer, Boolean> {
		private int mTSex;
		private String mTEmail;
		
		public ModifyInfoTask(int nSex, String strEmail) {
			mTSex = nSex;
			mTEmail = strEmail;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(R.string.txt_wait_dlg, true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			// The first and last arguments are empty strings; only sex and email come from this
			// screen.
			return AccountInfoBuss.modAccountInfo("", mTSex, mTEmail, "");
		}

		@Override
		protected void onPostExecute(Boolean result) {
			super.onPostExecute(result);
			showWaitDlg("", false);
			if (result) {
				Toast.makeText(EmailSettingActivity.this, R.string.account_msg_info_mod_success, Toast.LENGTH_SHORT).show();
				EmailSettingActivity.this.finish();
			}else {
				Toast.makeText(EmailSettingActivity.this, AccountInfoBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}
		}

	}
}
