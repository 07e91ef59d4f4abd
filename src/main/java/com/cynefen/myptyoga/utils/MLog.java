/*
 * Thin wrapper over android.util.Log: info and debug calls print only when GConst.DEBUG is set,
 * error calls always print, and the overloads without a tag use the fixed TAG.
 */
package com.cynefen.myptyoga.utils;

import android.util.Log;

import com.cynefen.myptyoga.global.GConst;

//日志功能
public class MLog {
	public static final String TAG = "MyPtyoga";

	public static void i(String theClass, String theInfo) {
		if (GConst.DEBUG) {
			Log.i(theClass, theInfo);
		}
	}

	public static void d(String theClass, String theInfo) {
		if (GConst.DEBUG) {
			Log.d(theClass, theInfo);
		}
	}
	public static void e(String theClass, String theInfo) {
		Log.e(theClass, theInfo);
	}

	public static void i(String strInfo) {
		if (GConst.DEBUG) {
			Log.i(TAG, strInfo);
		}
	}

	public static void d(String strInfo) {
		if (GConst.DEBUG) {
			Log.d(TAG, strInfo);
		}
	}

	public static void e(String strInfo) {
		Log.e(TAG, strInfo);
	}
	
	/**
	 * Goes through d, so nothing is written unless GConst.DEBUG is set.
	 */
	public static void dWriteLog(String tag,String message){
		//写日志log跟日志种类关不大，直接打印即可
		MLog.d(tag, message);
	} 
	
}
