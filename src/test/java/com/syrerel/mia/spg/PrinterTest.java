/*
 * Checks the regoPrint event against one paired printer named P58 at ADDRESS, set up through the
 * shadow Bluetooth adapter. Printing runs on a background thread, so answers() sends an action and
 * polls until the latest script ends with the expected JSON followed by ")". printed() reads what
 * reached the printer from the first log entry under the tag regoPrinter.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Context;

import com.syrerel.mia.spg.webkit.TestKit;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;

/** 蓝牙打印: regoPrint */
@RunWith(RobolectricTestRunner.class)
public class PrinterTest {
	private static final String ADDRESS = "00:11:22:33:44:55";
	private Main main;

	@Before
	public void setUp() {
		main = Robolectric.buildActivity(Main.class).setup().get();
		// The shadow adapter reports this one device as bonded, so getDevices lists P58 and
		// connect can match its address.
		BluetoothDevice printer = ShadowBluetoothDevice.newInstance(ADDRESS);
		shadowOf(printer).setName("P58");
		shadowOf(((BluetoothManager) main.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter())
				.setBondedDevices(Collections.singleton(printer));
	}

	// 打印在后台线程进行, 等到页面收到以expected结尾的回调
	private void answers(String action, String expected) {
		// The action fields are spliced in after callbackid, giving one JSON object per call.
		TestKit.call(main, "{\"event\":\"regoPrint\",\"callbackid\":\"p\"," + action + "}");
		TestKit.waitFor(() -> TestKit.js(main).endsWith(expected + ")"));
	}

	private String printed() {
		// Reads only entry 0, so each test checks a single print.
		return ShadowLog.getLogsForTag("regoPrinter").get(0).msg;
	}

	@Test
	public void getDevicesListsPairedPrinters() {
		answers("\"action\":\"getDevices\"", "{\"code\":\"1\",\"message\":\"已配对设备\",\"dataset\":{\"P58\":\"" + ADDRESS + "\"}}");
	}

	@Test
	public void getSupportListsModels() {
		answers("\"action\":\"getSupport\"", "{\"code\":\"1\",\"message\":\"支持型号\",\"dataset\":[\"POS58\"]}");
	}

	@Test
	public void connectSucceedsOnlyForPairedAddressThenCloses() {
		// An address that is not paired fails with dataset 0, the paired one succeeds with 1, and
		// close answers true.
		answers("\"action\":\"connect\",\"name\":\"X\",\"address\":\"00:00:00:00:00:01\"", "{\"code\":\"-1\",\"message\":\"连接失败\",\"dataset\":0}");
		answers("\"action\":\"connect\",\"name\":\"P58\",\"address\":\"" + ADDRESS + "\"", "{\"code\":\"1\",\"message\":\"连接成功\",\"dataset\":1}");
		answers("\"action\":\"close\"", "{\"code\":\"1\",\"message\":\"连接已关闭\",\"dataset\":true}");
	}

	@Test
	public void printTextGoesToThePrinter() {
		answers("\"action\":\"print\",\"type\":\"text\",\"name\":\"P58\",\"address\":\"" + ADDRESS + "\",\"text\":\"你好\"",
				"{\"code\":\"1\",\"message\":\"打印完成\",\"dataset\":\"4\"}");
		// Text output is the address in brackets on its own line, then the text, then "\n\r\n".
		assertEquals("[" + ADDRESS + "]\n你好\n\r\n", printed());
	}

	@Test
	public void printJsonPrintsTitleAndLines() {
		// text is a JSON array string escaped for the outer JSON. An entry with an empty value
		// prints as a title followed by a dashed line; the others print as "key : value". Three
		// blank CRLF lines close the output.
		answers("\"action\":\"print\",\"type\":\"json\",\"name\":\"P58\",\"address\":\"" + ADDRESS + "\",\"text\":\"[{\\\"收据\\\":\\\"\\\"},{\\\"金额\\\":\\\"5元\\\"}]\"",
				"{\"code\":\"1\",\"message\":\"打印完成\",\"dataset\":\"4\"}");
		assertTrue(printed(), printed().endsWith("收据\r\n----------------------\r\n金额 : 5元\r\n\r\n\r\n\r\n"));
	}
}
