/*
 * Lets a user view and edit a weekly reminder made of a time of day, a set of weekdays and a lead
 * time in whole hours. onCreate looks up the user whose UUID came in the launch intent. For the
 * account user it wires the buttons and fills the screen from the cached alarm JSON. Then, for any
 * user found, a GetAlarmTask fetches the latest settings. Dialog handlers update
 * mTimeHour/mTimeMin, mCurrSelectWeekDay and mBeforeMin along with their labels. Saving sends
 * these through SaveAlarmTask, and a successful reply is shown, cached and handed to AlarmService
 * to recompute the next reminder.
 */
package com.cynefen.myptyoga.ui.alarm;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.buss.AlarmBuss;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.manager.GlobalMng;
import com.cynefen.myptyoga.model.BaseUserInfo;
import com.cynefen.myptyoga.ui.BaseActionBarActivity;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.Utils;

import java.text.SimpleDateFormat;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

// 设置闹钟
public class AlarmActivity extends BaseActionBarActivity {

	private static final String TAG = AlarmActivity.class.getSimpleName();

	// 启动界面
	private static final String INTENT_KEY_UUID = "intent_key_uuid";
	/**
	 * Opens the screen for the user with this UUID; onCreate finishes at once if GlobalMng has no
	 * user for it.
	 */
	public static void launchActivity(Context c, String strUUID) {
		Intent i = new Intent(c, AlarmActivity.class);
		i.putExtra(INTENT_KEY_UUID, strUUID);
		c.startActivity(i);
	}
    
	private TextView mTxtTime;
	private TextView mTxtDay;
	private TextView mTxtBefore;
	
	/**
	 * True only when the shown user is the account user; it decides whether the buttons get click
	 * handlers and whether received alarm JSON is written to the KEY_ALARM cache.
	 */
	private boolean mCurrIsAccount = false;
	
	/**
	 * Hour 0–23 and minute, passed to the time picker and written by setTime; they stay 0 until
	 * data is loaded or picked.
	 */
	private int mTimeHour; // 设置时间
	private int mTimeMin;
	
	/**
	 * One flag per entry of array_week_day; AlarmService reads slot 0 as Monday and slot 6 as
	 * Sunday, and the save handler sends the flags as a list such as "1,0,0,0,0,0,0".
	 */
	private boolean[] mCurrSelectWeekDay = new boolean[7]; // 设置星期
	/**
	 * Lead time in minutes; the dialog only sets multiples of 60 (0–300), while loaded JSON may
	 * give any value.
	 */
	private int mBeforeMin = 0;
	
