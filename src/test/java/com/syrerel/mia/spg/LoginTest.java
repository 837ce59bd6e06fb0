/*
 * Drives the Login activity against TestKit's AppServer. Each test opens Login, fills the user id
 * and password, and clicks start. It then checks the Config values saved, the toast or dialog
 * shown, and the next activity started. Tests that change fields on the shared server put them
 * back in finally blocks, so later tests see the defaults. next() and dialogText() exist so a test
 * can poll for results that arrive after the server round trip.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.TestKit;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubs.server.AppServer;

/** 登录(任务5) */
@RunWith(RobolectricTestRunner.class)
public class LoginTest {
	/**
	 * Application context used to build the explicit Login intent in open().
	 */
	private final Context app = RuntimeEnvironment.getApplication();
	private final AppServer server = TestKit.server();

	@Before
	public void setUp() {
		TestKit.host();
		Config.setObject("login.type", true); // Load: 服务器可连接
	}

	private Login open() {
		return Robolectric.buildActivity(Login.class, new Intent(app, Login.class)).setup().get();
	}

	/**
	 * Types both fields and clicks start on the given activity, then returns it so a test can
	 * chain next() or further checks.
	 */
	private static Login login(Login login, String userid, String password) {
		((EditText) login.findViewById(R.id.login_userid)).setText(userid);
		((EditText) login.findViewById(R.id.login_password)).setText(password);
		login.findViewById(R.id.login_start).performClick();
		return login;
	}

	/**
	 * Waits until Login has started something, then consumes that intent. A second call therefore
	 * waits for a second start.
	 */
	private static Intent next(Login login) {
		TestKit.waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
		return shadowOf(login).getNextStartedActivity();
	}

	/**
	 * Returns "" while no dialog exists, so waitFor can poll this before the first dialog appears.
	 */
	private static String dialogText() {
		Dialog dialog = ShadowDialog.getLatestDialog();
		return dialog == null ? "" : ((TextView) dialog.findViewById(R.id.weight_dialog_message)).getText().toString();
	}

	// 在线登录: 保存帐号、登录参数、离线标志、推送地址, 同步模型包后进入主页
	@Test
	public void onlineLoginStoresUserAndOpensMain() throws Exception {
		// A push address set on the server is expected back in push.address after the login.
		server.pushAddress = "127.0.0.1";
		try {
			Login login = login(open(), "admin", "123456");
			assertEquals(Main.class.getName(), next(login).getComponent().getClassName());
			assertTrue(login.isFinishing());
			assertEquals("admin", Config.getUserid());
			assertEquals("123456", Config.getString("password", ""));
			// login.param keeps the server's login answer; its dataset carries the user id that
			// was typed.
			assertEquals("admin", Option.parse(Config.getString("login.param", "")).getJSONObject("dataset").getString("userid"));
			assertTrue(Config.getBoolean("login.offine", false));
			assertEquals("127.0.0.1", Config.getString("push.address", ""));
			assertTrue(Config.getBoolean("login.state", false));
			// model.version must equal the server's mbbb, and model/mbbb.txt must exist under the
			// web folder, before Main opens.
			assertEquals(server.mbbb, Config.getString("model.version", "-1"));
			assertTrue(new File(Config.getWeb(), "model/mbbb.txt").isFile());
		} finally {
			server.pushAddress = "";
		}
	}

	// 密码错误: 显示服务器的消息
	@Test
	public void wrongPasswordShowsServerMessage() {
		Login login = login(open(), "admin", "654321");
		// The toast text comes from the server, so the test polls for it. Reading login.state with
		// a default of true and expecting false shows that false was actually stored.
		TestKit.waitFor(() -> "帐号或密码错误".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(Config.getBoolean("login.state", true));
		assertNull(shadowOf(login).getNextStartedActivity());
	}

	// 帐号密码都为空
	@Test
	public void emptyFieldsShowTip() {
		login(open(), "", "");
		assertEquals("帐号密码必须输入!", ShadowToast.getTextOfLatestToast());
	}

	// 离线登录: 与上次在线登录的密码比较
	@Test
	public void offlineLoginComparesWithLastOnlineLogin() {
		// login.type false takes the offline path, which checks the typed password against the
		// stored one; login.offine and login.param stand for an earlier online login. After the
		// wrong password the second attempt uses a fresh Login.
		Config.setObject("login.type", false);
		Config.setObject("login.offine", true);
		Config.setObject("login.param", "{code:'1',dataset:{}}");
		Config.setObject("password", "123456");
		login(open(), "admin", "654321");
		assertEquals("帐号密码错误!", ShadowToast.getTextOfLatestToast());
		Login login = login(open(), "admin", "123456");
		assertEquals(Main.class.getName(), next(login).getComponent().getClassName());
		assertTrue(Config.getBoolean("login.state", false));
	}

	// 验证码: 从_at=imagecode加载, 登录时交给服务器核对
	@Test
	public void imageCodeLoadsAndIsChecked() {
		server.imageCodeEnabled = true;
		// Both the server flag and the local imagecodeenabled flag are set, so the code row is
		// visible and the server checks the typed code.
		Config.setObject("imagecodeenabled", true);
		try {
			Login login = open();
			assertEquals(View.VISIBLE, login.findViewById(R.id.imagecode_layout).getVisibility());
			ImageButton image = login.findViewById(R.id.imagecode);
			TestKit.waitFor(() -> image.getBackground() instanceof BitmapDrawable
					&& ((BitmapDrawable) image.getBackground()).getBitmap() != null);
			// The expected code is looked up in the server's imageCodes map under this device's
			// imei.code.
			String code = server.imageCodes.get(Config.getString("imei.code", ""));
			((EditText) login.findViewById(R.id.login_imagecode)).setText(code);
			login(login, "admin", "123456");
			assertEquals(Main.class.getName(), next(login).getComponent().getClassName());
		} finally {
			server.imageCodeEnabled = false;
		}
	}

	// 模型包之后检查软件更新; 现在更新: 下载安装包交给安装程序并关闭登录
	@Test
	public void appUpdateFollowsModelPackage() {
		// A version name newer than the default restored below makes the server offer an update
		// once the model package is done.
		server.bbbh = "spg_20991231";
		try {
			Login login = login(open(), "admin", "123456");
			TestKit.waitFor(() -> dialogText().startsWith("最新版本: spg_20991231"));
			assertEquals(server.mbbb, Config.getString("model.version", "-1"));
			// bottom_right is clicked twice: first on the version dialog, then on the wifi
			// warning. The second click should start a package-archive view of a downloaded file
			// and finish Login.
			ShadowDialog.getLatestDialog().findViewById(R.id.bottom_right).performClick();
			TestKit.idle();
			assertEquals("版本升级,建议在wifi环境中更新\n是否继续操作 ?", dialogText());
			ShadowDialog.getLatestDialog().findViewById(R.id.bottom_right).performClick();
			Intent install = next(login);
			assertEquals(Intent.ACTION_VIEW, install.getAction());
			assertEquals("application/vnd.android.package-archive", install.getType());
			assertTrue(new File(install.getData().getPath()).isFile());
			assertTrue(login.isFinishing());
		} finally {
			server.bbbh = "spg_20210126";
		}
	}
}
