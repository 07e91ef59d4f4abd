/*
 * Settings screen for a logged-in user, started with a UUID that must belong to a known user or
 * the screen closes. Each time it comes to the front it reads the current account again: a VIP
 * account shows the already-VIP text and the VIP row stops responding, while a missing account
 * sets the logout flag and closes the screen. The other rows open their own screens, and logout
 * asks for confirmation first.
 */
package com.cynefen.myptyoga.ui.setting;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.ui.common.ShareSNSActivity;
import com.cynefen.myptyoga.ui.login.LoginActivity;
import com.cynefen.myptyoga.utils.MLog;

public class SettingActivity extends BaseActionBarActivity {
	
	private static final String TAG = SettingActivity.class.getSimpleName();
	
	/**
	 * Extra key for the user UUID, written by launchActivity and read in onCreate.
	 */
	private static final String INTENT_KEY_UUID = "intent_key_uuid";
	
	private TextView mTxtVip;
	private View mBtnVip;
	
	private String mCurrUUID;
	
	public static void launchActivity(Context context, String strUUID) {
		Intent intent = new Intent(context, SettingActivity.class);
		intent.putExtra(INTENT_KEY_UUID, strUUID);
		context.startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.txt_setting);
		mTxtVip = (TextView) findViewById(R.id.txt_vip);
		mBtnVip = findViewById(R.id.btn_vip);
		// Set again in onResume from the account's VIP state, so this early assignment is replaced
		// on the first resume.
		mBtnVip.setOnClickListener(this);
		findViewById(R.id.btn_my_trainer).setOnClickListener(this);
		findViewById(R.id.btn_new_phone_num).setOnClickListener(this);
		findViewById(R.id.btn_modify_pwd).setOnClickListener(this);
		findViewById(R.id.btn_share).setOnClickListener(this);
		findViewById(R.id.btn_logout).setOnClickListener(this);
		mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
		BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
		// Unlike PayVipActivity, the views are still set up before this check, and onResume still
		// runs after finish() is called.
		if (uInfo == null) {
			MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
			Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
			finish();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Read on every resume so a VIP purchase made in PayVipActivity shows up here on return
		// without restarting the screen.
		AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
		if (aInfo != null) {
			if (aInfo.isVip()) {
				mTxtVip.setText(R.string.setting_txt_already_vip);
				// Removing the listener makes the VIP row ignore taps, so a VIP user cannot open
				// the payment screen again.
				mBtnVip.setOnClickListener(null);
			} else {
				mBtnVip.setOnClickListener(this);
			}
		} else {
			// With no current account, the logout flag is saved to the config before the screen
			// closes.
			ConfigMng.getInstance().saveBooleanKey(ConfigMng.KEY_SERVER_CALL_LOGOUT, true, true);
			Toast.makeText(this, R.string.err_msg_account_not_login, Toast.LENGTH_SHORT).show();
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		if (item.getItemId() == android.R.id.home) {
			onBackPressed();
			handled = true;
		} else {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_share:
			ShareSNSActivity.launchActivity(this, mCurrUUID, "", "http://www.example", "");
			break;
		case R.id.btn_my_trainer:
			MyTrainerActivity.launchActivity(this);
			break;
		case R.id.btn_modify_pwd:
			ModifyPwdActivity.launchActivity(this);
			break;
		case R.id.btn_vip:
			PayVipActivity.launchActivity(this, mCurrUUID);
			break;
		case R.id.btn_new_phone_num:
			BindNewPhoneActivity.launchActivity(this);
			break;
			
		case R.id.btn_logout:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.txt_logout);
	        builder.setMessage(R.string.setting_dlg_msg_logout);
	        
	        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// LoginActivity is started first, and then this screen finishes, so the login
					// screen opens as this one closes.
					LoginActivity.launchActivity(SettingActivity.this, true);
					finish();
				}
			});
	        builder.setNegativeButton(R.string.txt_cancel, null);
	        
	        builder.create().show();
			break;

		default:
			break;
		}
	}

}
