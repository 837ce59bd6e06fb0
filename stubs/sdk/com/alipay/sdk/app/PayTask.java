// Stand-in for the Alipay SDK's PayTask (billing): every order ends cancelled (6001) unless test code sets paid.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
	/** Set only by tests: orders are then paid (9000) and the order string comes back as the result. */
	public static boolean paid = false;

	public PayTask(Activity activity) { }

	public Map<String, String> payV2(String orderInfo, boolean showLoading) {
		Map<String, String> result = new HashMap<String, String>();
		result.put("resultStatus", paid ? "9000" : "6001");
		result.put("memo", paid ? "" : "用户中途取消");
		result.put("result", paid ? orderInfo : "");
		return result;
	}
}
