package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.syrerel.mia.spg.libs.Cookie;
import com.syrerel.mia.spg.webkit.TestKit;

import java.io.File;
import java.net.ServerSocket;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** 设置(任务4) */
@RunWith(RobolectricTestRunner.class)
public class SetTest {
	private final Context app = RuntimeEnvironment.getApplication();

	// 服务器连不上: Load的对话框点"设置"打开Set, Set显示bin/config_android.htm
	@Test
	public void loadServerDialogOpensSettingsPage() throws Exception {
		Cookie.getCookie(app).setCookie("firstopen", "no");
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		Config.setObject("host", "http://127.0.0.1:" + closed.getLocalPort());
		Load load = Robolectric.buildActivity(Load.class, new Intent(app, Load.class)).setup().get();
		TestKit.waitFor(() -> ShadowDialog.getLatestDialog() != null
				&& ShadowDialog.getLatestDialog().findViewById(R.id.bottom_left) != null);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("设置", ((TextView) dialog.findViewById(R.id.bottom_left)).getText().toString());
		dialog.findViewById(R.id.bottom_left).performClick();
		Set set = Robolectric.buildActivity(Set.class, shadowOf(load).getNextStartedActivity()).setup().get();
		assertEquals("设置", ((TextView) set.findViewById(R.id.title)).getText().toString());
		assertEquals("file://" + Config.getBin() + "config_android.htm", shadowOf(TestKit.page(set)).getLastLoadedUrl());
		assertTrue(new File(Config.getBin(), "config_android.htm").isFile());
	}

	// 页面openSet打开Set; setConfig只保存host, runmode, savepassword, pushopened, webhdup
	@Test
	public void openSetAndSetConfigStoresOnlyAllowedKeys() {
		TestKit.host();
		Config.setObject("userid", "admin");
		Main main = Robolectric.buildActivity(Main.class, new Intent(app, Main.class)).setup().get();
		TestKit.call(main, "{event:'openSet'}");
		Set set = Robolectric.buildActivity(Set.class, shadowOf(main).getNextStartedActivity()).setup().get();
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
