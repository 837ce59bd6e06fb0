/*
 * Robolectric tests of the page cookie events on Main. A stored cookie outlives one activity and
 * is read by a new one until removed. A session cookie is shared by activities of the same
 * process, is absent from the stored cookies, and is removed for all of them at once.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;

import com.syrerel.mia.spg.webkit.TestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// job 11: cookies kept across starts, session cookies kept for the process
@RunWith(RobolectricTestRunner.class)
public class CookieTest {

	@Test
	public void cookieKeptAcrossStartsUntilRemoved() {
		ActivityController<Main> first = Robolectric.buildActivity(Main.class).setup();
		TestKit.call(first.get(), "{event:'setCookie',key:'city',value:'太原',callbackid:'s'}");
		assertEquals("javascript:window['s']()", TestKit.js(first.get()));
		first.pause().stop().destroy();
		Main next = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("{\"value\":\"太原\"}", get(next, "getCookie", "city"));
		TestKit.call(next, "{event:'removeCookie',key:'city',callbackid:'s'}");
		// A removed or missing key answers an empty value, not an error.
		assertEquals("{\"value\":\"\"}", get(next, "getCookie", "city"));
	}

	@Test
	public void sessionCookieKeptForProcessOnly() {
		Main main = Robolectric.buildActivity(Main.class).setup().get();
		TestKit.call(main, "{event:'setSessionCookie',key:'token',value:'t1',callbackid:'s'}");
		Main other = Robolectric.buildActivity(Main.class).setup().get();
		assertEquals("{\"value\":\"t1\"}", get(other, "getSessionCookie", "token"));
		assertEquals("{\"value\":\"\"}", get(other, "getCookie", "token"));
		TestKit.call(other, "{event:'removeSessionCookie',key:'token',callbackid:'s'}");
		assertEquals("{\"value\":\"\"}", get(main, "getSessionCookie", "token"));
	}

	private static String get(Main main, String event, String key) {
		TestKit.call(main, "{event:'" + event + "',key:'" + key + "',callbackid:'g'}");
		String js = TestKit.js(main);
		// Strips the javascript:window['g']( prefix and the closing parenthesis, leaving the JSON
		// answer.
		return js.substring("javascript:window['g'](".length(), js.length() - 1);
	}
}
