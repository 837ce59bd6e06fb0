/*
 * Wraps Logcat under the tag "mia", writing nothing in release builds.
 */
package com.syrerel.mia.spg.libs;

import android.util.Log;

import com.syrerel.mia.spg.BuildConfig;

/**
 * 日志输出,只在调试版本中输出
 */
public class Logs {
	private static final String TAG = "mia";

	public static void d(String msg) {
		// String.valueOf turns a null message into "null".
		if (BuildConfig.DEBUG) Log.d(TAG, String.valueOf(msg));
	}

	public static void i(String msg) {
		if (BuildConfig.DEBUG) Log.i(TAG, String.valueOf(msg));
	}

	public static void e(String msg) {
		if (BuildConfig.DEBUG) Log.e(TAG, String.valueOf(msg));
	}

	public static void e(Throwable e) {
		// Logs the exception message together with its stack trace.
		if (BuildConfig.DEBUG) Log.e(TAG, String.valueOf(e.getMessage()), e);
	}
}
