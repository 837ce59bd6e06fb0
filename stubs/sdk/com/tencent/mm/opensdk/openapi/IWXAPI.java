// Stand-in for the WeChat Open SDK's IWXAPI.
package com.tencent.mm.opensdk.openapi;

import android.content.Intent;

import com.tencent.mm.opensdk.modelbase.BaseReq;

/**
 * Declares far fewer methods than the SDK's IWXAPI.
 */
public interface IWXAPI {
	boolean isWXAppInstalled();
	boolean isWXAppSupportAPI();
	boolean registerApp(String appId);
	boolean sendReq(BaseReq req);
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);
}
