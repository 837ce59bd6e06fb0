package com.syrerel.mia.spg;

import android.os.Bundle;
import android.os.Message;
import android.widget.RelativeLayout;

import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;
import com.syrerel.mia.spg.weight.dialog.SDialog;

/**
 * 描述：打开指定地址的页面
 */
public class Page extends WebActivity {
	
	/********************************************************************************
	 * 成员区
	 ******************************************************************************/
	private Option param = null; //关闭时的处理标识
	
	/********************************************************************************
	 * 初始化
	 ******************************************************************************/
	
	/*
	 * 初始化功能
	 */
	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		setContentView(R.layout.page);
		/*
		 * 指定页面
		 */
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.pageLayout);
		layout.addView(mPage);
		/*
		 * 显示页面
		 */
		try {
			String opt = getIntent().getStringExtra("opts");
			// Missing or empty opts ends the page with param still null, which onDestroy tolerates
			// through its catch.
			if (opt == null || opt.equals("")) {
				SDialog.tipMessage(this, "解释参数错误");
				finish();
				return;
			}
			param = Option.parse(opt);
			String url = param.getString("url");
			// The trim applies only to this test; the untrimmed url is loaded.
			if(url.trim().startsWith("http")){
				//正常网址
				mPage.loadUrl(url);
			}else if(url.startsWith("/")){
				//网络地址
				sendMessage(207, url);
			}else{
				if(!url.startsWith("file://")){
					//应该是相对路径
					String rootDir = getIntent().getStringExtra("root");
					int i=rootDir.indexOf("?");
					if(i>0){
						rootDir = rootDir.substring(0,i);
					}
					i=rootDir.lastIndexOf("/");
					if(i>0){
						url = rootDir.substring(0,i+1)+url;
					}else{
						// With no '/' in root, a tip is shown but the unresolved url is still
						// loaded.
						SDialog.tipMessage(this, "解释路径失败");
					}
				}
				//file://地址直接打开
				mPage.loadUrl(url);
			}
		} catch (Exception e) {
			// Any failure here, e.g. a missing root extra, ends the page.
			e.printStackTrace();
			finish();
		}
	}

	/*******************************************************************************
	 * 接口回调
	 ******************************************************************************/

	/**
	 * 消息
	 */
	@Override
	protected void onHandleMessage(Message m) {
		// Has no cases of its own; every message goes to WebActivity.
		switch (m.what) {
		default:{
			//不知道，让父级处理
			super.onHandleMessage(m);
			break;
		}
		}
	}

	/**
	 * 本页被销毁的处理
	 */
	@Override
	public void onDestroy() {
		// If param was never set, param.getString throws; the catch keeps super.onDestroy reached.
		try{
			//关闭所有对话框
			closeAllDialog();
			/*
			 * 获取返回数据
			 */
			Option mR = new Option();
			mR.set("result", mApp.mJavaScriptCacheValue);
			/*
			 * 回调成功通知方法
			 */
			String key = param.getString("callbackid", "-1");
			Object object = mApp.getObject(key);
			if (object != null && object instanceof WebActivity) {
				((WebActivity) object).jsCallBack(key, mR.toString());
			}
			// Removed whether or not a callback was delivered.
			mApp.removeObject(key);
			
			//附加的操作
			RelativeLayout layout = (RelativeLayout) findViewById(R.id.pageLayout);
			if(layout!=null){
				layout.removeAllViews();
			}
		}catch(Exception e){
			e.printStackTrace();
		}
		super.onDestroy();
	}

	

}
