/*
 * Shows app notifications and plays an alert beep with vibration through one lazily created
 * instance bound to the application context. notifyMsg builds a notification that opens
 * MainActivity and hands it to a Handler with a one second delay. The Handler drops it if no
 * account is logged in, otherwise clears every notification, posts a separate LED notice and then
 * posts the message. playChatBeepSoundAndVibrate allows at most one alert per second, beeping only
 * in normal ringer mode and vibrating a fixed pattern.
 */
package com.cynefen.myptyoga.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.NotificationCompat;

import com.cynefen.myptyoga.R;
import com.cynefen.myptyoga.global.MyApplication;
import com.cynefen.myptyoga.manager.AccountInfoMng;
import com.cynefen.myptyoga.ui.main.MainActivity;

public class NotificationUtils {

	/**
	 * Number of off/on pairs in the vibration pattern built by callPhoneVibrator.
	 */
	private static final int VIBRATE_REPEAT = 2;// vibrate times
	public static final int ID_NOTIFY_MSG = 0; // 通知栏消息通知
	public static final int ID_NOTIFY_LED = 1; // 手机LED灯闪烁
	public static final int ID_NOTIFY_MSG_CENTER = 2; // 消息中心的通知

	public static final int[] ID_NOTIFY_ARR = { ID_NOTIFY_MSG,
			ID_NOTIFY_MSG_CENTER };

	private static NotificationUtils mInstance;
	private Context mContext;

	public boolean doNotNotifyMsg = false;

