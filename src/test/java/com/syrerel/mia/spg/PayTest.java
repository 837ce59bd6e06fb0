/*
 * Checks the weixinApi and alipayApi page events on a built Main: whether each payment app is
 * present, how orderPay reports its outcome, and refusals of calls with no action or bad data.
 * Answers are read through TestKit.js as the latest javascript: URL, in the form
 * javascript:window['id'](json). Presence is faked with the shadow PackageManager: an installed
 * package for weixin, and a resolve entry for an alipays: view intent for alipay. PayTask.paid is
 * a static switch that tearDown resets, so every test starts unpaid.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import com.alipay.sdk.app.PayTask;
import com.syrerel.mia.spg.webkit.TestKit;
import com.syrerel.mia.spg.wxapi.WXPayEntryActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** 支付: weixinApi, alipayApi */
@RunWith(RobolectricTestRunner.class)
public class PayTest {
	/**
	 * ORDER carries every field that orderPay reads. The missing-field test sends only appid to
	 * get the failure path.
	 */
	private static final String ORDER = "{\"appid\":\"wx1\",\"partnerid\":\"p\",\"prepayid\":\"pre\",\"noncestr\":\"n\",\"timestamp\":\"1\",\"package\":\"Sign=WXPay\",\"sign\":\"s\"}";
	private Main main;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@After
	public void tearDown() {
		PayTask.paid = false;
	}

	/**
	 * A package named com.tencent.mm is what turns the isEnabled answer from -1 to 1.
	 */
	private void installWeixin() {
		PackageInfo p = new PackageInfo();
		p.packageName = "com.tencent.mm";
		shadowOf(main.getPackageManager()).installPackage(p);
	}

	/**
	 * Only for events answered before TestKit.call returns; asynchronous answers are polled with
	 * waitFor instead.
	 */
	private String call(String json) {
		TestKit.call(main, json);
		return TestKit.js(main);
	}

	@Test
	public void weixinIsEnabledOnlyWithWeixinInstalled() {
		String ask = "{\"event\":\"weixinApi\",\"action\":\"isEnabled\",\"callbackid\":\"w\"}";
		assertEquals("javascript:window['w']({\"code\":\"-1\",\"message\":\"尚未安装微信APP\"})", call(ask));
		installWeixin();
		assertEquals("javascript:window['w']({\"code\":\"1\",\"message\":\"当前版本支持Api接口\"})", call(ask));
	}

	@Test
	public void weixinOrderPayAnswersUnpaidThroughEntryActivity() {
		installWeixin();
		// orderPay starts WXPayEntryActivity, which is already finishing after create. Once it is
		// destroyed, callback w receives errCode -2 with 支付被取消.
		TestKit.call(main, "{\"event\":\"weixinApi\",\"action\":\"orderPay\",\"callbackid\":\"w\",\"data\":" + ORDER + "}");
		Intent answer = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(WXPayEntryActivity.class.getName(), answer.getComponent().getClassName());
		ActivityController<WXPayEntryActivity> entry = Robolectric.buildActivity(WXPayEntryActivity.class, answer).create();
		assertTrue(entry.get().isFinishing());
		entry.destroy();
		String js = TestKit.js(main);
		assertTrue(js, js.contains("\"errCode\":\"-2\"") && js.contains("\"message\":\"支付被取消\""));
	}

	@Test
	public void weixinOrderPayWithMissingFieldFails() {
		installWeixin();
		String js = call("{\"event\":\"weixinApi\",\"action\":\"orderPay\",\"callbackid\":\"w\",\"data\":{\"appid\":\"wx1\"}}");
		// The message starts with 打开微信支付失败[ and carries the failure detail inside the brackets.
		assertTrue(js, js.startsWith("javascript:window['w']({\"code\":\"-1\",\"message\":\"打开微信支付失败["));
	}

	@Test
	public void emptyActionIsRefused() {
		// A call without an action is refused with the same message by both events.
		assertEquals("javascript:window['w']({\"code\":\"-1\",\"message\":\"不合法的调用\"})", call("{\"event\":\"weixinApi\",\"callbackid\":\"w\"}"));
		assertEquals("javascript:window['a']({\"code\":\"-1\",\"message\":\"不合法的调用\"})", call("{\"event\":\"alipayApi\",\"callbackid\":\"a\"}"));
	}

	@Test
	public void alipayIsEnabledOnlyWithAlipayInstalled() {
		String ask = "{\"event\":\"alipayApi\",\"action\":\"isEnabled\",\"callbackid\":\"a\"}";
		assertEquals("javascript:window['a']({\"code\":\"-1\",\"message\":\"尚未安装支付宝\"})", call(ask));
		ResolveInfo r = new ResolveInfo();
		r.activityInfo = new ActivityInfo();
		r.activityInfo.packageName = "com.eg.android.AlipayGphone";
		r.activityInfo.name = "com.eg.android.AlipayGphone.Main";
		shadowOf(main.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("alipays://platformapi/startApp")), r);
		assertEquals("javascript:window['a']({\"code\":\"1\",\"message\":\"支付宝已安装\"})", call(ask));
	}

	@Test
	public void alipayOrderPayIsUnpaidUnlessSwitchedToPaid() {
		String pay = "{\"event\":\"alipayApi\",\"action\":\"orderPay\",\"callbackid\":\"a\",\"data\":{\"sandbox\":true,\"orderinfo\":\"o=1\"}}";
		TestKit.call(main, pay);
		// The alipay answer arrives later, so it is polled. Unpaid gives code "-2"; after paid is
		// set, a second call gives code 1 with orderinfo o=1 echoed back as dataset.
		TestKit.waitFor(() -> TestKit.js(main).contains("\"code\":\"-2\""));
		PayTask.paid = true;
		TestKit.call(main, pay);
		TestKit.waitFor(() -> TestKit.js(main).equals("javascript:window['a']({\"code\":\"1\",\"message\":\"支付完成\",\"dataset\":\"o=1\"})"));
	}

	@Test
	public void alipayOrderPayWithBadDataFails() {
		// data given as a plain string rather than an object is rejected with 未知参数格式 and an empty
		// dataset.
		assertEquals("javascript:window['a']({\"code\":\"-1\",\"message\":\"未知参数格式\",\"dataset\":\"\"})",
				call("{\"event\":\"alipayApi\",\"action\":\"orderPay\",\"callbackid\":\"a\",\"data\":\"x\"}"));
	}
}
