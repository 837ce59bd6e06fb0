package com.syrerel.mia.spg.webkit;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.b64.Base64;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import stubs.server.AppServer;

/**
 * What the tests share: the server stand-in behind the host setting, page calls made the way
 * WKView receives them, the last script the page got, and waiting on the main looper.
 */
public final class TestKit {
	private static AppServer server;

	public static synchronized AppServer server() {
		if (server == null) server = AppServer.start(0);
		return server;
	}

	// 把host设置指向本机的服务
	public static void host() {
		Config.setObject(Config.K_HOST, server().url());
	}

	// 页面调用: adms:// + Base64(json)
	public static void call(WebActivity activity, String json) {
		activity.mPage.getWebViewClient().shouldOverrideUrlLoading(activity.mPage, "adms://" + Base64.encode(json));
		idle();
	}

	// 页面最后收到的脚本
	public static String js(WebActivity activity) {
		idle();
		return shadowOf(activity.mPage).getLastLoadedUrl();
	}

	public static WebPage page(WebActivity activity) {
		return activity.mPage;
	}

	public static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	public static void waitFor(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (true) {
			// 主线程的时钟随等待前进,延时消息按时执行
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			if (condition.getAsBoolean()) return;
			if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}
}