	private final int MSG_SEND_NOTIFY = 1;
	/**
	 * Bound to the looper of the thread that creates the instance, and runs after the delay set in
	 * notifyMsg; msg.arg1 carries the notification id and msg.obj the built Notification.
	 */
	private Handler mHandle = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			switch (msg.what) {
			case MSG_SEND_NOTIFY:
				if (mContext == null) {
					mContext = MyApplication.getAppContext();
				}
				AccountInfoMng accInfoMng = AccountInfoMng.getInstance();
				if (accInfoMng.getCurrAccountInfo() == null || msg.obj == null) {// 未登录则不显示通知
					break;
				}

				NotificationManager nm = (NotificationManager) mContext
						.getSystemService(Context.NOTIFICATION_SERVICE);
				// Clearing first leaves only the newest message and a fresh LED notice; the LED
				// notice is posted before the message, under its own id.
				cancelAllNotify();
				addLedToNotify(nm);

				Notification n = (Notification) msg.obj;
				// Null tag with arg1 as id, so a later message with the same id replaces this one.
				nm.notify(null, msg.arg1, n);
				break;
			default:
				break;
			}
		}
	};

	private NotificationUtils(Context c) {
		mContext = c;
	}

	public static NotificationUtils getInstance() {
		if (mInstance == null) {
			mInstance = new NotificationUtils(MyApplication.getAppContext());
		}
		return mInstance;
	}

	private void addLedToNotify(NotificationManager nm) {
		if (nm != null) {
			Notification notification = new Notification();
			// Blinks 800 ms on and 1600 ms off in this ARGB colour until the notice is removed.
			notification.ledARGB = 0xff0a9dda;
			notification.ledOnMS = 800;
			notification.ledOffMS = 1600;
			// Notification flags: FLAG_SHOW_LIGHTS turns the LED on. Not set here:
			// FLAG_AUTO_CANCEL drops the notice when it is clicked, FLAG_INSISTENT
			// repeats its sound until it is cancelled, and FLAG_NO_CLEAR keeps it
			// through "clear all".
			notification.flags = Notification.FLAG_SHOW_LIGHTS;
			nm.notify(ID_NOTIFY_LED, notification);
		}
	}

	// 通知栏消息通知
	public void notifyMsg(String strMsg, Context context) {
		if (context == null) {
			MLog.e("NotificationUtils.notifyMsg get null parameter");
			return;
		}

		NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(
				context)
				.setSmallIcon(R.drawable.logo)
				.setContentTitle(
						context.getString(R.string.main_txt_alarm))
				.setAutoCancel(true)
				.setContentText(strMsg);

		Intent intent = new Intent(context, MainActivity.class);
		// Request code 0 with FLAG_UPDATE_CURRENT makes every call share one PendingIntent,
		// updating it rather than creating another.
		PendingIntent pendingIntent = PendingIntent.getActivity(context, 0,
				intent, PendingIntent.FLAG_UPDATE_CURRENT);
		mBuilder.setContentIntent(pendingIntent);

		Message nMsg = new Message();
		nMsg.what = MSG_SEND_NOTIFY;
		nMsg.arg1 = ID_NOTIFY_MSG;
		nMsg.obj = mBuilder.build();
		mHandle.sendMessageDelayed(nMsg, 1000);
	}

	public void cancelAllNotify() {
		NotificationManager nm = (NotificationManager) mContext
				.getSystemService(Context.NOTIFICATION_SERVICE);
		nm.cancelAll();
	}

	// ==================分割线======================

	private long mlastBeepTime = 0;
	private static final float BEEP_VOLUME = 1.0f;
	private SoundPool soundPool = new SoundPool(10, AudioManager.STREAM_RING,
			5);

	public synchronized void playChatBeepSoundAndVibrate() {
		boolean bBeep = true;
		boolean bVibrate = true;
		// A call within 1000 ms of the previous one is dropped but still resets the timer, so
		// calls arriving every 500 ms sound only the first time.
		if ((System.currentTimeMillis() - mlastBeepTime) < 1000) {
			mlastBeepTime = System.currentTimeMillis();
			return;
		} else {
			mlastBeepTime = System.currentTimeMillis();
			if (bBeep) {
				callPhoneBeep(R.raw.beep, BEEP_VOLUME);
			}
			if (bVibrate) {
				callPhoneVibrator(VIBRATE_REPEAT);
			}
		}
	}

	/**
	 * 手机振动
	 * 
	 * @param nRepeat
	 */
	private void callPhoneVibrator(int nRepeat) {
		if (nRepeat > 0) {
			Vibrator vibrator = (Vibrator) mContext
					.getSystemService(Context.VIBRATOR_SERVICE);
			// For VIBRATE_REPEAT 2 the pattern is 300, 400, 300, 400: wait 300 ms, vibrate 400 ms,
			// twice; repeat index -1 plays it once.
			int nCount = 2 * nRepeat;
			long[] pattern = new long[nCount]; // OFF/ON/OFF/ON...
			for (int i = 0; i < pattern.length / 2; i++) {
				pattern[2 * i] = 300;
				pattern[2 * i + 1] = 400;
			}
			vibrator.vibrate(pattern, -1);
		}
	}

	private void callPhoneBeep(int nResID, final float fVolume) {
		/**
		 * 0: 静音 1: 震动 2: 普通
		 */
		boolean shouldPlayBeep = true;
		if (shouldPlayBeep) {
			AudioManager audioService = (AudioManager) mContext
					.getSystemService(Context.AUDIO_SERVICE);
			// Silent and vibrate-only ringer modes skip the sound; the vibration in
			// playChatBeepSoundAndVibrate still runs.
			if (audioService.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) {
				shouldPlayBeep = false;
			}
		}
		if (shouldPlayBeep) {
			try {
				// The sample is loaded again on every beep; loading is asynchronous, so playback
				// happens in the listener below, at fVolume on both channels with no loop, once
				// loading finishes.
				soundPool.load(MyApplication.getAppContext(), nResID, 1);
			} catch (Resources.NotFoundException e) {
				e.printStackTrace();
				return;
			}
			soundPool
					.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
						@Override
						public void onLoadComplete(SoundPool soundPool,
								int sampleId, int status) {
							soundPool.play(sampleId, fVolume, fVolume, 0, 0,
									1);
						}
					});
		}
	}

}
