/*
 * Barcode scanning activity that reads a callback id from the JSON extra "opts", opens the camera
 * in onResume and decodes each preview frame with zxing. A decoded text, a camera failure or the
 * back key answers the WebActivity stored in the application under that id, with code "1" or "-1",
 * and then finishes. onDestroy then drops the stored entry.
 */
package com.syrerel.mia.spg.plugins.barcode;

import android.app.Activity;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.SurfaceView;
import android.view.Window;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;

/**
 * 扫码: 相机预览帧用zxing解码,结果按callbackid返回页面
 */
public class Scanner extends Activity implements Camera.PreviewCallback {
	private BaseApp mApp = null;
	private String callbackid = "";
	private Camera camera = null;
	private final MultiFormatReader reader = new MultiFormatReader();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.scanner);
		mApp = (BaseApp) getApplication();
		// A missing or bad opts extra throws here; a missing callbackid reads as "".
		callbackid = Option.parse(getIntent().getStringExtra("opts")).getString("callbackid");
	}

	@Override
	protected void onResume() {
		super.onResume();
		try {
			// Camera.open() gives null when there is no back camera; the failure is caught below
			// and answered as "-1".
			camera = Camera.open();
			camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview_view)).getHolder());
			camera.setPreviewCallback(this);
			camera.startPreview();
		} catch (Exception e) {
			e.printStackTrace();
			callback("-1", "打开相机失败");
		}
	}

	@Override
	protected void onPause() {
		// Releases the camera on every pause so other apps can open it. The preview callback is
		// cleared first so no frame arrives during release.
		if (camera != null) {
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
		super.onPause();
	}

	@Override
	public void onPreviewFrame(byte[] data, Camera camera) {
		Camera.Size size = camera.getParameters().getPreviewSize();
		try {
			// The luminance source covers the whole frame, which works because the first
			// width*height bytes of the preview data are the Y plane. Frames with no code throw
			// and are skipped.
			Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(
					new PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false))));
			callback("1", result.getText());
		} catch (Exception e) {
			// 本帧未识别,等待下一帧
		} finally {
			// Clears the reader state so each frame is decoded on its own.
			reader.reset();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callback("-1", "取消");
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	private void callback(String code, String message) {
		Object object = mApp.getObject(callbackid);
		// When the stored object is missing or not a WebActivity, no answer is sent, but the
		// activity still finishes.
		if (object instanceof WebActivity) {
			((WebActivity) object).jsCallBack(callbackid, code, message);
		}
		finish();
	}

	@Override
	protected void onDestroy() {
		mApp.removeObject(callbackid);
		super.onDestroy();
	}
}