	private String mCurrUUID;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activity_promise);
		
        // home向左按钮
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // home标题
        getSupportActionBar().setTitle(R.string.main_txt_alarm);
        
		mTxtTime = (TextView) findViewById(R.id.txt_time);
		mTxtDay = (TextView) findViewById(R.id.txt_day);
		mTxtBefore = (TextView) findViewById(R.id.txt_before);
		
		// 获得用户ID
		mCurrUUID = getIntent().getStringExtra(INTENT_KEY_UUID);
		
		// The same UUID is later passed to GetAlarmTask as its only parameter.
		BaseUserInfo uInfo = GlobalMng.getInstance().getUserInfoByID(mCurrUUID);
		if (uInfo != null) { // 有这个用户
			if (uInfo.isAccount()) { // 当前用户账号
				mCurrIsAccount = true;
				// Only the account user gets click handlers, so other users see the settings but
				// cannot open the pickers or save.
				findViewById(R.id.btn_time).setOnClickListener(this);
				findViewById(R.id.btn_day).setOnClickListener(this);
				findViewById(R.id.btn_before).setOnClickListener(this);
				findViewById(R.id.btn_save).setOnClickListener(this);
				
				// 此时用缓存显示闹钟数据
				String strCache = ConfigMng.getInstance().loadStringKey(ConfigMng.KEY_ALARM, "");
				inflateAlarmData(strCache);
			}
			else {
				// 当前用户不是账号，不显示保存按钮
				findViewById(R.id.btn_save).setVisibility(View.GONE);
			}
			// 获得最新闹钟
			GetAlarmTask gTask = new GetAlarmTask();
			// Runs for any user found; a non-empty reply replaces what the cache showed.
			gTask.execute(mCurrUUID);
			
		}
		else {
			MLog.e(TAG, "no user found for UUID: " + mCurrUUID);
			Toast.makeText(this, R.string.err_msg_no_user_info_found, Toast.LENGTH_SHORT).show();
			finish();
		}
	    
	}
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action-bar up arrow acts like Back; every other item goes to the superclass.
        boolean ret = false;
        switch (item.getItemId()) {
        case android.R.id.home:
            onBackPressed();
            ret = true;
            break;
       }
       if (!ret) {
           ret = super.onOptionsItemSelected(item);
       }
       return ret;
    }
	
	private void setTime(int nHour, int nMin) {
		mTimeHour = nHour;
		mTimeMin = nMin;
		// "HH" gives 24-hour text, e.g. 7 and 5 → "07:05"; this label text is what the save
		// handler sends, so it must stay splittable on ':' into two numbers for inflateAlarmData
		// and AlarmService.
		String strFormat = "HH:mm"; //24H制，如果12H制为"hh:mm"
		SimpleDateFormat sdf = new SimpleDateFormat(strFormat);
        // Only hour and minute of today's Calendar are used; the date part does not affect the
        // text.
        Calendar c = Calendar.getInstance();
        c.set(Calendar.HOUR_OF_DAY, nHour);
        c.set(Calendar.MINUTE, nMin);

		String strTime = sdf.format(c.getTime());
		mTxtTime.setText(strTime);
	}
	
	private void chooseWeekDay() {
        // The dialog edits a copy, so Cancel leaves mCurrSelectWeekDay unchanged and only OK
        // copies the choices back.
        final boolean[] bSelect = mCurrSelectWeekDay.clone();
		//生成对话框
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//设置标题
		builder.setTitle(R.string.promise_txt_train_day);
		
		DialogInterface.OnMultiChoiceClickListener mutiListener = new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which,
                    boolean isChecked) {
            	bSelect[which] = isChecked;
            }
        };
        // The same array supplies the initial checks and receives every toggle; array_week_day
        // must have 7 items to match the loops below.
        builder.setMultiChoiceItems(R.array.array_week_day, bSelect, mutiListener);

        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            	for (int i=0;i<7;i++) {
            		mCurrSelectWeekDay[i] = bSelect[i];
            	}
            	setWeekDay(mCurrSelectWeekDay);
            }
        };
        builder.setPositiveButton(R.string.txt_ok, btnListener);
        builder.setNegativeButton(R.string.txt_cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}
	
	// 设置星期
	private void setWeekDay(boolean[] bSelect) {
		String[] arrWeekDay = getResources().getStringArray(R.array.array_week_day);
		// Builds the label from the selected names, each followed by a space, e.g. first and third
		// selected → "<first> <third> "; it is empty when nothing is selected.
		String strWeekDay = "";
		for (int i=0;i<7;i++) {
			// The length check allows a shorter array; arrWeekDay itself must hold at least 7
			// names.
			if ((i < bSelect.length) && bSelect[i]) {
				strWeekDay += arrWeekDay[i] + " ";
			}
		}
		
		mTxtDay.setText(strWeekDay);
	}
	
	// 设置提前时间
	private void setBeforeTime(int nMin) {
		// Integer division shows whole hours, e.g. 90 minutes → 1.
		mTxtBefore.setText(getString(R.string.promise_txt_before_time, nMin / 60));
	}
	
	private void chooseBeforeTime() {
		// Six choices, 0 to 5 hours, matching the which * 60 conversion below.
		String[] arrItem = new String[6];
		for (int i=0;i<6;i++) {
			arrItem[i] = getString(R.string.promise_txt_before_time, i);
		}
		
		// Preselects the current hour count, e.g. 120 → item 2; values of 360 or more fall back to
		// item 0.
		int nIndex = mBeforeMin / 60;
		if (nIndex >= arrItem.length) {
			nIndex = 0;
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		//设置标题
		builder.setTitle(R.string.promise_txt_alarm_time);
		
        // One listener serves both the list and OK: tapping an item applies it at once. OK passes
        // DialogInterface.BUTTON_POSITIVE, which is negative, so the which >= 0 test ignores it.
        DialogInterface.OnClickListener btnListener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
            	if (which >= 0) {
            		mBeforeMin = which * 60;
            		setBeforeTime(mBeforeMin);
            	}
            }
        };
        builder.setSingleChoiceItems(arrItem, nIndex, btnListener);
        builder.setPositiveButton(R.string.txt_ok, btnListener);
        builder.setNegativeButton(R.string.txt_cancel, null);
		AlertDialog dialog = builder.create();
		dialog.show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_save: // 保存提醒设置
			SaveAlarmTask sTask = new SaveAlarmTask();
			String[] strParam = new String[3];
			// The displayed "HH:mm" text from setTime is sent as the time.
			strParam[0] = mTxtTime.getText().toString();
			String strWeek = "";
			for (boolean bValue : mCurrSelectWeekDay) {
				if (bValue) {
					strWeek += "1,";
				}
				else {
					strWeek += "0,";
				}
			}
			// Drops the trailing comma, so seven flags give e.g. "1,0,1,0,0,0,0".
			strWeek = strWeek.substring(0, strWeek.length()-1);
			strParam[1] = strWeek;
			// Passed as text because the task takes only Strings; doInBackground parses it back to
			// int.
			strParam[2] = String.valueOf(mBeforeMin);
			sTask.execute(strParam);
			break;
			
		case R.id.btn_time: // 设置时间
			// Opens a 24-hour picker preset to the current hour and minute.
			TimePickerDialog timePickerDialog = new TimePickerDialog(this, new TimePickerDialog.OnTimeSetListener() {
				
				@Override
				public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
					setTime(hourOfDay, minute);
				}
			}, mTimeHour, mTimeMin, true);
			timePickerDialog.show();
			break;
			
		case R.id.btn_day: // 设置星期
			chooseWeekDay();
			break;
			
		case R.id.btn_before: // 提前时间
			chooseBeforeTime();
			break;
		}
	}
	
	// 显示闹钟提醒
	private void inflateAlarmData(String strAlarm) {
		// An empty string (no cache, or no data) leaves every field and label untouched.
		if (!TextUtils.isEmpty(strAlarm)) {
			// 保存提醒数据到缓存
			if (mCurrIsAccount) {
				// Only the account user's data reaches KEY_ALARM, the key AlarmService reads. It
				// is stored before parsing, so text that later fails to parse is still cached.
				ConfigMng.getInstance().saveStringKey(ConfigMng.KEY_ALARM, strAlarm, true);
			}
			
			try {
				JSONObject jObj = new JSONObject(strAlarm);
				// If "weeks" has fewer than 7 items, the missing flags keep their old values; a
				// missing key splits to [""], which clears only slot 0.
				String[] arrWeek = Utils.optJSONString(jObj, "weeks", "").split(",");
				for (int i=0;i<7;i++) {
					if (i < arrWeek.length) {
						mCurrSelectWeekDay[i] = arrWeek[i].equals("1");
					}
				}
				setWeekDay(mCurrSelectWeekDay);
				
				String[] arrTime = Utils.optJSONString(jObj, "time", "").split(":");
				// The time is applied only when it splits into exactly two parts, e.g. "06:30" → 6
				// and 30.
				if ((arrTime != null) && (arrTime.length == 2)) {
					int nHour = Integer.parseInt(arrTime[0]);
					int nMin = Integer.parseInt(arrTime[1]);
					setTime(nHour, nMin);
				}
				
				// optInt gives 0 when "minsbefore" is missing.
				mBeforeMin = jObj.optInt("minsbefore");
				setBeforeTime(mBeforeMin);
				
			} catch (JSONException e) {
				// Fields already set before the failing read keep their new values.
				e.printStackTrace();
				MLog.e(TAG, "inflateAlarmData: json error " + e.toString());
			}
		}
	}
	
    // 后台线程获取闹钟设置
	private class GetAlarmTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			
			if (!TextUtils.isEmpty(result)) {
				inflateAlarmData(result);
			}
			else {
				// 网络返回错误
				Toast.makeText(AlarmActivity.this, AlarmBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true);
		}
		@Override
		protected String doInBackground(String... params) {
			String strUUID = params[0];
			return AlarmBuss.getAlarm(strUUID);
		}
    }
	
    // 后台线程保存闹钟设置
	private class SaveAlarmTask extends AsyncTask<String, Integer, String> {
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			showWaitDlg(false);
			
			if (!TextUtils.isEmpty(result)) {
	            // 显示下设置的闹钟提醒
				inflateAlarmData(result);
				Toast.makeText(AlarmActivity.this, R.string.promise_msg_save_ok, Toast.LENGTH_SHORT).show();

				// 重置下提醒
				AlarmService.callServiceRefreshAlarmTime(AlarmActivity.this);
			}
			else {
				// 网络返回错误
				Toast.makeText(AlarmActivity.this, AlarmBuss.getLastErrMsg(), Toast.LENGTH_SHORT).show();
			}
		}
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showWaitDlg(true);
		}
		@Override
		protected String doInBackground(String... params) {
			String strTime = params[0];
			String strWeek = params[1];
	        String strBefore = params[2];
			// strBefore is the String.valueOf(mBeforeMin) from the save handler, so it parses back
			// to the same minutes.
			return AlarmBuss.saveAlarm(strTime, strWeek, Integer.parseInt(strBefore));
		}
    }


}
