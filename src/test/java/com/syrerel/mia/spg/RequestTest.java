/*
 * Sends the httpConnection, fileRead and httpConnectionPost events from Main to TestKit's server
 * and checks the JSON answers. setUp sets the host and the user id admin, and the tests expect
 * posted fields to come back in the dataset. Answers arrive after a server round trip, so they are
 * read with Answer.await or by polling the page script. Events that show a progress dialog must
 * leave it closed once answered.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Dialog;
import android.widget.TextView;

import com.syrerel.mia.spg.webkit.TestKit;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// job 10: requests the page sends to the server
@RunWith(RobolectricTestRunner.class)
public class RequestTest {
	private Main main;

	@Before
	public void start() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// The user id must be set, because httpConnection posts it as _userid along with the
		// page's data.
		TestKit.host();
		Config.setObject(Config.K_USERID, "admin");
	}

	@Test
	public void httpConnectionPostsQStringWithUserid() throws Exception {
		// url is relative to the host. data is a query string whose _at and n come back as fields,
		// alongside _userid admin.
		TestKit.call(main, "{event:'httpConnection',url:'/mia/dataService',data:'_at=list&n=2',message:'正在查询',callbackid:'h'}");
		JSONObject answer = Answer.await(main, "h");
		assertEquals("1", answer.getString("code"));
		JSONObject got = answer.getJSONObject("dataset");
		assertEquals("list", got.getString("_at"));
		assertEquals("2", got.getString("n"));
		assertEquals("admin", got.getString("_userid"));
		// The progress dialog carries the event's message text and is no longer showing once the
		// answer has come.
		Dialog progress = ShadowDialog.getLatestDialog();
		assertEquals("正在查询", ((TextView) progress.findViewById(R.id.weight_dialog_message)).getText().toString());
		assertFalse(progress.isShowing());
	}

	@Test
	public void httpConnectionErrorComesBack() throws Exception {
		// An absolute URL to a path the server does not serve answers -1 with 请求处理失败.
		TestKit.call(main, "{event:'httpConnection',url:'" + TestKit.server().url() + "/none',callbackid:'h'}");
		JSONObject answer = Answer.await(main, "h");
		assertEquals("-1", answer.getString("code"));
		assertEquals("请求处理失败", answer.getString("message"));
	}

	@Test
	public void fileReadAsksDocsService() throws Exception {
		// The file is placed in the server's files folder; fileRead with param file=doc.txt
		// returns its text as content.
		Files.write(new File(TestKit.server().files, "doc.txt").toPath(), "合同正文".getBytes(StandardCharsets.UTF_8));
		TestKit.call(main, "{event:'fileRead',param:'file=doc.txt',callbackid:'r'}");
		JSONObject answer = Answer.await(main, "r");
		assertEquals("1", answer.getString("code"));
		assertEquals("合同正文", answer.getJSONObject("dataset").getString("content"));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void fileReadWithServerDownAnswersError() throws Exception {
		// A host on port 1 makes the connection fail, which answers -1 with 连接失败.
		Config.setObject(Config.K_HOST, "http://127.0.0.1:1");
		TestKit.call(main, "{event:'fileRead',param:'file=doc.txt',callbackid:'r'}");
		JSONObject answer = Answer.await(main, "r");
		assertEquals("-1", answer.getString("code"));
		assertEquals("连接失败", answer.getString("message"));
	}

	@Test
	public void httpConnectionPostUploadsFiles() throws Exception {
		File photo = new File(Config.getPhone(), "up.jpg");
		Files.write(photo.toPath(), new byte[] {1, 2, 3, 4});
		// mulit.files lists absolute local paths. other and data are sent as fields, and data
		// comes back in the dataset.
		TestKit.call(main, "{event:'httpConnectionPost',callbackid:'u',mulit:{other:'{\"id\":7}',data:'备注',files:['" + photo + "']}}");
		// The upload answer arrives later, so the test polls until the page script contains 上传成功.
		TestKit.waitFor(() -> TestKit.js(main).contains("上传成功"));
		JSONObject answer = Answer.of(main, "u");
		assertEquals("1", answer.getString("code"));
		assertEquals("备注", answer.getJSONObject("dataset").getString("data"));
		assertEquals("up.jpg", answer.getJSONObject("dataset").getJSONArray("files").getJSONObject(0).getString("name"));
		// The server stores the upload under upload/up.jpg. A length of 4 with last byte 4 shows
		// the bytes arrived intact.
		byte[] stored = Files.readAllBytes(new File(TestKit.server().files, "upload/up.jpg").toPath());
		assertEquals(4, stored.length);
		assertEquals(4, stored[3]);
	}

	@Test
	public void httpConnectionPostWithoutFilesTips() {
		// Without mulit, the event only shows the toast 解释参数错误.
		TestKit.call(main, "{event:'httpConnectionPost',callbackid:'u'}");
		assertEquals("解释参数错误", ShadowToast.getTextOfLatestToast());
	}
}
