/*
 * Exercises the page events locationGet, LocationMarker and LocationSelect on a built Main
 * activity, checking both the callback answers and the map activities they start. Geocoding is
 * installed as a shadow, and setUp fills its places list with two addresses, so the address
 * lookups in these tests resolve to "解放大道1号". fix() sets the device's last GPS fix through the
 * shadow LocationManager. started() takes the activity Main's application last started and builds
 * it from that same intent, so a test must send the event before calling started().
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.baidu.mapapi.map.MapView;
import com.baidu.mapapi.model.LatLng;
import com.syrerel.mia.spg.libs.Cookie;
import com.syrerel.mia.spg.plugins.baidu.LocEntity;
import com.syrerel.mia.spg.plugins.baidu.LocMarker;
import com.syrerel.mia.spg.plugins.baidu.LocSelect;
import com.syrerel.mia.spg.webkit.TestKit;

import java.util.Locale;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import stubs.location.Geocoding;

/** 定位: locationGet, LocationMarker, LocationSelect */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = Geocoding.class)
public class LocationTest {
	private Main main;

	@Before
	public void setUp() {
		// Removing the entry under LocEntity.CACHE_KEY before Main is built means every test
		// starts with no remembered location. The last-fix test therefore fills that cache itself
		// by calling locationGet.
		Cookie.delTempCookie(LocEntity.CACHE_KEY);
		main = Robolectric.buildActivity(Main.class).setup().get();
		// places is reached through the class, so it is static and outlives a test. Clearing it
		// first keeps exactly these two entries: one at the fix used below and one farther off.
		Geocoding.places.clear();
		Geocoding.places.add(place(30.5, 114.3, "解放大道1号"));
		Geocoding.places.add(place(31.0, 114.0, "远处"));
	}

	private static Address place(double latitude, double longitude, String line) {
		Address a = new Address(Locale.CHINA);
		a.setLatitude(latitude);
		a.setLongitude(longitude);
		a.setAddressLine(0, line);
		return a;
	}

	/**
	 * Asserts that the next started intent targets c, then builds and sets up c with that intent
	 * so the activity sees the event's extras. If nothing was started, the intent is null and the
	 * call throws before the assert.
	 */
	private <T extends android.app.Activity> ActivityController<T> started(Class<T> c) {
		Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
		assertEquals(c.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(c, intent).setup();
	}

	/**
	 * The map view is the first child of bodyLayout. The empty-points test casts it to MapView to
	 * read the camera target.
	 */
	private static View map(android.app.Activity a) {
		return ((ViewGroup) a.findViewById(R.id.bodyLayout)).getChildAt(0);
	}

	/**
	 * A down and an up at the same point and time make one tap. idle() then lets posted work run
	 * before the test reads any result.
	 */
	private static void tap(View v, float x, float y) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
		TestKit.idle();
	}

