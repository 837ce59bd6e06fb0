/*
 * Resizes or recompresses an image file into a new file; save() picks PNG or JPEG from the target
 * name.
 */
package com.syrerel.mia.spg.libs;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;

/**
 * 图片压缩
 */
public class ImageUtil {

	// 按宽高缩放图片
	public static void sampleImage(String src, String dst, int width, int height) throws Exception {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(src, opts);
		int sample = 1;
		// Doubles the sample size while halving still meets both targets. For example, 4000x3000
		// to 800x600 stops at 4 and decodes about 1000x750 before the exact scale, which ignores
		// aspect ratio.
		while (opts.outWidth / (sample * 2) >= width && opts.outHeight / (sample * 2) >= height) {
			sample *= 2;
		}
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		Bitmap bitmap = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(src, opts), width, height, true);
		save(bitmap, dst, 90);
	}

	// 按文件大小(字节)压缩图片
	public static void sizeImage(String src, String dst, int maxBytes) {
		try {
			Bitmap bitmap = BitmapFactory.decodeFile(src);
			int quality = 100;
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			// Quality falls by 10 from 100 until the JPEG fits maxBytes or quality reaches 10, so
			// the result can still be larger than maxBytes.
			while (out.size() > maxBytes && quality > 10) {
				quality -= 10;
				out.reset();
				bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			}
			save(bitmap, dst, quality);
		} catch (Exception e) {
			// Errors are logged, not thrown.
			Logs.e(e);
		}
	}

	private static void save(Bitmap bitmap, String dst, int quality) throws Exception {
		FileOutputStream out = new FileOutputStream(dst);
		try {
			// PNG ignores the quality value.
			bitmap.compress(dst.toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG, quality, out);
		} finally {
			out.close();
		}
	}
}
