/*
 * Reads resultStatus, then splits the raw result string into result_code and auth_code. A null map
 * or result leaves the fields null.
 */
package com.syrerel.mia.spg.plugins.alipay;

import java.util.Map;

/**
 * 授权结果: result为 key="value"&key=value 形式,取其中 result_code 和 auth_code
 */
public class AuthResult {
	private String resultStatus;
	private String resultCode;
	private String authCode;

	public AuthResult(Map<String, String> rawResult, boolean removeBrackets) {
		if (rawResult == null) {
			return;
		}
		resultStatus = rawResult.get("resultStatus");
		String result = rawResult.get("result");
		if (result == null) {
			return;
		}
		// Each value is the text after the first '='. For example,
		// result_code="200"&auth_code="ab" with removeBrackets gives 200 and ab. Items without '='
		// are skipped.
		for (String item : result.split("&")) {
			int i = item.indexOf('=');
			if (i < 0) continue;
			String value = item.substring(i + 1);
			// The length check leaves a lone quote as it is.
			if (removeBrackets && value.startsWith("\"") && value.endsWith("\"") && value.length() > 1) {
				value = value.substring(1, value.length() - 1);
			}
			if (item.startsWith("result_code=")) resultCode = value;
			if (item.startsWith("auth_code=")) authCode = value;
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}

	public String getResultCode() {
		return resultCode;
	}

	public String getAuthCode() {
		return authCode;
	}
}
