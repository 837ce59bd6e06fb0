/*
 * Opens the system SMS composer or dialer with values taken from an Option; the user still sends
 * or calls.
 */
package com.syrerel.mia.spg.libs;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * 手机功能: 短信, 电话
 */
public class Mobile {
	private final Context context;

	private Mobile(Context context) {
		this.context = context;
	}

	public static Mobile instance(Context context) {
		return new Mobile(context);
	}

	// 打开短信编辑 {number,message}
	public void Sms(Option opt) {
		// A missing number or message reads as "", giving an empty address or body.
		Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + opt.getString("number")));
		intent.putExtra("sms_body", opt.getString("message"));
		context.startActivity(intent);
	}

	// 拨打电话 {number}
	public void Tel(Option opt) {
		context.startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + opt.getString("number"))));
	}
}
