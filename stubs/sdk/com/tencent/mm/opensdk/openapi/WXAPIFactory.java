// Stand-in for the WeChat Open SDK's WXAPIFactory (billing): WeChat is the installed package com.tencent.mm; a PayReq is answered cancelled (-2) unless test code sets paid, and the answer reaches the app's wxapi.WXPayEntryActivity as on a phone.
package com.tencent.mm.opensdk.openapi;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelpay.PayResp;

public class WXAPIFactory {
	/** Set only by tests: pay requests are then answered paid (errCode 0). */
	public static boolean paid = false;

	public static IWXAPI createWXAPI(final Context context, String appId) {
		return new IWXAPI() {
			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo("com.tencent.mm", 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean isWXAppSupportAPI() { return isWXAppInstalled(); }

			public boolean registerApp(String id) { return isWXAppInstalled(); }

			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled()) return false;
				Intent answer = new Intent().setClassName(context.getPackageName(), context.getPackageName() + ".wxapi.WXPayEntryActivity")
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
						.putExtra("wx.type", 5)
						.putExtra("wx.errCode", paid ? 0 : -2)
						.putExtra("wx.errStr", paid ? "" : "用户取消");
				context.startActivity(answer);
				return true;
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent.getIntExtra("wx.type", 0) != 5) return false;
				PayResp resp = new PayResp();
				resp.errCode = intent.getIntExtra("wx.errCode", -1);
				resp.errStr = intent.getStringExtra("wx.errStr");
				handler.onResp(resp);
				return true;
			}
		};
	}
}
