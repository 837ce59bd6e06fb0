/*
 * Receives the WeChat SDK's payment result and hands it back to the page that started the payment.
 * onCreate and onNewIntent pass the incoming intent to the SDK, which calls onReq or onResp on
 * this activity. onResp fills the shared opt map and finishes. onDestroy then looks up the
 * callback id in Config, finds the object registered under it in the application, and sends opt to
 * it if it is a WebActivity.
 */
package com.syrerel.mia.spg.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.libs.Logs;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.modelpay.PayResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler {

	private IWXAPI api;
	private Option opt = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Created before handleIntent, so onResp and onDestroy always have a map to use, even an
		// empty one.
		opt=new Option();

		api = WXAPIFactory.createWXAPI(this, Config.getString("weixin.appid", ""));
		if(api==null){
			finish();
		}else{
			// A false result means the SDK did not accept the intent, so the activity closes.
			Boolean isIntent=api.handleIntent(this.getIntent(), this);
			if(!isIntent){
				finish();
			}
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);

		// Keeps getIntent in step with the latest intent.
		setIntent(intent);
		if(api!=null){
			Boolean isIntent=api.handleIntent(intent, this);
			if(!isIntent){
				finish();
			}
		}
	}

	@Override
	public void onReq(BaseReq req) {
		Logs.i(req.toString());
	}

	@Override
	public void onResp(BaseResp resp) {
		// 5: pay-by-WeChat response
		if(resp.getType()==5){
			// Set to "1" for every pay response; success or failure is carried by errCode and
			// message.
			opt.set("code", "1");
			opt.set("errCode", IUtils.NullValue(resp.errCode, ""));
			opt.set("errStr", IUtils.NullValue(resp.errStr, ""));
			opt.set("type", resp.getType());
			if(resp instanceof PayResp){
				PayResp presp=(PayResp)resp;
				opt.set("returnKey", IUtils.NullValue(presp.returnKey, ""));
			}

			// For example, errCode -2 selects the cancel message, and a code such as -5 falls to
			// default.
			switch(resp.errCode){
				case 0:
					opt.set("message","支付成功");
					break;
				case -2:
					opt.set("message","支付被取消");
					break;
				case -3:
					opt.set("message","支付请求失败");
					break;
				case -4:
					opt.set("message","签名认证失败");
					break;
				case -6:
					opt.set("message","未授权使用");
					break;
				case -1:
					opt.set("message","其它错误");
					break;
				default:
					opt.set("message","未知错误");
					break;
			}

			// Finishing leads to onDestroy, which delivers opt.
			finish();
		}
	}

	@Override
	public void onDestroy(){
		try{
			BaseApp mApp = (BaseApp) this.getApplication();
			String key=Config.getString("weixin.pay.callback.id", "");
			Object object = mApp.getObject(key);
			if(object!=null) {
				if (object instanceof WebActivity) {
					((WebActivity)object).jsCallBack(key,opt);
				}
			}
			// Runs whether or not a WebActivity was found, so the id is cleared after each
			// payment.
			mApp.removeObject(key);
			Config.setObject("weixin.pay.callback.id", "");
		} catch (Exception e) {
			e.printStackTrace();
		}
		super.onDestroy();
	}
}
