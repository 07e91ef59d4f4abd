/*
 * Lets a user become VIP by paying through one of two channels or by redeeming a code. On start it
 * looks up the user, fetches the price in the background and shows it, and loads a captcha image
 * for a locally generated 4-character code. A channel button runs PaymentTask, which asks the
 * server for a charge and starts an in-package payment activity with it. onActivityResult then
 * hands the saved charge id to CheckResultTask for a server check. The code path checks input,
 * compares the captcha locally, then runs FreeVipCodeTask; both server paths refresh member data
 * on success and close the screen once the user confirms.
 */
package com.cynefen.myptyoga.ui.setting;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AccountInfoBuss;
import com.cynefen.myptyoga.buss.PaymentBuss;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.manager.ImgLoadMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;

import java.security.SecureRandom;
import java.text.NumberFormat;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class PayVipActivity extends BaseActionBarActivity {
	
	private static final String TAG = PayVipActivity.class.getSimpleName();
	
	/**
	 * Extra key for the user UUID; launchActivity writes it and onCreate reads it back.
	 */
	private static final String INTENT_KEY_UUID = "intent_key_uuid";
	
	/**
	 * Saved-state key for mChargeId, so a charge id survives recreation while the payment activity
	 * is in front.
	 */
	private static final String BUNDLE_KEY_CHARGE_ID = "bundle_key_charge_id";
	
	private static final String CHANNEL_ALIPAY = "alipay";
	
	private static final String CHANNEL_WECHAT = "wx";
	
	/**
	 * Request code that onActivityResult matches to tell the payment result apart from other
	 * results.
	 */
	private static final int REQUEST_CODE_PAYMENT = 1;
	
	private View mBtnPayAlipay;
	private View mBtnPayMicromsg;
	private TextView mTxtPrice;
	private EditText mEdtVipCode;
	private EditText mEdtVerify;
	private ImageView mImgVerify;
	
	/**
	 * Holds the id of the last charge; onActivityResult passes it to CheckResultTask.
	 */
	private String mChargeId;  //订单的 charge id
	/**
	 * Price in cents as the server returned it; it stays 0 until GetPayPriceTask succeeds.
	 */
	private int mCurrAmout;
	private String mCurrUUID;
	/**
	 * The captcha text last asked for; the verify field is compared against it, ignoring case.
	 */
	private String mRandomVerify;
	
	public static void launchActivity(Context context, String strUUID) {
		Intent intent = new Intent(context, PayVipActivity.class);
		intent.putExtra(INTENT_KEY_UUID, strUUID);
		
		context.startActivity(intent);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pay_vip);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(R.string.setting_btn_vip);
		mBtnPayAlipay = findViewById(R.id.btn_pay_alipay);
		mBtnPayAlipay.setOnClickListener(this);
		mBtnPayMicromsg = findViewById(R.id.btn_pay_micromsg);
		mBtnPayMicromsg.setOnClickListener(this);
		mTxtPrice = (TextView) findViewById(R.id.txt_pay_amount);
		mEdtVipCode = (EditText) findViewById(R.id.edt_vip_code);
		mEdtVerify = (EditText) findViewById(R.id.edt_verify_code);
		mImgVerify = (ImageView) findViewById(R.id.img_verify);
		findViewById(R.id.btn_verify_refresh).setOnClickListener(this);
		findViewById(R.id.pay_by_code).setOnClickListener(this);
		// A missing or unknown UUID ends the activity at once, before any task starts.
		mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
		BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
		if (uInfo == null) {
			MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
			Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
			finish();
		} else {
			GetPayPriceTask gTask = new GetPayPriceTask();
			gTask.execute(mCurrUUID);
			if (savedInstanceState != null) {
				// Restored after the price task starts; this only needs to happen before
				// onActivityResult can run.
				mChargeId = savedInstanceState.getString(BUNDLE_KEY_CHARGE_ID);
			}
			refreshVerifyCode();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putString(BUNDLE_KEY_CHARGE_ID, mChargeId);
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
	
	/**
	 * Draws each character separately from a 36-symbol alphabet, so length 4 gives 36^4 =
	 * 1,679,616 possible codes; length 0 returns an empty string.
	 */
	public static String getRandomString(int length){
	    String base = "abcdefghijklmnopqrstuvwxyz0123456789";
	    SecureRandom random = new SecureRandom();
	    StringBuffer sb = new StringBuffer();
	    for (int i = 0; i < length; i++) {
	    	int number = random.nextInt(base.length());
	    	sb.append(base.charAt(number));
	    }
	    return sb.toString();
	}
	
	private void refreshVerifyCode() {
		// A new code replaces the old one, so text typed for the previous image no longer matches.
		mRandomVerify = getRandomString(4);
		// The code is part of the image URL, so the image is expected to show the same text kept
		// in mRandomVerify.
		String strURL = "http://service.example:82/captcha/" + mRandomVerify;
		
		ImgLoadMng.getInstance().displayImg(strURL, mImgVerify);
	}
	
	/**
	 * Fetches the VIP price off the UI thread and shows it, or a toast on failure.
	 */
	private class GetPayPriceTask extends AsyncTask<String, Integer, Integer> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true, false);
		}

		@Override
		protected Integer doInBackground(String... params) {
			String strUUID = params[0];
			
			int nPrice = PaymentBuss.getVipPrice(strUUID);
			return nPrice;
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			// A price of 0 counts as failure, so mCurrAmout keeps its earlier value, 0 on first
			// load.
			if (result == 0 ) {
				Toast.makeText(PayVipActivity.this, R.string.setting_err_msg_get_price_fail, Toast.LENGTH_SHORT).show();
			} else {
				showPrice(result);
			}
		}
		
		
	}
	
	private void showPrice(int nPrice) {
		mCurrAmout = nPrice;
		// price is in cents
		String formatted = NumberFormat.getCurrencyInstance(Locale.CHINA).format(mCurrAmout / 100.0);
		String strYuan = formatted + getString(R.string.txt_unit_yuan);
		String strPre = getString(R.string.setting_txt_vip_price);
		
		StringBuilder sb = new StringBuilder();
		// The label and the amount are wrapped in two different colours, and Html.fromHtml turns
		// the markup into styled text.
		sb.append("<font color='#666666'>")
		.append(strPre)
		.append("</font>");
		sb.append("<font color='#e15555'>")
		.append(strYuan)
		.append("</font>");
		mTxtPrice.setText(Html.fromHtml(sb.toString()));
	}
	
	// charge
	class PaymentRequest {

	    String channel;
	    int amount;

	    public PaymentRequest(String channel, int amount) {
	        this.channel = channel;
	        this.amount = amount;
	    }
	}
	
	/**
	 * Asks the server for a charge on the chosen channel and, if it gets a charge id, starts the
	 * payment activity; both pay buttons stay disabled until the request fails or a payment result
	 * comes back.
	 */
	class PaymentTask extends AsyncTask<PaymentRequest, Void, String> {

	    @Override
	    protected void onPreExecute() {
	        mBtnPayAlipay.setEnabled(false);
	        mBtnPayMicromsg.setEnabled(false);
	        showWaitDlg(true);
	    }

	    @Override
	    protected String doInBackground(PaymentRequest... params) {
	        PaymentRequest paymentRequest = params[0];
	        // Only the channel and UUID go to the server; the request's amount is not passed on.
	        String data = PaymentBuss.applyPayment(mCurrUUID, paymentRequest.channel);
	        return data;
	    }

	    @Override
	    protected void onPostExecute(String data) {
	    	// Cleared first so an empty reply or a failed parse cannot leave an older charge id in
	    	// place.
	    	mChargeId = "";
	    	showWaitDlg(false);
	        if (!TextUtils.isEmpty(data)) {
	        	try {
					JSONObject jObj = new JSONObject(data);
					// optString returns an empty string when "id" is absent, which the check below
					// treats like a failed request.
					mChargeId = jObj.optString("id");
				} catch (JSONException e) {
					e.printStackTrace();
					MLog.e(TAG, "data can't be parse");
					MLog.d(TAG, "" + data);
				}
	        }
	        if (TextUtils.isEmpty(mChargeId)) {
	        	mBtnPayAlipay.setEnabled(true);
	            mBtnPayMicromsg.setEnabled(true);
	        } else {
	        	Intent intent = new Intent();
	             //包名
	            String packageName = getPackageName();
	            //Charge 的内容为 json 格式
	            //包名加上类名组成了activity的完整类名
	            String className = packageName + ".wxapi.WXPayEntryActivity";

	            ComponentName componentName = new ComponentName(packageName, className);
	            intent.setComponent(componentName);
	            // The raw charge JSON from the server is sent unchanged as the extra.
	            intent.putExtra("com.pingplusplus.android.PaymentActivity.CHARGE", data);
	            
	            startActivityForResult(intent, REQUEST_CODE_PAYMENT);
	        }
	        
	    }
	}
	// charge
	
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_pay_alipay:
			// Each tap starts a new task; onPreExecute disables both pay buttons, which keeps
			// repeat taps from starting more tasks.
			new PaymentTask().execute(new PaymentRequest(CHANNEL_ALIPAY, mCurrAmout));
			break;
		case R.id.btn_pay_micromsg:
			new PaymentTask().execute(new PaymentRequest(CHANNEL_WECHAT, mCurrAmout));
			break;
			
		case R.id.btn_verify_refresh:
			refreshVerifyCode();
			break;
		case R.id.pay_by_code:
			// The checks run in order: code present, verify text present, verify text matches the
			// current captcha. The first failure shows a toast, focuses the field and stops.
			String strVipCode = mEdtVipCode.getText().toString();
			String strVerify = mEdtVerify.getText().toString();
			if (TextUtils.isEmpty(strVipCode)) {
				Toast.makeText(this, R.string.setting_msg_err_input_code, Toast.LENGTH_SHORT).show();
				mEdtVipCode.requestFocus();
				break;
			}
			if (TextUtils.isEmpty(strVerify)) {
				Toast.makeText(this, R.string.setting_msg_err_input_verify, Toast.LENGTH_SHORT).show();
				mEdtVerify.requestFocus();
				break;
			}
			// If no captcha has been made yet (mRandomVerify is null), the local comparison is
			// skipped and the text goes to the server as typed.
			if (mRandomVerify != null && !mRandomVerify.equalsIgnoreCase(strVerify)) {
				Toast.makeText(this, R.string.setting_msg_err_input_verify, Toast.LENGTH_SHORT).show();
				mEdtVerify.requestFocus();
				break;
			}
			FreeVipCodeTask fTask = new FreeVipCodeTask();
			fTask.execute(mCurrUUID, strVipCode, strVerify);
			break;
		default:
			break;
		}
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Re-enabled before the request code is checked, so the buttons come back for any returned
		// result.
		mBtnPayAlipay.setEnabled(true);
        mBtnPayMicromsg.setEnabled(true);
        /** 支付页面返回处理
         *  当 resultCode 为 Activity.RESULT_OK，返回成功或失败的状态
         **/ 
        if (requestCode == REQUEST_CODE_PAYMENT) {
        	if (resultCode == Activity.RESULT_OK) {
        		// data is read only when resultCode is RESULT_OK.
        		String result = data.getExtras().getString("pay_result");
        		/* 处理返回值
        		 * "success" - payment succeed
        		 */
        		String errorMsg = data.getExtras().getString("error_msg"); // 错误信息
        		String extraMsg = data.getExtras().getString("extra_msg"); // 附加信息
        		if (!"success".equals(result)) {
        			showMsg(result, errorMsg, extraMsg);
        		} else {
        			CheckResultTask cTask = new CheckResultTask();
        			// A reported success is confirmed with the server using the charge id set by
        			// PaymentTask or restored in onCreate.
        			cTask.execute(mChargeId);
        		}
        		
        	}
        	if (resultCode == Activity.RESULT_CANCELED) {
        		// A cancel reaches showMsg as "cancel" and so shows the payment-failed message.
        		showMsg("cancel", "", "");
        	}
        }
	}
	
	/**
	 * Confirms a charge with the server; on success it reloads member data in the background, then
	 * shows the outcome in a dialog.
	 */
	private class CheckResultTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String strChargeId = params[0];
			boolean bRet = PaymentBuss.checkResult(mCurrUUID, strChargeId);
			if (bRet) {
				AccountInfoBuss.getAllMember();   // get member update
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			
			String str = "";
			if (result) {
				str = getString(R.string.setting_msg_pay_success);
			} else {
				// The failure text adds PaymentBuss's last error message on a new line.
				str = getString(R.string.setting_msg_pay_fail) + "\n" + PaymentBuss.getLastErrMsg();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(PayVipActivity.this);
	        builder.setMessage(str);
	        builder.setTitle(R.string.txt_notice);
	        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// OK closes the screen only after success; after a failure the user stays to
					// try again.
					if (result) {
						finish();
					}
				}
			});
	        builder.create().show();
		}
		
		
	}
	
	/**
	 * Redeems a VIP code; the parameters are UUID, code and verify text, in that order, as onClick
	 * passes them.
	 */
	private class FreeVipCodeTask extends AsyncTask<String, Integer, Boolean> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true, false);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			String strUUID = params[0];
			String strCode = params[1];
			String strVerify = params[2];
			
			boolean bRet = PaymentBuss.useFreeVIPCode(strUUID, strCode, strVerify);
			if (bRet) {
				AccountInfoBuss.getAllMember();
			}
			return bRet;
		}

		@Override
		protected void onPostExecute(final Boolean result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			
			String str = "";
			if (result) {
				str = getString(R.string.setting_msg_pay_success);
			} else {
				str = getString(R.string.setting_msg_pay_fail) + "\n" + PaymentBuss.getLastErrMsg();
			}
			
			AlertDialog.Builder builder = new AlertDialog.Builder(PayVipActivity.this);
	        builder.setMessage(str);
	        builder.setTitle(R.string.txt_notice);
	        builder.setPositiveButton(R.string.txt_ok, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					if (result) {
						finish();
					}
				}
			});
	        builder.create().show();
		}
		
		
	}
	
	/**
	 * Only the title decides the text: "success" gives the success message and any other value
	 * gives the failure message.
	 */
	public void showMsg(String title, String msg1, String msg2) {
		String str = "";
		if ("success".equals(title)) {
			str = getString(R.string.setting_msg_pay_success);
		} else {
			str = getString(R.string.setting_msg_pay_fail);
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(str);
        builder.setTitle(R.string.txt_notice);
        builder.setPositiveButton(R.string.txt_ok, null);
        builder.create().show();
	}

}
