/*
 * Checks Main's start-up page and its answers to page queries: the URL its WebView loads, the
 * message service it starts, back-key handling, and the getConfig, getLoginParam and
 * getNetworkState events. Tests that change settings put them into Config before calling main(),
 * because what they check happens during the activity's setup.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.KeyEvent;

import com.syrerel.mia.spg.libs.IFlag;
import com.syrerel.mia.spg.libs.ServiceImpl;
import com.syrerel.mia.spg.webkit.TestKit;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** 主页(任务3)与页面读取的设置和状态(任务8) */
@RunWith(RobolectricTestRunner.class)
public class HomeTest {
	/**
	 * Robolectric application, used to resolve the started service and to reach the connectivity
	 * service.
	 */
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestKit.host();
	}

	/**
	 * Builds a fresh Main from an explicit intent and runs setup; each call gives a new activity.
	 */
	private Main main() {
		return Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
	}

	/**
	 * Only a key-down for BACK is dispatched, and TestKit.idle then lets posted work run before
	 * the test asserts.
	 */
	private static void back(Main main) {
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		TestKit.idle();
	}

	// 打开解压包中的bin/index.htm,并开启消息服务
	@Test
	public void mainOpensPackagePageAndStartsMessageService() {
		Main main = main();
		// By default the page is the unpacked bin/index.htm, loaded as a file URL.
		assertEquals("file://" + Config.getBin() + "index.htm", shadowOf(TestKit.page(main)).getLastLoadedUrl());
		Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(IFlag.ACTION_MESSAGE_SERVICE, service.getAction());
		// The started intent carries the message-service action and resolves to ServiceImpl.
		assertEquals(ServiceImpl.class.getName(), app.getPackageManager().resolveService(service, 0).serviceInfo.name);
	}

	// runmode: 打开服务器上的页面
	@Test
	public void runmodeOpensServerPage() {
		// With runmode true, the same page is loaded from the server path under TestKit's server
		// URL instead of local storage.
		Config.setObject("runmode", true);
		assertEquals(TestKit.server().url() + "/moa/res/bin/index.htm", shadowOf(TestKit.page(main())).getLastLoadedUrl());
	}

	// 返回键: 页面可后退时交给页面; 首页第一次提示, 第二次退出
	@Test
	public void backGoesBackInPageThenTipsThenExits() {
		Main main = main();
		ShadowWebView page = shadowOf(TestKit.page(main));
		// Two history entries let the page go back, so the first back key is passed to the page as
		// a sysBack call instead of being handled natively.
		page.pushEntryToHistory("file:///first.htm");
		page.pushEntryToHistory("file:///second.htm");
		back(main);
		assertEquals("javascript:Amia.callApi({event:'sysBack'})", TestKit.js(main));
		// The page's sysBack call then makes the WebView go back exactly once.
		TestKit.call(main, "{event:'sysBack'}");
		assertEquals(1, page.getGoBackInvocations());
		// The next back shows the exit hint without finishing, and the one after it finishes Main.
		back(main);
		assertEquals("再次点击将退出!", ShadowToast.getTextOfLatestToast());
		assertFalse(main.isFinishing());
		back(main);
		assertTrue(main.isFinishing());
	}

	// 任务8: getConfig, getLoginParam, getNetworkState
	@Test
	public void pageReadsConfigLoginParamAndNetworkState() throws Exception {
		Config.setObject("userid", "admin");
		// login.param is stored as a JSON string; getLoginParam answers with its dataset.other, so
		// dept is d1.
		Config.setObject("login.param", "{code:'1',dataset:{other:{dept:'d1'}}}");
		Main main = main();
		TestKit.call(main, "{event:'getConfig',callbackid:'c1'}");
		JSONObject config = Answer.of(main, "c1");
		assertEquals("admin", config.getString("userid"));
		assertEquals(TestKit.server().url(), config.getString("host"));
		assertEquals(Config.getString("imei.code", ""), config.getString("imei"));
		// getConfig's other field is an empty object even though login.param holds an other
		// object.
		assertEquals("{}", config.getJSONObject("other").toString());
		TestKit.call(main, "{event:'getLoginParam',callbackid:'c2'}");
		assertEquals("d1", Answer.of(main, "c2").getString("dept"));
		TestKit.call(main, "{event:'getNetworkState',callbackid:'c3'}");
		// Robolectric's default active network is mobile, so desc is mobile.
		assertEquals("mobile", Answer.of(main, "c3").getString("desc"));
	}

	// 无网络时的状态
	@Test
	public void networkStateWhenOff() throws Exception {
		// With no active network, getNetworkState answers code "0" and the network-closed text.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		Main main = main();
		TestKit.call(main, "{event:'getNetworkState',callbackid:'c1'}");
		JSONObject state = Answer.of(main, "c1");
		assertEquals("0", state.getString("code"));
		assertEquals("网络已关闭", state.getString("desc"));
	}
}
