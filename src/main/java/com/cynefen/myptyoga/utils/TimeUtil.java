/*
 * Converts between millisecond and second timestamps, derives server time by adding a stored
 * offset to the local clock, and formats timestamps as date or date-time strings.
 */
package com.cynefen.myptyoga.utils;

import com.cynefen.myptyoga.manager.ConfigMng;

import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.Date;

public class TimeUtil {

	/**
	 * Durations in milliseconds, cast to long before multiplying so the products are computed in
	 * long arithmetic.
	 */
	public static final long ONE_MIN = (long) 1 * 60 * 1000;// 单位是毫秒
	public static final long FIVE_MIN = (long) 5 * 60 * 1000;
	public static final long ONE_HOUR = (long) 60 * 60 * 1000;
	public static final long ONE_DAY = (long) 24 * 60 * 60 * 1000;
	public static final long ONE_WEEK = ONE_DAY * 7;

	public static long getCurrUnixTime() {
		return System.currentTimeMillis() / 1000;
	}

	public static long getCurrTimeStamp() {
		return System.currentTimeMillis();
	}

	public static long changeToUnixTime(long lSysTimeStamp) {
		return lSysTimeStamp / 1000;
	}

	public static long changeToSystemTime(long lUnixTimeStamp) {
		return lUnixTimeStamp * 1000;
	}

	// 根据服务器时间和本地时间的差值，得到服务器时间
	public static long getServerTimeStamp() {
		long lSystemTime = System.currentTimeMillis();
		// The stored offset in milliseconds, default 0, is added to the local clock; an offset of
		// 5000 gives a time 5 seconds ahead.
		long lOffset = ConfigMng.getInstance().loadLongKey(ConfigMng.KEY_SERVER_TIME_OFFSET, 0L);
		if (lOffset != 0) {
			lSystemTime += lOffset;
		}
		return lSystemTime;
	}

	public static Date getServerTimeDate() {
		long lTimeStamp = getServerTimeStamp();
		Date dTimeStamp = new Date(lTimeStamp);// 由服务器时间戳得到日期对象
		return dTimeStamp;
	}

	public static String getTimeStr(long timestamp, boolean isUnixTime) {
		// A new formatter on each call, using the default time zone and locale; with isUnixTime
		// true the value is in seconds, so 1000 becomes 1000000 ms before formatting; null is
		// returned if formatting throws.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
		String str = null;
		try {
			if (isUnixTime) {
				str = sdf.format(new Timestamp(timestamp * 1000));
			} else {
				str = sdf.format(new Timestamp(timestamp));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}

	public static String getDateStr(long timestamp, boolean isUnixTime) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
		String str = null;
		try {
			if (isUnixTime) {
				str = sdf.format(new Timestamp(timestamp * 1000));
			} else {
				str = sdf.format(new Timestamp(timestamp));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return str;
	}
}