	/** The device's last fix; null for none. */
	private void fix(Double latitude, Double longitude) {
		Location l = null;
		if (latitude != null) {
			l = new Location(LocationManager.GPS_PROVIDER);
			l.setLatitude(latitude);
			l.setLongitude(longitude);
			l.setTime(System.currentTimeMillis());
		}
		LocationManager lm = (LocationManager) main.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, l);
	}

	@Test
	public void locationGetAnswersTheFixWithItsAddress() throws Exception {
		// The fix sits exactly on the first geocoder place, so its address comes back in the
		// dataset with latitude 30.5.
		fix(30.5, 114.3);
		TestKit.call(main, "{\"event\":\"locationGet\",\"callbackid\":\"loc\"}");
		JSONObject a = Answer.of(main, "loc");
		assertEquals("定位成功", a.getString("message"));
		JSONObject d = a.getJSONObject("dataset");
		assertEquals(30.5, d.getDouble("latitude"), 0);
		assertEquals("解放大道1号", d.getString("address"));
		assertEquals(61, d.getInt("loctype"));
	}

	@Test
	public void locationGetWithoutFixFails() throws Exception {
		TestKit.call(main, "{\"event\":\"locationGet\",\"callbackid\":\"loc\"}");
		// Without a fix, the answer is compared as one whole string. That pins the key order, the
		// quoted "-1" code and the empty dataset.
		assertEquals("{\"code\":\"-1\",\"message\":\"离线定位失败\",\"dataset\":\"\"}", Answer.of(main, "loc").toString());
	}

	@Test
	public void markersShownAndClickOpensTheirPage() {
		// In a point entry, x carries the latitude and y the longitude; 30.5 and 114.3 match the
		// fix used in the other tests. url names the page the marker opens.
		TestKit.call(main, "{\"event\":\"LocationMarker\",\"callbackid\":\"m\",\"point\":[{\"x\":30.5,\"y\":114.3,\"address\":\"站点\",\"url\":\"detail.htm\"}]}");
		LocMarker marker = started(LocMarker.class).visible().get();
		TestKit.idle();
		View map = map(marker);
		// With a single point the map is centred on it, so a tap one pixel above the middle lands
		// on that marker. This should start Page with detail.htm inside the opts extra.
		tap(map, map.getWidth() / 2f, map.getHeight() / 2f - 1);
		Intent page = shadowOf(marker).getNextStartedActivity();
		assertEquals(Page.class.getName(), page.getComponent().getClassName());
		assertTrue(page.getStringExtra("opts").contains("detail.htm"));
	}

	@Test
	public void markersWithEmptyPointsShowTheDeviceOnce() {
		// With an empty point list the camera centres on the device fix; both axes are checked to
		// within 1e-9.
		fix(30.5, 114.3);
		TestKit.call(main, "{\"event\":\"LocationMarker\",\"callbackid\":\"m\",\"point\":[]}");
		LocMarker marker = started(LocMarker.class).visible().get();
		TestKit.idle();
		LatLng at = ((MapView) map(marker)).getMap().getMapStatus().target;
		assertEquals(30.5, at.latitude, 1e-9);
		assertEquals(114.3, at.longitude, 1e-9);
	}

	@Test
	public void markersWithBadParamsAnswerError() throws Exception {
		// Even without a point field, LocMarker is still started. Creating it leaves it finishing,
		// and the page receives code "-1" with a message that begins 解释参数失败[.
		TestKit.call(main, "{\"event\":\"LocationMarker\",\"callbackid\":\"m\"}");
		Intent intent = shadowOf(main.getApplication()).getNextStartedActivity();
		LocMarker marker = Robolectric.buildActivity(LocMarker.class, intent).create().destroy().get();
		assertTrue(marker.isFinishing());
		JSONObject answer = Answer.of(main, "m");
		assertEquals("-1", answer.getString("code"));
		assertTrue(answer.getString("message").startsWith("解释参数失败["));
	}

	@Test
	public void selectGivenPointThenTappedPointWithItsAddress() throws Exception {
		// The given point's address text "起点" shows in the bottom bar before any tap.
		TestKit.call(main, "{\"event\":\"LocationSelect\",\"callbackid\":\"s\",\"point\":{\"x\":30.6,\"y\":114.2,\"address\":\"起点\"}}");
		ActivityController<LocSelect> c = started(LocSelect.class).visible();
		TestKit.idle();
		TextView address = (TextView) c.get().findViewById(R.id.bar_bottom_address);
		assertEquals("起点", address.getText().toString());
		View map = map(c.get());
		// A tap at the bottom edge selects a point south of the given one: x drops below 30.6
		// while y stays 114.2, and the bar then shows the geocoded address. The answer is read
		// only after the activity has been paused, stopped and destroyed.
		tap(map, map.getWidth() / 2f, map.getHeight() - 1);
		assertEquals("解放大道1号", address.getText().toString());
		c.pause().stop().destroy();
		JSONObject a = Answer.of(main, "s");
		assertEquals(1, a.getInt("code"));
		assertEquals("解放大道1号", a.getString("address"));
		assertTrue(a.getDouble("x") < 30.6);
		assertEquals(114.2, a.getDouble("y"), 1e-9);
	}

	@Test
	public void selectWithoutPointUsesTheLastFixOnceTheDeviceHasNone() throws Exception {
		// locationGet with a fix fills the location cache. The fix is then removed, so LocSelect,
		// opened without a point, can only get 30.5 and "解放大道1号" from that cache.
		fix(30.5, 114.3);
		TestKit.call(main, "{\"event\":\"locationGet\",\"callbackid\":\"loc\"}");
		Answer.of(main, "loc");
		fix(null, null);
		TestKit.call(main, "{\"event\":\"LocationSelect\",\"callbackid\":\"s\"}");
		ActivityController<LocSelect> c = started(LocSelect.class);
		TestKit.idle();
		c.pause().stop().destroy();
		JSONObject a = Answer.of(main, "s");
		assertEquals("解放大道1号", a.getString("address"));
		assertEquals(30.5, a.getDouble("x"), 0);
	}

	@Test
	public void selectClosedWithoutAnyPointAnswersNotSelected() throws Exception {
		TestKit.call(main, "{\"event\":\"LocationSelect\",\"callbackid\":\"s\"}");
		ActivityController<LocSelect> c = started(LocSelect.class);
		TestKit.idle();
		c.pause().stop().destroy();
		// With no point, no fix and no cache, closing the activity answers code -1 as a number,
		// unlike locationGet's quoted "-1".
		assertEquals("{\"code\":-1,\"message\":\"未选择\"}", Answer.of(main, "s").toString());
	}
}
