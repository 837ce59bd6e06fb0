/*
 * Writes one info-level line to Logcat under the fixed tag LogUtils.
 */
package com.example.android.tools;

import android.util.Log;

public class LogUtils {
	public static void i(String message) {
		Log.i("LogUtils", message);
	}
}
