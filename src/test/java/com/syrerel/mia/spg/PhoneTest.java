/*
 * Sends the mobileAction and openNavigation events to Main and checks the intent Main starts in
 * response. sms opens a SENDTO composer with the body in sms_body, tel opens the dialer, and any
 * other type starts nothing. openNavigation turns start, end, mode and city into a baidumap
 * direction URI when that package is installed; otherwise it shows a toast and opens the market
 * page for it.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;

import com.syrerel.mia.spg.webkit.TestKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// job 13: phone actions
@RunWith(RobolectricTestRunner.class)
public class PhoneTest {
	/**
	 * Start 39.9,116.3 and end 40.1,116.4 become origin=39.9,116.3 and destination=40.1,116.4 in
	 * the URI, followed by mode=driving and region=北京.
	 */
	private static final String TRIP = "{event:'openNavigation',start:{lat:39.9,lng:116.3},end:{lat:40.1,lng:116.4},mode:'driving',city:'北京'}";
	private Main main;

	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
	}

	@Test
	public void smsOpensComposer() {
		TestKit.call(main, "{event:'mobileAction',type:'sms',number:'10086',message:'查余额'}");
		Intent sms = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, sms.getAction());
		assertEquals("smsto:10086", sms.getDataString());
		assertEquals("查余额", sms.getStringExtra("sms_body"));
	}

	@Test
	public void telOpensDialer() {
		TestKit.call(main, "{event:'mobileAction',type:'tel',number:'10086'}");
		Intent tel = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, tel.getAction());
		assertEquals("tel:10086", tel.getDataString());
	}

	@Test
	public void unknownMobileActionStartsNothing() {
		// mail is not one of the handled types, so no intent is started.
		TestKit.call(main, "{event:'mobileAction',type:'mail',number:'10086'}");
		assertNull(shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void navigationStartsBaiduMapWhenInstalled() {
		// The applicationInfo carries the same package name, so package manager lookups of
		// com.baidu.BaiduMap find an installed app.
		PackageInfo map = new PackageInfo();
		map.packageName = "com.baidu.BaiduMap";
		map.applicationInfo = new ApplicationInfo();
		map.applicationInfo.packageName = map.packageName;
		shadowOf(main.getPackageManager()).installPackage(map);
		TestKit.call(main, TRIP);
		assertEquals("baidumap://map/direction?origin=39.9,116.3&destination=40.1,116.4&mode=driving&region=北京",
				shadowOf(main).getNextStartedActivity().getDataString());
	}

	@Test
	public void navigationWithoutBaiduMapOpensMarket() {
		TestKit.call(main, TRIP);
		// Without the map app, the toast is shown and a market view for the package is started.
		assertEquals("您尚未安装百度地图", ShadowToast.getTextOfLatestToast());
		Intent market = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market://details?id=com.baidu.BaiduMap", market.getDataString());
	}
}
