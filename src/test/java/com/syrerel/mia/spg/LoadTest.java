/*
 * Tests the Load start-up activity: the first-run agreement dialog and its links to bundled pages,
 * the offline case, the unreachable-server case, and the case where the server offers newer
 * resource and app versions. Zip is also checked for keeping Chinese names through a round trip.
 * Tests past the agreement call agreed() first so Load skips the dialog. Start-up checks run in
 * the background, so tests wait for the expected dialog with dialog(message).
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.widget.TextView;

import com.syrerel.mia.spg.libs.Cookie;
import com.syrerel.mia.spg.libs.Zip;
import com.syrerel.mia.spg.webkit.TestKit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.zip.ZipOutputStream;

/** 首次打开(任务1)与启动检查(任务2) */
@RunWith(RobolectricTestRunner.class)
public class LoadTest {
	private final Context app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() {
		TestKit.host();
	}

	/**
	 * Builds and sets up a fresh Load on each call.
	 */
	private Load load() {
		return Robolectric.buildActivity(Load.class).setup().get();
	}

	private static String text(Dialog dialog, int id) {
		return ((TextView) dialog.findViewById(id)).getText().toString();
	}

	// 等到显示给定内容的对话框
	static Dialog dialog(String message) {
		// Polls until the newest dialog is showing and its message starts with the given text; a
		// prefix match lets callers pass only the start of a longer message.
		TestKit.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
				&& text(ShadowDialog.getLatestDialog(), R.id.weight_dialog_message).startsWith(message));
		return ShadowDialog.getLatestDialog();
	}

	private void agreed() {
		// Storing no under firstopen marks the agreement as accepted.
		new Cookie(app).setCookie("firstopen", "no");
	}

	@Test
	public void firstStartLinksOpenBundledPagesAndAgreeStoresFlag() {
		Load load = load();
		Dialog dialog = ShadowDialog.getLatestDialog();
		TextView message = dialog.findViewById(R.id.weight_dialog_message);
		// The message text is Spanned, and its first two clickable spans open aboutAt.htm and
		// ysxy.htm in WebShow, in that order.
		ClickableSpan[] links = ((Spanned) message.getText()).getSpans(0, message.length(), ClickableSpan.class);
		String[] pages = {"aboutAt.htm", "ysxy.htm"};
		for (int i = 0; i < 2; i++) {
			links[i].onClick(message);
			Intent intent = shadowOf(load).getNextStartedActivity();
			assertEquals(WebShow.class.getName(), intent.getComponent().getClassName());
			WebShow show = Robolectric.buildActivity(WebShow.class, intent).setup().get();
			assertEquals("file:///android_asset/" + pages[i], shadowOf(TestKit.page(show)).getLastLoadedUrl());
		}
		assertEquals("同意", text(dialog, R.id.bottom_right));
		dialog.findViewById(R.id.bottom_right).performClick();
		// Agreeing stores the flag, closes the dialog, and leaves Load running.
		assertEquals("no", new Cookie(app).getCookie("firstopen"));
		assertTrue(!dialog.isShowing() && !load.isFinishing());
	}

	@Test
	public void disagreeCloses() {
		Load load = load();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertEquals("不同意", text(dialog, R.id.bottom_left));
		dialog.findViewById(R.id.bottom_left).performClick();
		assertTrue(load.isFinishing());
		// Disagreeing finishes Load and leaves the cookie empty.
		assertEquals("", new Cookie(app).getCookie("firstopen"));
	}

	@Test
	public void offlineWithoutPackageStops() {
		agreed();
		ShadowConnectivityManager cm = shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Both Wi-Fi and mobile are marked disconnected, so Load sees no network at all.
		for (int type : new int[] {ConnectivityManager.TYPE_WIFI, ConnectivityManager.TYPE_MOBILE}) {
			cm.setNetworkInfo(type, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED, type, 0, true, NetworkInfo.State.DISCONNECTED));
		}
		Load load = load();
		Dialog dialog = dialog("网络连接未启用");
		assertEquals("网络未启用,进入离线模式!", ShadowToast.getTextOfLatestToast());
		// Even offline, adms.abc is present in the web folder.
		assertTrue(new File(Config.getWeb() + "adms.abc").exists());
		// The offline dialog's left button finishes Load.
		dialog.findViewById(R.id.bottom_left).performClick();
		assertTrue(load.isFinishing());
	}

	@Test
	public void serverDownOffersSettingsOrOffline() {
		agreed();
		// An unreachable host makes the server check fail and bring up the settings-or-offline
		// dialog.
		Config.setObject(Config.K_HOST, "http://127.0.0.1:1");
		Load load = load();
		Dialog dialog = dialog("与服务器连接失败!");
		assertEquals("设置", text(dialog, R.id.bottom_left));
		assertEquals("离线运行", text(dialog, R.id.bottom_right));
		dialog.findViewById(R.id.bottom_left).performClick();
		// The settings button starts Set, which loads config_android.htm from the bin folder, and
		// that file exists on disk.
		Set set = Robolectric.buildActivity(Set.class, shadowOf(load).getNextStartedActivity()).setup().get();
		assertEquals("file://" + Config.getBin() + "config_android.htm", shadowOf(TestKit.page(set)).getLastLoadedUrl());
		assertTrue(new File(Config.getBin(), "config_android.htm").isFile());
		// 设置好地址后返回,重新测试服务连接并继续
		TestKit.host();
		set.finish();
		// Once the host is restored and Set is finished, its result is delivered to Load, which
		// tests the connection again and moves past step [3/4] shown in logintip.
		shadowOf(load).receiveResult(new Intent(load, Set.class), Activity.RESULT_CANCELED, null);
		TestKit.waitFor(() -> !((TextView) load.findViewById(R.id.logintip)).getText().toString().startsWith("[3/4]"));
	}

	@Test
	public void zipKeepsChineseNames() throws Exception {
		// A Chinese file name is zipped under a Chinese folder entry, and both names must survive
		// unZip.
		File src = new File(Config.getTemp(), "说明.txt");
		src.getParentFile().mkdirs();
		Files.write(src.toPath(), new byte[] {1, 2});
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream out = new ZipOutputStream(bytes)) {
			Zip.zipFile(src, out, "资料");
		}
		Zip.unZip(new ByteArrayInputStream(bytes.toByteArray()), Config.getWeb());
		assertTrue(new File(Config.getWeb(), "资料/说明.txt").isFile());
	}

	@Test
	public void onlineUpdatesPackagesPromptsForAppThenOpensMain() {
		agreed();
		// The server advertises resource version 7 and a newer app build; Load stores both
		// versions, unpacks index.htm, and then asks about the app upgrade.
		TestKit.server().res = "7";
		TestKit.server().bbbh = "spg_20991231";
		try {
			Load load = load();
			Dialog dialog = dialog("版本升级");
			assertEquals("7", Config.getString(Config.K_RES_VERSION, ""));
			assertEquals(TestKit.server().mbbb, Config.getString(Config.K_MODEL_VERSION, ""));
			assertTrue(new File(Config.getBin() + "index.htm").exists());
			// The dialog's left button goes on to Main, which opens the freshly unpacked page.
			dialog.findViewById(R.id.bottom_left).performClick();
			TestKit.idle();
			Intent intent = shadowOf(load).getNextStartedActivity();
			assertEquals(Main.class.getName(), intent.getComponent().getClassName());
			Main main = Robolectric.buildActivity(Main.class, intent).setup().get();
			assertEquals("file://" + Config.getBin() + "index.htm", shadowOf(TestKit.page(main)).getLastLoadedUrl());
		} finally {
			// finally puts the server's version values back even when an assertion fails.
			TestKit.server().res = "1";
			TestKit.server().bbbh = "spg_20210126";
		}
	}
}
