/*
 * Checks that the settings screen, opened from Main by openSet, saves only the keys setConfig
 * allows. The call also carries userid and login.state, and the test shows that both keep their
 * old values in Config while host, runmode, savepassword, pushopened and webhdup take the new
 * ones. The callback s1 is answered with no arguments.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import com.syrerel.mia.spg.webkit.TestKit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** 设置(任务4) */
@RunWith(RobolectricTestRunner.class)
public class SetTest {
	private final Context app = RuntimeEnvironment.getApplication();

	// 页面openSet打开Set; setConfig只保存host, runmode, savepassword, pushopened, webhdup
	@Test
	public void openSetAndSetConfigStoresOnlyAllowedKeys() {
		// Sets a first host, so the test can see setConfig replace it with the one it passes.
		TestKit.host();
		// A known userid, so the test can see that setConfig leaves it alone even though the call
		// passes 'other'.
		Config.setObject("userid", "admin");
		Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
		TestKit.call(main, "{event:'openSet'}");
		Set set = Robolectric.buildActivity(Set.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// Page calls accept relaxed JSON with unquoted keys and single-quoted strings.
		TestKit.call(set, "{event:'setConfig',callbackid:'s1',param:{host:'http://127.0.0.1:9',runmode:true,"
				+ "savepassword:true,pushopened:false,webhdup:true,userid:'other','login.state':true}}");
		assertEquals("javascript:window['s1']()", TestKit.js(set));
		assertEquals("http://127.0.0.1:9", Config.getHost(""));
		assertTrue(Config.getBoolean("runmode", false));
		assertTrue(Config.getBoolean("savepassword", false));
		assertFalse(Config.getBoolean("pushopened", true));
		assertTrue(Config.getBoolean("webhdup", false));
		assertEquals("admin", Config.getUserid());
		assertFalse(Config.getBoolean("login.state", false));
	}
}
