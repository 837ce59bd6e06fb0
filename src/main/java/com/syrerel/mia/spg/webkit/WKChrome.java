/*
 * WebChromeClient that grants page geolocation requests and shows JavaScript alerts in an SDialog.
 */
package com.syrerel.mia.spg.webkit;

import android.content.Context;
import android.os.Handler;
import android.webkit.GeolocationPermissions;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.weight.dialog.SDListener;
import com.syrerel.mia.spg.weight.dialog.SDialog;

public class WKChrome extends WebChromeClient {
	private Context mContext = null;

	public WKChrome(Context context, Handler handler) {
		mContext = context;
	}

	// 页面定位请求直接允许
	@Override
	public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
		// Passing retain as false means the grant is not remembered, so each request comes here
		// again.
		callback.invoke(origin, true, false);
	}

	// 页面alert用SDialog显示
	@Override
	public boolean onJsAlert(WebView view, String url, String message, final JsResult result) {
		// The message goes through Option so JSON quoting is handled; confirm() on the button
		// releases the page's alert.
		SDialog.build(mContext, new SDListener() {
			@Override
			public void onClick(int status, String text) {
				result.confirm();
			}
		}).alert(new Option().set("message", message).toString());
		// Returning true tells the WebView not to show its own dialog.
		return true;
	}
}
