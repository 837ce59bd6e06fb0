/*
 * Two key-value stores for the page layer: instance methods use the private SharedPreferences file
 * "cookie", and static ones use a map shared by the whole process. Missing keys read as "" in
 * both.
 */
package com.syrerel.mia.spg.libs;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * Cookie 保存在应用的存储中,重启后仍在;TempCookie 只在进程内有效
 */
public class Cookie {
	private static final Map<String, String> tempCookies = new HashMap<String, String>();
	private final SharedPreferences sp;

	public Cookie(Context context) {
		sp = context.getSharedPreferences("cookie", Context.MODE_PRIVATE);
	}

	public static Cookie getCookie(Context context) {
		return new Cookie(context);
	}

	public String getCookie(String key) {
		return sp.getString(key, "");
	}

	public void setCookie(String key, String value) {
		// commit() writes synchronously, so the value is stored when this returns.
		sp.edit().putString(key, value).commit();
	}

	public void delCookie(String key) {
		sp.edit().remove(key).commit();
	}

	/**
	 * Every temp method locks on the class, so threads share one consistent map.
	 */
	public static synchronized void setTempCookie(String key, String value) {
		tempCookies.put(key, value);
	}

	public static String getTempCookie(String key) {
		return getTempCookie(key, "");
	}

	public static synchronized String getTempCookie(String key, String defaultValue) {
		String value = tempCookies.get(key);
		return value == null ? defaultValue : value;
	}

	public static synchronized void delTempCookie(String key) {
		tempCookies.remove(key);
	}
}
