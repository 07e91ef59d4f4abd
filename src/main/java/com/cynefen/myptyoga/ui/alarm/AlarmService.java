/*
 * Keeps the time of the next reminder and fires the reminder notification. onCreate schedules a
 * broadcast to CheckReceiver every CHECK_SERVICE_INTERVAL, and CheckReceiver calls
 * callServiceStart, so onStartCommand and checkAlarm run about once a minute. findNextAlarmTime
 * turns the cached alarm JSON in KEY_ALARM into an absolute millisecond time, the alarm time minus
 * the lead minutes, and stores it under KEY_ALARM_BEFORE_TIME. checkAlarm compares the current
 * time with that stored value, notifies within a 30-minute window, and then computes the following
 * reminder.
 */
package com.cynefen.myptyoga.ui.alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.os.IBinder;
import android.os.SystemClock;
import android.text.TextUtils;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.manager.ConfigMng;
import com.cynefen.myptyoga.model.AccountInfo;
import com.cynefen.myptyoga.utils.MLog;
import com.cynefen.myptyoga.utils.NotificationUtils;
import com.cynefen.myptyoga.utils.Utils;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

// 闹钟服务
public class AlarmService extends Service {
	
	private static final String TAG = AlarmService.class.getSimpleName();
	
	// 启动服务
	private static final String ACTION_START_SERVICE = "action_start_service";
	/**
	 * The action only tags the intent; onStartCommand does nothing extra for it besides the
	 * checkAlarm every start runs.
	 */
	public static void callServiceStart(Context c) {
		Intent i = new Intent(c, AlarmService.class);
		i.setAction(ACTION_START_SERVICE);
		c.startService(i);
	}
	
	// 重新计算下次的提醒时间
	private static final String ACTION_REFRESH_ALARM_TIME = "action_refresh_alarm_time";
	/**
	 * Used after a save so the stored reminder is recomputed from the new cache before checkAlarm
	 * runs.
	 */
	public static void callServiceRefreshAlarmTime(Context c) {
		Intent i = new Intent(c, AlarmService.class);
		i.setAction(ACTION_REFRESH_ALARM_TIME);
		c.startService(i);
	}
	
	// 停止服务
	public static void callServiceStop(Context c) {
		Intent i = new Intent(c, AlarmService.class);
		c.stopService(i);
	}  
	
