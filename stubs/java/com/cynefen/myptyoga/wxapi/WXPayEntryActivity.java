// Stand-in for the Ping++ payment screen (billing): takes no payment; it answers at once with
// pay_result "fail", which PayVipActivity shows as "payment failed", and closes.
package com.cynefen.myptyoga.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class WXPayEntryActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent result = new Intent();
		result.putExtra("pay_result", "fail");
		result.putExtra("error_msg", "no payment service in this build");
		result.putExtra("extra_msg", "");
		setResult(RESULT_OK, result);
		finish();
	}
}
