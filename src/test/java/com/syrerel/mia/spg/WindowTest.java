/*
 * Tests the page calls that open and close windows. openPage and showModalDialog start a Page from
 * Main; closeWindow, and returnValue followed by sysBack, send a result to the opener's callback.
 * openPageByOther, returnKey and bad input are covered too. Server-relative urls are fetched from
 * the test server and saved into Config.getBin() before they load, so those tests wait on the
 * looper until the page's url becomes a file url.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;

import com.syrerel.mia.spg.webkit.TestKit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

// job 7: windows opened by the page, and results sent back to the opener
@RunWith(RobolectricTestRunner.class)
public class WindowTest {
	private Main main;

	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		TestKit.host();
	}

	@Test
	public void openPageLoadsHttpAndFileUrls() {
		// http and file urls load unchanged, query included.
		assertEquals("http://example.org/a.htm?x=1", url(open("{event:'openPage',url:'http://example.org/a.htm?x=1'}").get()));
		assertEquals("file:///sdcard/b.htm", url(open("{event:'openPage',url:'file:///sdcard/b.htm'}").get()));
	}

	@Test
	public void relativeUrlResolvesAgainstOpener() {
		// A relative url resolves against Main's page in Config.getBin() and keeps its query.
		assertEquals("file://" + Config.getBin() + "sub/c.htm?q=1", url(open("{event:'openPage',url:'sub/c.htm?q=1'}").get()));
	}

	@Test
	public void serverUrlIsCachedIntoBinFirst() throws Exception {
		// The test server serves p.htm from its files folder, and the UTF-8 text lets the saved
		// copy be compared exactly.
		Files.write(new File(TestKit.server().files, "p.htm").toPath(), "<p>服务页</p>".getBytes(StandardCharsets.UTF_8));
		// A userid is set so the test can check that the request carries it.
		Config.setObject(Config.K_USERID, "admin");
		Page page = open("{event:'openPage',url:'/p.htm?x=1'}").get();
		TestKit.waitFor(() -> String.valueOf(url(page)).startsWith("file://"));
		String url = url(page);
		// The cached copy is a _tmp_ file in bin ending in .htm, and the original query is
		// appended to its file url.
		assertTrue(url, url.startsWith("file://" + Config.getBin() + "_tmp_") && url.endsWith(".htm?x=1"));
		assertEquals("<p>服务页</p>", new String(Files.readAllBytes(new File(url.substring(7, url.indexOf('?'))).toPath()), StandardCharsets.UTF_8));
		// The fetch sends _admsType=android and the current userid to the server.
		assertEquals("android", TestKit.server().last.get("_admsType"));
		assertEquals("admin", TestKit.server().last.get("_userid"));
	}

	@Test
	public void serverUrlThatFailsShowsTip() {
		open("{event:'openPage',url:'/none.htm'}");
		TestKit.waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("缓冲失败"));
		// A fetch that the server can't answer shows a toast instead of loading the page.
		assertEquals("缓冲失败 [请求处理失败]", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void closeWindowSendsResultToOpener() {
		ActivityController<Page> page = open("{event:'showModalDialog',url:'http://example.org/d.htm',callbackid:'md'}");
		TestKit.call(page.get(), "{event:'closeWindow',result:{ok:1}}");
		assertTrue(page.get().isFinishing());
		// The page's lifecycle is run through to destroy before Main's script is checked.
		page.pause().stop().destroy();
		assertEquals("javascript:window['md']({\"result\":{\"ok\":1}})", TestKit.js(main));
	}

	@Test
	public void returnValueIsSentWhenSysBackCloses() {
		ActivityController<Page> page = open("{event:'showModalDialog',url:'http://example.org/d.htm',callbackid:'md'}");
		ShadowWebView web = shadowOf(TestKit.page(page.get()));
		// Two history entries let the first sysBack go back within the page instead of closing it.
		web.pushEntryToHistory("http://example.org/d.htm");
		web.pushEntryToHistory("http://example.org/d2.htm");
		TestKit.call(page.get(), "{event:'returnValue',value:'已选'}");
		TestKit.call(page.get(), "{event:'sysBack'}");
		assertEquals("http://example.org/d.htm", TestKit.page(page.get()).getUrl());
		assertFalse(page.get().isFinishing());
		// With no history left, sysBack closes the window, and the value given to returnValue
		// arrives at callback md.
		TestKit.call(page.get(), "{event:'sysBack'}");
		assertTrue(page.get().isFinishing());
		page.pause().stop().destroy();
		assertEquals("javascript:window['md']({\"result\":\"已选\"})", TestKit.js(main));
	}

	@Test
	public void openPageByOtherViewsUrlOrTips() {
		TestKit.call(main, "{event:'openPageByOther',url:'http://example.org/x'}");
		Intent view = shadowOf(main).getNextStartedActivity();
		// openPageByOther hands the url to another app with ACTION_VIEW; without a url it shows a
		// tip and starts nothing.
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://example.org/x", view.getDataString());
		TestKit.call(main, "{event:'openPageByOther'}");
		assertEquals("解释参数错误!", ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void returnKeyDisablesAndEnablesBack() {
		Page page = open("{event:'openPage',url:'http://example.org/a.htm'}").get();
		TestKit.call(page, "{event:'returnKey',state:true,callbackid:'k'}");
		assertEquals("javascript:window['k']({\"code\":\"1\",\"message\":\"返回键已禁用\"})", TestKit.js(page));
		// While returnKey is on, back doesn't close the page; turning it off lets back close it
		// again.
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(page.isFinishing());
		TestKit.call(page, "{event:'returnKey',state:false,callbackid:'k'}");
		assertEquals("javascript:window['k']({\"code\":\"1\",\"message\":\"返回键已启用\"})", TestKit.js(page));
		page.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
	}

	@Test
	public void pageWithoutOptionsTipsAndCloses() {
		// A Page started without an opts extra shows a tip and finishes at once.
		Page page = Robolectric.buildActivity(Page.class, new Intent(main, Page.class)).setup().get();
		assertEquals("解释参数错误", ShadowToast.getTextOfLatestToast());
		assertTrue(page.isFinishing());
	}

	@Test
	public void unknownEventShowsTip() {
		TestKit.call(main, "{event:'noSuchApi'}");
		// An unknown event shows a tip prefixed with 0001.
		assertEquals("0001:解释参数错误", ShadowToast.getTextOfLatestToast());
		// 未知的消息不再处理
		main.sendMessage(1, "");
		TestKit.idle();
	}

	// the page call on Main, then the Page it started, built from that intent
	private ActivityController<Page> open(String call) {
		TestKit.call(main, call);
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(Page.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(Page.class, intent).setup();
	}

	/**
	 * The url the page loaded last, and a callback script counts as one.
	 */
	private static String url(Page page) {
		return shadowOf(TestKit.page(page)).getLastLoadedUrl();
	}
}
