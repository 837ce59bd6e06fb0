/*
 * Drives the barcode scanner the way the web page does. A scannerCode call on a Page starts
 * Scanner, and each test checks the script sent back to the page's callback and that the scanner
 * then finishes. One test feeds camera preview frames through the shadow camera, and the other
 * presses back.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.hardware.Camera;
import android.view.KeyEvent;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.syrerel.mia.spg.plugins.barcode.Scanner;
import com.syrerel.mia.spg.webkit.TestKit;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class ScannerTest {
	private Page page;
	private Scanner scanner;

	@Before
	public void scannerCode() {
		// Page reads its start options from the "opts" extra as JSON; the url only has to be there
		// so the page can be set up.
		page = Robolectric.buildActivity(Page.class, new Intent().putExtra("opts", "{\"url\":\"file:///index.htm\"}")).setup().get();
		TestKit.call(page, "{\"event\":\"scannerCode\",\"callbackid\":\"scan1\"}");
		Intent intent = shadowOf(page).getNextStartedActivity();
		// The page must have started Scanner; that same intent then builds it, so the callback id
		// scan1 travels with it.
		assertEquals(Scanner.class.getName(), intent.getComponent().getClassName());
		scanner = Robolectric.buildActivity(Scanner.class, intent).setup().get();
	}

	@Test
	public void decodesQrCodeFromPreviewFrames() throws Exception {
		Camera camera = ReflectionHelpers.getField(scanner, "camera");
		Camera.Size size = camera.getParameters().getPreviewSize();
		// An NV21 frame holds width*height luminance bytes plus half as many chroma bytes, so a
		// 640x480 preview needs 640*480*3/2 = 460800 bytes.
		byte[] frame = new byte[size.width * size.height * 3 / 2]; // NV21: luminance plane, then chroma
		// A uniform grey frame carries no code, so the scanner has to stay open after it.
		Arrays.fill(frame, (byte) 128);
		shadowOf(camera).invokePreviewCallback(frame); // nothing to read yet
		assertFalse(scanner.isFinishing());

		BitMatrix code = new QRCodeWriter().encode("SPG-2024-0815", BarcodeFormat.QR_CODE, size.width, size.height);
		// Only the luminance plane is rewritten, with 0 for set modules and 255 otherwise; the
		// chroma bytes stay at 128.
		for (int y = 0; y < size.height; y++)
			for (int x = 0; x < size.width; x++)
				frame[y * size.width + x] = (byte) (code.get(x, y) ? 0 : 255);
		shadowOf(camera).invokePreviewCallback(frame);
		// The decoded text comes back under the page's callback id with code "1" as a string.
		assertEquals("javascript:window['scan1']({\"code\":\"1\",\"message\":\"SPG-2024-0815\"})", TestKit.js(page));
		assertTrue(scanner.isFinishing());
	}

	@Test
	public void backCancels() {
		scanner.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back answers code "-1" with a message and closes the scanner.
		assertEquals("javascript:window['scan1']({\"code\":\"-1\",\"message\":\"取消\"})", TestKit.js(page));
		assertTrue(scanner.isFinishing());
	}
}