	// 服务绑定
	public class ServiceBinder extends Binder { 
	    public AlarmService getService() {     
	      return AlarmService.this;
	    } 
	}
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
	    // The action string must equal the one CheckReceiver.onReceive compares, or the broadcast
	    // is ignored.
	    Intent intent = new Intent(getApplicationContext(), CheckReceiver.class);
	    intent.setAction(".service.check_service");
	    // Request code 0 with no flags yields a PendingIntent matching any earlier one, so the
	    // cancel below removes a previous repeating alarm and only one schedule stays active.
	    PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, 0);

	    long firstime = SystemClock.elapsedRealtime();
	    AlarmManager am = (AlarmManager) getSystemService(ALARM_SERVICE);
	     
	    // 1分钟一个周期，不停的发送广播
	    am.cancel(sender);
	    // Uses elapsed time since boot, waking the device; the first broadcast fires now and then
	    // every 60 seconds.
	    am.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, firstime,
	      CheckReceiver.CHECK_SERVICE_INTERVAL, sender);
	    
	    // 加广播
	    IntentFilter mFilter = new IntentFilter();
	    mFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
	}
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		
		// A sticky restart can deliver a null intent; then only checkAlarm runs.
		if (intent != null) {
			String strAction = intent.getAction();
			if (ACTION_START_SERVICE.equals(strAction)) { // 启动
			}
			else if (ACTION_REFRESH_ALARM_TIME.equals(strAction)) { // 闹钟有设置，刷新提醒
				// Recomputing first lets the checkAlarm below use the new time.
				findNextAlarmTime();
			}
		}
		
		checkAlarm();
		
		// Asks the system to restart the service after it is killed, with a null intent.
		return Service.START_STICKY;
	}
	 
	private void checkAlarm() {
		// 0 means no reminder is stored, which also triggers a fresh computation.
		long lAlarmBeforeTime = ConfigMng.getInstance().loadLongKey(ConfigMng.KEY_ALARM_BEFORE_TIME, 0);
		if (lAlarmBeforeTime != 0) {
			// 有提醒时间
			Calendar c = Calendar.getInstance();
			long currTime = c.getTimeInMillis();
			// Reminders are only given inside 30 minutes after the stored time; e.g. stored 07:00:
			// a check at 07:20 notifies, while one at 07:30 or later only recomputes.
			if (currTime >= lAlarmBeforeTime) {
				// 时间到提醒时间，要提醒
				if (currTime >= lAlarmBeforeTime + 30 * 60 * 1000) {
					// 时间已经过了半小时，不提醒了，只重置提醒时间
					findNextAlarmTime();
				}
				else {
					// 这时间才是提醒时间
					// 登录用户有提醒，播放提醒音乐
					AccountInfo aInfo = AccountInfoMng.getInstance().getCurrAccountInfo();
					// Only a logged-in account gets the notification and sound; the time is
					// advanced either way.
					if (aInfo != null) {
						MLog.d(TAG, "time arrive, call notify");
						// 通知用户即将开始训练
						NotificationUtils.getInstance().notifyMsg(getString(R.string.promise_msg_notify), this);
						// 即时响声
						NotificationUtils.getInstance().playChatBeepSoundAndVibrate();
					}
					
					// The reminder has now passed, so the recomputation moves to a later day and
					// the next minute's check does not notify again.
					findNextAlarmTime();
				}
				
			}
		}
		else { 
			// 无提醒时间
			findNextAlarmTime();
		}
	}
	
	private void findNextAlarmTime() {
        // Reads the JSON cached by AlarmActivity; when it is empty, nothing is stored or removed
        // and any earlier KEY_ALARM_BEFORE_TIME stays.
        String jsonAlarm = ConfigMng.getInstance().loadStringKey(ConfigMng.KEY_ALARM, "");
        if (!TextUtils.isEmpty(jsonAlarm)) {
        	try {
                JSONObject jObj = new JSONObject(jsonAlarm);

                // 提醒星期
                String strWeek = Utils.optJSONString(jObj, "weeks", "");
                if (!TextUtils.isEmpty(strWeek)) {
                    String[] arrWeek = strWeek.split(",");
                    // Requires exactly 7 flags; any other count leaves the stored time unchanged.
                    if ((arrWeek != null) && (arrWeek.length == 7)) {
                    	// 判断是否无提醒
                    	boolean bHasAlarm = false;
                    	for (int i=0;i<7;i++) {
                    		if (arrWeek[i].equals("1")) {
                    			bHasAlarm = true;
                    			break;
                    		}
                    	}

                    	// With no day selected, the stored time is removed, so checkAlarm sees 0.
                    	if (!bHasAlarm) {
                    		// 无提醒，取消下次提醒时间
                            ConfigMng.getInstance().removeKey(ConfigMng.KEY_ALARM_BEFORE_TIME, true);
                    		return;
                    	}
                    	
                    	// 闹钟时间
                        String strTime = Utils.optJSONString(jObj, "time", "");
                        String[] arrTime = strTime.split(":");
                        if ((arrTime != null) && (arrTime.length == 2)) {
            				int nHour = Integer.parseInt(arrTime[0]);
            				int nMin = Integer.parseInt(arrTime[1]);
                        	
                			// optInt gives 0 when "minsbefore" is missing, so the reminder falls
                			// exactly at the alarm time.
                			int nBefore = jObj.optInt("minsbefore");
                			
                			// 当前时间
                			Calendar c = Calendar.getInstance();
                			// Today at the alarm time with seconds zeroed; milliseconds keep the
                			// current value.
                			c.set(Calendar.HOUR_OF_DAY, nHour);
                			c.set(Calendar.MINUTE, nMin);
                			c.set(Calendar.SECOND, 0);
                			// 今天闹钟时间是星期几
                			int nAlarmRawWeekDay = c.get(Calendar.DAY_OF_WEEK);
                			// Shifting by the lead can change the day, e.g. an alarm at 01:00 with
                			// 120 minutes gives a reminder at 23:00 the day before, so
                			// nAlarmWeekDay can differ from nAlarmRawWeekDay.
                			c.add(Calendar.MINUTE, nBefore * -1); // 提前
                            // 提醒时间是星期几
                			int nAlarmWeekDay = c.get(Calendar.DAY_OF_WEEK);
                            
                            boolean todayNeedAlarm = false;
                            // Starts as the same shifted time as c; the loop below adds one day
                            // per step.
                            Calendar cNextDay = Calendar.getInstance();
                			cNextDay.set(Calendar.HOUR_OF_DAY, nHour);
                			cNextDay.set(Calendar.MINUTE, nMin);
                			cNextDay.set(Calendar.SECOND, 0);
                			cNextDay.add(Calendar.MINUTE, nBefore * -1);
                            
                            if(arrWeek.length == 7){
                            	// nAlarmWeekDay是 [1 - 7]
                            	switch (nAlarmWeekDay) {
								case Calendar.SUNDAY:
									todayNeedAlarm = arrWeek[6].equals("1");
									break;
								case Calendar.MONDAY:
								case Calendar.TUESDAY:
								case Calendar.WEDNESDAY:
								case Calendar.THURSDAY:
								case Calendar.FRIDAY:
								case Calendar.SATURDAY:
									todayNeedAlarm = arrWeek[nAlarmWeekDay-2].equals("1");
									break;
								default:
									break;
								} 
                            	// Converts today's weekday to a 0-based slot, e.g. Monday 2 → 0 and
                            	// Sunday 1 → −1 → 6.
                            	nAlarmRawWeekDay = nAlarmRawWeekDay - 2;
                            	if(nAlarmRawWeekDay < 0){
                            		nAlarmRawWeekDay = 6;
                            	}
                            	// 计算到下一个提醒日的天数
                            	int nextDayPos = 0;
                            	// Counts days up to the next selected slot whose reminder is still
                            	// ahead, e.g. from slot 0 with only slot 2 set → 2 days; at most 8, as
                            	// a reminder on the evening before may already have passed.
                            	for (int i=1; i <= 8; i++){
                            		// Wraps around the week, e.g. from slot 5: i=1 → 6, i=2 → 0.
                            		nextDayPos = (nAlarmRawWeekDay + i)%7;
                            		cNextDay.add(Calendar.DATE, 1);
                            		// When no step breaks, cNextDay is left 8 days ahead.
                            		if(arrWeek[nextDayPos].equals("1") && (System.currentTimeMillis() < cNextDay.getTimeInMillis())){
                            			break;
                            		}
                            	}
                            	//寻找下次的时间
                            	if (todayNeedAlarm && (System.currentTimeMillis() < c.getTimeInMillis())){
                            		//当天需要闹钟,并且闹时间没有过
                            		ConfigMng.getInstance().saveLongKey(ConfigMng.KEY_ALARM_BEFORE_TIME, c.getTimeInMillis(), true);
                            		MLog.d(TAG, "next alarm time: " + c.getTime().toString());
                            		return;
                            	}else{
                            		//当天时间已过或者当天不需要闹钟
                            		ConfigMng.getInstance().saveLongKey(ConfigMng.KEY_ALARM_BEFORE_TIME, cNextDay.getTimeInMillis(), true);
                            		MLog.d(TAG, "next alarm time: " + cNextDay.getTime().toString());
                            		return;
                            	}
                            }
						} 
                    }
                    
                }
        	
        	} catch (JSONException e) {
				// On malformed JSON the stored time is not changed.
				e.printStackTrace();
				MLog.e(TAG, "findNextAlarmTime: json error " + e.toString());
			}
        }
        
	}

	
	
}
