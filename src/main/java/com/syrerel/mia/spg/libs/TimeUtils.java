/*
 * Static helpers format the current time, or the time elapsed since a given date, as strings. Each
 * call builds a fresh SimpleDateFormat through getFormat, so no formatter instance is shared
 * between threads.
 */
package com.syrerel.mia.spg.libs;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class TimeUtils {
	/*
	 * 获得时间 yyyy-MM-dd HH:mm:ss
	 */
	public static String getTime() {
		return getFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	/**
	 * mask must be a valid SimpleDateFormat pattern; an invalid one makes the constructor throw
	 * IllegalArgumentException.
	 */
	public static String getTime(String mask) {
		return getFormat(mask).format(new Date());
	}

	/*
	 * 获得时间 yyyy
	 */
	public static String getYear() {
		return getFormat("yyyy").format(new Date());
	}

	/*
	 * 获得时间 yyyy-MM
	 */
	public static String getYearMonth() {
		return getFormat("yyyy-MM").format(new Date());
	}

	public static String getYearMonth(String flag) {
		return getFormat("yyyyMM").format(new Date());
	}

	/*
	 * 获得时间 yyyy-MM-dd
	 */
	public static String getDate() {
		return getFormat("yyyy-MM-dd").format(new Date());
	}

	/*
	 * 获得时间 HH
	 */
	public static String getHh() {
		return getFormat("HH").format(new Date());
	}

	/*
	 * 获得时间 HH:mm
	 */
	public static String getHhMm() {
		return getFormat("HH:mm").format(new Date());
	}

	/*
	 * 计算时间差，
	 */
	public static String calcTime(Date date, String split) {
		Date ldate = new Date();
		// Elapsed milliseconds from date to now; the value is negative if date is in the future.
		long timespace = ldate.getTime() - date.getTime();
		// Any split other than "s", "m" or "h" leaves the value in milliseconds. Integer division
		// truncates, so 150000 ms with "m" gives 2. A null split throws NullPointerException.
		if (split.equals("s")) {
			timespace = timespace / 1000;
		} else if (split.equals("m")) {
			timespace = timespace / 1000 / 60;
		} else if (split.equals("h")) {
			timespace = timespace / 1000 / 60 / 60;
		}
		return String.valueOf(Math.round(timespace));
	}

	/*
	 * 时间格式控制器
	 */
	public static SimpleDateFormat getFormat(String mask) {
		// The fixed locale only affects locale-dependent pattern letters such as month or weekday
		// names; the numeric patterns used here are unaffected.
		return new SimpleDateFormat(mask, Locale.SIMPLIFIED_CHINESE);
	}
}
