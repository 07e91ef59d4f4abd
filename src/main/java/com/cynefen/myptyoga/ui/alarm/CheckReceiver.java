/*
 * Receives the repeating broadcast that AlarmService.onCreate schedules and calls
 * AlarmService.callServiceStart, which makes the service run checkAlarm about once a minute. It
 * first scans the running services for AlarmService, and a failure during that lookup counts as
 * running. Both outcomes end in callServiceStart, so each matching broadcast leads to one
 * onStartCommand.
 */
package com.cynefen.myptyoga.ui.alarm;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningServiceInfo;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.cynefen.myptyoga.utils.MLog;

import java.util.Iterator;
import java.util.List;

// 定时检查闹钟服务
public class CheckReceiver extends BroadcastReceiver {
	public static final String TAG = CheckReceiver.class.getSimpleName();
	/**
	 * The repeat of the alarm that AlarmService.onCreate sets.
	 */
	public static final int CHECK_SERVICE_INTERVAL = 60 * 1000;
  
  @Override
  public void onReceive(Context context, Intent intent) {
      MLog.d(TAG, "onReceive called");
      // This action string is the one AlarmService.onCreate puts on the broadcast intent.
      if(intent.getAction().equals(".service.check_service")) {

          boolean isServiceRunning = false;
          try {
              ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
              //取得当前正在运行的服务列表
              List<RunningServiceInfo> lstServiceInfos = manager.getRunningServices(Integer.MAX_VALUE);
              for (Iterator<RunningServiceInfo> iterator = lstServiceInfos.iterator(); iterator.hasNext();)
              {
                  RunningServiceInfo serviceInfo = iterator.next();
                  ComponentName serviceName = serviceInfo.service;
                  if(serviceName.getClassName().equals(AlarmService.class.getName())){
                      isServiceRunning = true;
                  }    
              }
          }
          catch (Exception ex){
        	  MLog.d(TAG, ex.toString());
              isServiceRunning = true;
          }
          if (!isServiceRunning){
              AlarmService.callServiceStart(context);
          }
          else
          {
             //启动AlarmService服务
          	AlarmService.callServiceStart(context);
          }
      }
  }
  
    
}
