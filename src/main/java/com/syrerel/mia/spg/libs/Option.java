/*
 * JSON parameters with chained setters and getters that fall back to defaults instead of throwing.
 */
package com.syrerel.mia.spg.libs;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 接口参数: JSONObject without checked exceptions for the callers that have no try.
 */
public class Option extends JSONObject {

	public Option() {
		super();
	}

	public Option(String json) throws JSONException {
		super(json);
	}

	public static Option parse(String json) {
		try {
			return new Option(json);
		} catch (JSONException e) {
			// Bad JSON becomes IllegalArgumentException.
			throw new IllegalArgumentException(e.getMessage(), e);
		}
	}

	public Option set(String key, Object value) {
		try {
			// Null is stored as NULL, so the key stays present.
			put(key, value == null ? NULL : value);
		} catch (JSONException e) {
			Logs.e(e);
		}
		return this;
	}

	public Option set(String key, Object value, Object defaultValue) {
		// Null or "" stores the default, so set("t", "", "x") stores "x".
		return set(key, value == null || "".equals(value) ? defaultValue : value);
	}

	@Override
	public String getString(String key) {
		return optString(key, "");
	}

	public String getString(String key, String defaultValue) {
		// isNull is true for a missing key or a JSON null, so {"a":null} gives the default rather
		// than "null".
		return isNull(key) ? defaultValue : optString(key, defaultValue);
	}

	public int getInt(String key, int defaultValue) {
		return optInt(key, defaultValue);
	}

	public boolean getBoolean(String key, boolean defaultValue) {
		return optBoolean(key, defaultValue);
	}
}
