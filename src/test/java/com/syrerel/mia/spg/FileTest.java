/*
 * Exercises Main's page-facing file events (fileSelect, fileView, fileDownload, fileDelete and
 * imageView) by sending JSON commands through TestKit.call. Each test then checks what follows:
 * dialogs, toasts, started intents, files on disk, and callback answers read with Answer. Each
 * test builds its own files with write, under Config.getPhone() or under the TestKit server's file
 * root. The helpers names and pick drive the file-browser ListView by the names of its File items,
 * and photos builds the PhotoView activity from the last started intent.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.syrerel.mia.spg.libs.MD5Util;
import com.syrerel.mia.spg.webkit.TestKit;
import com.syrerel.mia.spg.weight.PhotoView;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// job 12: files
@RunWith(RobolectricTestRunner.class)
public class FileTest {
	/**
	 * Activity under test, built anew before every test so queued intents and dialogs from one
	 * test do not reach the next.
	 */
	private Main main;

	/**
	 * Main is taken through its full setup lifecycle first, and TestKit.host() runs after it;
	 * every test below starts from that state.
	 */
	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		TestKit.host();
	}

	@Test
	public void fileSelectBrowsesAndPicksFilteredFile() throws Exception {
		// Three files: a.txt at the phone root matches the txt filter, b.doc does not, and
		// docs/a.txt has the same name, so the answer's path shows which a.txt was picked.
		write(Config.getPhone() + "a.txt", "a");
		write(Config.getPhone() + "b.doc", "b");
		write(Config.getPhone() + "docs/a.txt", "inner");
		TestKit.call(main, "{event:'fileSelect',type:'file',filter:'txt',callbackid:'f'}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.listview);
		// The top level shows the two roots; names sorts its result, so the adapter's order does
		// not matter.
		assertEquals(List.of("phone", "temp"), names(list));
		pick(list, "phone");
		// Inside phone the txt filter hides b.doc while the docs folder is still listed.
		assertEquals(List.of("a.txt", "docs"), names(list));
		pick(list, "docs");
		// After entering docs, the option button returns one level, so the list shows phone's
		// contents again and the later pick of a.txt is the root file.
		dialog.findViewById(R.id.option).performClick();
		assertEquals(List.of("a.txt", "docs"), names(list));
		pick(list, "a.txt");
		// Picking a file answers callback f with its name and absolute path, and the dialog is
		// dismissed.
		JSONObject answer = Answer.of(main, "f");
		assertEquals("a.txt", answer.getString("name"));
		assertEquals(new File(Config.getPhone(), "a.txt").getAbsolutePath(), answer.getString("path"));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void fileSelectPicksFolder() throws Exception {
		write(Config.getPhone() + "a.txt", "a");
		TestKit.call(main, "{event:'fileSelect',type:'folder',callbackid:'f'}");
		Dialog dialog = ShadowDialog.getLatestDialog();
		ListView list = dialog.findViewById(R.id.listview);
		pick(list, "phone");
		// In folder mode, phone holds only a.txt, so the list is empty: only folders are offered.
		assertEquals(List.of(), names(list));
		View select = dialog.findViewById(R.id.dialogSelect);
		// The select button shows in folder mode, and clicking it answers with the folder
		// currently open.
		assertEquals(View.VISIBLE, select.getVisibility());
		select.performClick();
		assertEquals(new File(Config.getPhone()).getAbsolutePath(), Answer.of(main, "f").getString("path"));
	}

	@Test
	public void fileSelectWithoutStorageTips() throws Exception {
		File root = new File(Config.getRoot());
		// Files are visited in reverse path order so children are deleted before their parent
		// folders, since File.delete does nothing on a non-empty directory.
		try (var walk = Files.walk(root.toPath())) {
			walk.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
		}
		TestKit.call(main, "{event:'fileSelect',type:'file',filter:'txt',callbackid:'f'}");
		// Without storage, fileSelect only shows the appSdkNotRead toast, and no javascript:
		// callback reaches the page.
		assertEquals(main.getString(R.string.appSdkNotRead), ShadowToast.getTextOfLatestToast());
		assertFalse(TestKit.js(main).startsWith("javascript:"));
	}

	@Test
	public void fileViewDownloadsOnceThenOpensViewer() throws Exception {
		// A relative URL in fileView is fetched from the TestKit server, so the file is placed
		// under its file root.
		write(TestKit.server().files + "/doc/r.pdf", "%PDF");
		TestKit.call(main, "{event:'fileView',url:'/doc/r.pdf',type:'pdf'}");
		// The download runs off the main thread, so the test polls until a viewer activity has
		// been started.
		TestKit.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
		Intent view = shadowOf(main).getNextStartedActivity();
		// The cached copy is named from encode16 of the full server URL plus the type as
		// extension, under Config.getTemp().
		File cached = new File(Config.getTemp() + MD5Util.encode16(TestKit.server().url() + "/doc/r.pdf") + ".pdf");
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("application/pdf", view.getType());
		assertEquals(Uri.fromFile(cached), view.getData());
		assertEquals("%PDF", new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
		// With the server copy gone, the second fileView can only succeed from the cached file,
		// proving nothing is downloaded twice.
		new File(TestKit.server().files, "doc/r.pdf").delete();
		TestKit.call(main, "{event:'fileView',url:'/doc/r.pdf',type:'pdf'}");
		assertEquals(Uri.fromFile(cached), shadowOf(main).getNextStartedActivity().getData());
	}

	@Test
	public void fileViewCachesNoBrokenDownload() throws Exception {
		// Port 0 takes any free port; the thread sends a header promising 100 bytes but only 4
		// body bytes, then sets linger 0 so closing resets the connection mid-transfer.
		try (ServerSocket server = new ServerSocket(0)) {
			new Thread(() -> {
				try (Socket s = server.accept()) {
					// The request is read before replying so the client has finished sending it.
					s.getInputStream().read(new byte[4096]);
					s.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100\r\n\r\n%PDF".getBytes(StandardCharsets.UTF_8));
					Thread.sleep(300);
					s.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}).start();
			String url = "http://127.0.0.1:" + server.getLocalPort() + "/r.pdf";
			TestKit.call(main, "{event:'fileView',url:'" + url + "',type:'pdf'}");
			// The cut-off download ends with the connection-interrupted toast, and no partial file
			// is left under the cache name.
			TestKit.waitFor(() -> "连接中断".equals(ShadowToast.getTextOfLatestToast()));
			assertFalse(new File(Config.getTemp() + MD5Util.encode16(url) + ".pdf").exists());
		}
	}

	@Test
	public void fileViewOpensLocalFile() throws Exception {
		String path = Config.getPhone() + "n.txt";
		write(path, "n");
		TestKit.call(main, "{event:'fileView',url:'file://" + path + "',type:'txt'}");
		Intent view = shadowOf(main).getNextStartedActivity();
		assertEquals(Uri.fromFile(new File(path)), view.getData());
		assertEquals("text/plain", view.getType());
	}

	@Test
	public void fileViewWithoutViewerTips() throws Exception {
		// With activity checking on, startActivity fails when nothing handles the intent, which is
		// what triggers the no-viewer toast.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		write(Config.getPhone() + "n.txt", "n");
		TestKit.call(main, "{event:'fileView',url:'file://" + Config.getPhone() + "n.txt',type:'txt'}");
		assertEquals("未找到适合的阅读程序 ! 推荐安装[金山WPS Office]", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void fileViewChecksUrlAndType() {
		// Each bad input has its own toast: a missing url reports a missing file, a missing type
		// reports an unknown type, and an ftp URL is refused as an unknown file.
		TestKit.call(main, "{event:'fileView',type:'pdf'}");
		assertEquals("打开失败,文件不存在", ShadowToast.getTextOfLatestToast());
		TestKit.call(main, "{event:'fileView',url:'/doc/r.pdf'}");
		assertEquals("打开失败,未知文件类型", ShadowToast.getTextOfLatestToast());
		TestKit.call(main, "{event:'fileView',url:'ftp://example.org/r.pdf',type:'pdf'}");
		assertEquals("未知文件", ShadowToast.getTextOfLatestToast());
		// A relative URL missing on the server fails only after the request returns, with the
		// request-failed toast and no viewer started.
		TestKit.call(main, "{event:'fileView',url:'/none.pdf',type:'pdf'}");
		TestKit.waitFor(() -> "请求处理失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(null, shadowOf(main).getNextStartedActivity());
	}

	@Test
	public void fileDownloadSavesToPath() throws Exception {
		// The target path lies in a subfolder, new, and the saved file is read back from there.
		write(TestKit.server().files + "/dl/a.txt", "下载内容");
		String path = Config.getPhone() + "new/a.txt";
		TestKit.call(main, "{event:'fileDownload',url:'/dl/a.txt',path:'" + path + "',callbackid:'d'}");
		JSONObject answer = Answer.await(main, "d");
		// Success answers code "1" with the saved path as the message.
		assertEquals("1", answer.getString("code"));
		assertEquals(path, answer.getString("message"));
		assertEquals("下载内容", new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8));
	}

	@Test
	public void fileDownloadWithoutPathSavesUnderPhone() throws Exception {
		write(TestKit.server().files + "/dl/b.txt", "b");
		TestKit.call(main, "{event:'fileDownload',url:'/dl/b.txt',callbackid:'d'}");
		// With no path given, the file is saved under the phone folder with the last segment of
		// the URL as its name.
		assertEquals(Config.getPhone() + "b.txt", Answer.await(main, "d").getString("message"));
	}

	@Test
	public void fileDownloadErrorAnswersMinusOne() throws Exception {
		// A full server URL is accepted too; a missing file answers code "-1" and the
		// request-failed text.
		TestKit.call(main, "{event:'fileDownload',url:'" + TestKit.server().url() + "/none.txt',callbackid:'d'}");
		JSONObject answer = Answer.await(main, "d");
		assertEquals("-1", answer.getString("code"));
		assertEquals("请求处理失败", answer.getString("message"));
	}

	@Test
	public void fileDeleteRemovesFileAndThumbnail() throws Exception {
		String path = Config.getPhone() + "p.jpg";
		write(path, "p");
		// For p.jpg the thumbnail is _p.png in the same folder, and fileDelete removes both.
		write(Config.getPhone() + "_p.png", "t");
		TestKit.call(main, "{event:'fileDelete',files:['" + path + "'],callbackid:'x'}");
		// TestKit.js returns the last script loaded into the page, here the raw window['x'] call
		// with code "1".
		assertEquals("javascript:window['x']({\"code\":\"1\",\"message\":\"删除成功\"})", TestKit.js(main));
		assertFalse(new File(path).exists());
		assertFalse(new File(Config.getPhone() + "_p.png").exists());
	}

	@Test
	public void fileDeleteWithoutFilesAnswersMinusOne() throws Exception {
		// With no files array, the answer is code "-1" with the delete-failed prefix followed by
		// bracketed detail.
		TestKit.call(main, "{event:'fileDelete',callbackid:'x'}");
		JSONObject answer = Answer.of(main, "x");
		assertEquals("-1", answer.getString("code"));
		assertTrue(answer.getString("message").startsWith("删除失败["));
	}

	@Test
	public void imageViewShowsPagesAtIndex() throws Exception {
		write(Config.getPhone() + "1.png", "1");
		write(Config.getPhone() + "2.png", "2");
		String files = "files:['" + Config.getPhone() + "1.png','" + Config.getPhone() + "2.png']";
		// Each listed file becomes one pager page, and tipsBox gets one child per image.
		TestKit.call(main, "{event:'imageView'," + files + ",index:0}");
		ViewPager pager = photos().findViewById(R.id.viewPager);
		assertEquals(2, pager.getAdapter().getCount());
		assertEquals(0, pager.getCurrentItem());
		assertEquals(2, ((LinearLayout) ((View) pager.getParent()).findViewById(R.id.tipsBox)).getChildCount());
		// An index past the end, 5 of 2 pages, lands on the last page, 1.
		TestKit.call(main, "{event:'imageView'," + files + ",index:5}");
		assertEquals(1, ((ViewPager) photos().findViewById(R.id.viewPager)).getCurrentItem());
	}

	/**
	 * Consumes the next started intent, checks that it targets PhotoView, and builds that activity
	 * from it; each call uses up one intent.
	 */
	private PhotoView photos() {
		Intent intent = shadowOf(main).getNextStartedActivity();
		assertEquals(PhotoView.class.getName(), intent.getComponent().getClassName());
		return Robolectric.buildActivity(PhotoView.class, intent).setup().get();
	}

	/**
	 * Creates any missing parent folders, then writes the text as UTF-8, replacing an existing
	 * file.
	 */
	private static void write(String path, String text) throws Exception {
		new File(path).getParentFile().mkdirs();
		Files.write(new File(path).toPath(), text.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Adapter items are File objects; their names are collected and sorted so assertions ignore
	 * listing order.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) names.add(((File) list.getAdapter().getItem(i)).getName());
		names.sort(null);
		return names;
	}

	/**
	 * Clicks the first item with the given name through performItemClick so the list's click
	 * listener runs; a name not in the list fails the test with that name.
	 */
	private static void pick(ListView list, String name) {
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			if (((File) list.getAdapter().getItem(i)).getName().equals(name)) {
				list.performItemClick(null, i, i);
				return;
			}
		throw new AssertionError(name);
	}
}
