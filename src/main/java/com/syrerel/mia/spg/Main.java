/*
 * Hosts the main web page in a WebActivity. onCreateSub adds the shared page view to the layout,
 * loads index.htm from the server or from the local bin folder depending on run mode, and starts
 * the message service. While the page has history, Back is forwarded to page script as message
 * 202. Otherwise sysBack exits only on a second press, and onResume resets that flag.
 */
package com.syrerel.mia.spg;

import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.RelativeLayout;

import com.syrerel.mia.spg.libs.IFlag;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;
import com.syrerel.mia.spg.weight.dialog.SDialog;

/**
 * Spg主体
 */
public class Main extends WebActivity {

	/*******************************************************************************
	 * 成员区
	 ******************************************************************************/
	boolean isExitEnable = false; // 连续点击退出标识

	/*******************************************************************************
	 * 方法区
	 ******************************************************************************/

	/*
	 * 物理键回调
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// With history available, the page script receives the sysBack event and the key is
		// consumed.
		if (mPage.canGoBack() && keyCode == KeyEvent.KEYCODE_BACK) {
			sendMessage(202, "Amia.callApi({event:'sysBack'})");
			return true;
		} else if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
			// Reached only without history, so sysBack goes straight to its double-press exit
			// logic.
			sysBack(null);
			return false;
		}
		return super.onKeyDown(keyCode, event);
	}

	/*******************************************************************************
	 * 初始化
	 ******************************************************************************/

	/**
	 * 重载父级方法:初始化二级相关
	 */
	@Override
	public void onCreateSub(Bundle savedInstanceState) {
		setContentView(R.layout.main);
		/*
		 * 初始化主页
		 */
		RelativeLayout layout = (RelativeLayout) findViewById(R.id.pageLayout);
		layout.addView(mPage);
		/*
		 * 运行模型
		 */
		boolean runMode = Config.getBoolean(Config.K_RUN_MODE, false);
		// true loads index.htm from the server host; false loads it from the local bin directory.
		if (runMode) {
			// 运行包文件
			String url = Config.getHost("/moa/res/bin/index.htm");
			loadUrl(url);
		} else {
			// 本地文件
			String url = Config.getBin() + "index.htm";
			loadUrlByFile(url);
		}
		/*
		 * 开启消息服务
		 */
		startService(new Intent(IFlag.ACTION_MESSAGE_SERVICE).setPackage(getPackageName()));
	}

	/*******************************************************************************
	 * 接口回调
	 ******************************************************************************/

	/**
	 * 重载父级方法:退出系统及其相应处理
	 */
	public void sysBack(Option opt) {
		if (mPage.canGoBack()) {
			mPage.goBack();
		} else {
			// The first press sets the flag and shows a tip; a second press exits the app.
			if (isExitEnable) {
				mApp.exit();
			} else {
				isExitEnable = true;
				SDialog.tipMessage(this, "再次点击将退出!");
			}
		}
	}

	/**
	 * 重载父级方法:保持互斥
	 */
	public void onResume() {
		// Reset so that after returning to this screen, exiting again needs two presses.
		isExitEnable = false;
		super.onResume();
	}

}
