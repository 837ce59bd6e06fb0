/*
 * Starts the system camera, video recorder or sound recorder according to the type in the opts
 * JSON. Once that returns, it copies the captured file into a directory under Config.getPhone(),
 * resizing images when asked, writes a small icon beside it and deletes the original. It then
 * reports extension, size, path, name and icon to the WebActivity registered under callbackid.
 * onCreate runs initsys to read and validate options and create the output directory before
 * choosing an intent. onActivityResult does the file work and calls callBack, which finishes the
 * activity; the m* fields carry state between these steps.
 */
package com.syrerel.mia.spg.plugins.video;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.view.Window;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.ImageUtil;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONObject;

public class Video extends Activity {
	/**
	 * Request codes for startActivityForResult; they differ from the opts type values 0, 1 and 2
	 * that choose among them.
	 */
	public final static int RESULT_CAMERA = 1;
	public final static int RESULT_VIDEO = 2;
	public final static int RESULT_SOUND = 3;

	/**
	 * mPath starts as the subpath from opts and is replaced by the full output file path once a
	 * file is saved, which is what callBack reports.
	 */
	private String mName = "";// 上传名字
	private String mPath = "";// 上传路径
	private String mExt = "";
	private String mIcon = "";// 小图标生成名字
	private String mMessage = "";// 错误信息
	private String mDir = ""; // phone路径
	private int mWidth = 0;
	private int mHeight = 0;
	private int mAction = 0;
	/**
	 * Byte limit for images: the opts size is in kilobytes, so 200 becomes 204800.
	 */
	private int maxSize = 0;
	private Long mSize = 0L;

	private BaseApp mApp = null;
	private final JSONObject mResult = new JSONObject();
	private Option callOptions = null;
	private Uri imageUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mApp = (BaseApp) getApplication();
		callOptions = Option.parse(getIntent().getStringExtra("opts"));
		try {
			initsys();
			// For a type other than 0, 1 or 2 no intent is started.
			switch (mAction) {
			case 0:
				cameraMethod();
				break;
			case 1:
				videoMethod();
				break;
			case 2:
				soundRecorderMethod();
			}

		} catch (Exception mError) {
			mError.printStackTrace();
			mMessage = mError.getMessage();
			callBack("-1");
		}
	}

	/**
	 * Reads type, path, name, width, height and size from opts, builds mDir, picks the file name
	 * and creates the directory; any parse failure becomes a single generic exception.
	 */
	private void initsys() throws Exception {

		String options = getIntent().getStringExtra("opts");
		// type:0拍照1摄像2录音
		try {
			JSONObject opts = new JSONObject(options);
			mAction = opts.getInt("type"); // 动作
			// 基本上传路径
			if (opts.has("path")) {
				mPath = opts.getString("path");
			}
			if (opts.has("name")) {
				mName = opts.getString("name");
			}
			if (opts.has("width")) {
				mWidth = opts.getInt("width");
			}
			if (opts.has("height")) {
				mHeight = opts.getInt("height");
			}
			if (opts.has("size")) {
				maxSize = opts.getInt("size") * 1024;
			}
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("读取参数错误");
		}

		String base = Config.getPhone();
		mDir = base;

		if (!mPath.equals("")) {
			mDir += mPath;
		}

		// With no name given, a timestamp pattern is used; a given name goes through
		// IUtils.unique.
		if (mName.equals("")) {
			mName = IUtils.format("yyyyMMddHHmmss");
		} else {
			mName = IUtils.unique(mName);
		}

		// Both the directory and directory plus name must resolve inside the base, so a path or
		// name containing ".." that climbs out is rejected.
		if (!isInside(base, mDir) || !isInside(base, mDir + mName)) {
			throw new Exception("读取参数错误");
		}

		createDir(mDir);

	}

	/**
	 * Compares canonical paths with a trailing separator on the prefix, so base /a/b accepts /a/b
	 * and /a/b/c but rejects /a/bc.
	 */
	private static boolean isInside(String base, String target)
			throws IOException {
		String b = new File(base).getCanonicalPath();
		String t = new File(target).getCanonicalPath();
		String prefix = b.endsWith(File.separator) ? b : b + File.separator;
		return t.equals(b) || t.startsWith(prefix);
	}

	private void callBack(String code) {
		// The name is mName plus a dot plus mExt, so on failure, with mExt empty, it ends in a
		// bare dot. The activity finishes whether or not a caller is found.
		try {
			mResult.put("code", code);
			mResult.put("ext", mExt);
			mResult.put("size", mSize);
			mResult.put("path", mPath);
			mResult.put("name", mName + "." + mExt);
			mResult.put("icon", mIcon);
		} catch (Exception mError) {
			mError.printStackTrace();
		}
		String callbackid = callOptions.getString("callbackid");
		Object object = mApp.getObject(callbackid);
		if (null != object && object instanceof WebActivity) {
			WebActivity mActivity = (WebActivity) object;
			mActivity.jsCallBack(callbackid, mResult);
		}
		finish();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled capture finishes without calling callBack, so the caller gets no reply.
		if (resultCode == Activity.RESULT_CANCELED) {
			finish();
		} else {
			String bcId = "-1";
			String bcName = "";
			String bcPath = "";
			Uri mediaUri = null;
			// The camera writes into the row inserted by cameraMethod, so its URI comes from
			// imageUri; video and sound return theirs in data.
			if (requestCode == RESULT_CAMERA) {
				mediaUri = imageUri;
			} else {
				if (data != null && data.getData() != null) {
					mediaUri = data.getData();
				}
			}
			Cursor cursor = null;
			if (null != mediaUri) {
				try {
					cursor = getContentResolver().query(mediaUri, null, null,
							null, null);
					// Reads id, display name and file path from the first row; on any failure they
					// keep their defaults "-1", "" and "".
					if (cursor != null && cursor.moveToNext()) {
						bcId = cursor.getString(cursor
								.getColumnIndexOrThrow(BaseColumns._ID));
						bcName = cursor
								.getString(cursor
										.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME));
						bcPath = cursor.getString(cursor
								.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
					}
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					if (cursor != null) {
						cursor.close();
					}
				}
			}
			switch (requestCode) {
			case RESULT_CAMERA:
				if (resultCode == Activity.RESULT_OK) {
					// Both dimensions set selects sampleImage, otherwise a positive maxSize
					// selects sizeImage, otherwise the file is copied unchanged.
					if (mWidth > 0 && mHeight > 0) {
						try {
							mExt = IUtils.getExt(bcPath.toLowerCase());
							mPath = mDir + mName + "." + mExt;
							ImageUtil.sampleImage(bcPath, mPath, mWidth, mHeight);
						} catch (Exception mError) {
							mError.printStackTrace();
						}
					} else if (maxSize > 0) {
						mExt = IUtils.getExt(bcPath.toLowerCase());
						mPath = mDir + mName + "." + mExt;
						ImageUtil.sizeImage(bcPath, mPath, maxSize);
					} else {
						mExt = IUtils.getExt(bcPath);
						mPath = mDir + mName + "." + mExt;
						IUtils.copyFile(bcPath, mPath);
					}
					// mSize decides the success code reported by callBack.
					mSize = new File(mPath).length();
					// bcName is reused to hold the system thumbnail path, so it stays empty when
					// no thumbnail row exists.
					bcName = "";
					cursor = getContentResolver().query(
							MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI,
							null, MediaStore.Images.Thumbnails.IMAGE_ID + "=?",
							new String[] { bcId }, null);
					if (null != cursor && cursor.moveToFirst()) {
						int _data = cursor
								.getColumnIndexOrThrow(MediaStore.Images.Thumbnails.DATA);
						String path = cursor.getString(_data);
						cursor.close();
						String _ext = IUtils.getExt(path);
						mIcon = "_" + mName + "." + _ext;
						IUtils.copyFile(path, mDir + mIcon);
						bcName = path;
					} else if (null != cursor) {
						cursor.close();
					}

					// Removes the camera original and the system thumbnail; delFile skips empty
					// paths.
					delFile(bcPath);
					delFile(bcName);

					// Without a system thumbnail, an icon is generated from the saved image.
					if (bcName.equals("")) {
						createImageThumbnail(mPath);
					}
				}
				break;
			case RESULT_VIDEO:
			case RESULT_SOUND:
				if (resultCode == Activity.RESULT_OK) {
					// When the media query gave no path, the decoded path of the returned URI is
					// used instead.
					if (data != null && data.getData() != null && bcPath.equals("")) {
						bcPath = Uri.decode(data.getData().getEncodedPath());
					}
					if (bcPath.equals("")) {
						// Leaving here keeps mSize at 0, so callBack reports -1.
						break;
					}
					// Video and sound both get the bundled audio drawable as their icon.
					mIcon = "_" + mName + ".png";
					createAudioThumbnail(mDir + mIcon);
					mExt = IUtils.getExt(bcPath);
					mPath = mDir + mName + "." + mExt;
					IUtils.copyFile(bcPath, mPath);
					mSize = new File(mPath).length();
					delFile(bcPath);
				}
				break;
			}
			// Success means a file with content was delivered.
			callBack(mSize > 0 ? "1" : "-1");
		}
	}

	/**
	 * A bounds-only decode returns no bitmap, so the branch runs on that normal case. The larger
	 * side divided by 96 is the sample size: 4000x3000 gives 41, while anything under 96 pixels
	 * gives 1. The decoded image is saved as a PNG icon named "_" plus mName.
	 */
	private void createImageThumbnail(String filePath) {
		try {
			Bitmap bitmap;

			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;

			bitmap = BitmapFactory.decodeFile(filePath, options);
			if (bitmap == null) {
				int realHeight = options.outHeight;
				int realWidth = options.outWidth;
				int scale = (realHeight > realWidth) ? realHeight : realWidth;
				scale = scale / 96;
				if (scale <= 0) {
					scale = 1;
				}
				options.inSampleSize = scale;
				options.inJustDecodeBounds = false;
				bitmap = BitmapFactory.decodeFile(filePath, options);
				mIcon = "_" + mName + ".png";
				FileOutputStream fos = new FileOutputStream(mDir + mIcon);
				if (null != bitmap) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
					fos.flush();
					bitmap.recycle();
				}
				fos.close();
			}
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
	}

	private void createAudioThumbnail(String outPath) {
		// Writes the bundled audio drawable as a PNG to outPath.
		try {
			Bitmap bitmap = BitmapFactory.decodeResource(this.getResources(),
					R.drawable.audio);
			FileOutputStream fos = new FileOutputStream(outPath);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
			fos.flush();
			fos.close();
			bitmap.recycle();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Ignores empty paths and logs any failure without rethrowing.
	 */
	private void delFile(String _path) {
		try {
			if (!_path.equals("")) {
				File f = new File(_path);
				f.delete();
			}
		} catch (Exception mError) {
			mError.printStackTrace();
		}
	}

	private void createDir(String str) {
		File f = new File(str);
		if (!f.exists()) {
			f.mkdirs();
		}
	}

	/**
	 * Inserts an empty MediaStore image row and passes its URI as EXTRA_OUTPUT, so the photo lands
	 * there and onActivityResult can query it.
	 */
	private void cameraMethod() {
		try {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, mName);
			values.put(MediaStore.Images.Media.DESCRIPTION,
					"Adms image capture by camera");
			imageUri = getContentResolver().insert(
					MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);

			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
			startActivityForResult(intent, RESULT_CAMERA);

		} catch (Exception e) {
			e.printStackTrace();
			// Result code -2 is neither a cancel (0) nor RESULT_OK, so no file is handled and
			// callBack reports -1.
			onActivityResult(RESULT_CAMERA, -2, null);
		}
	}

	private void videoMethod() {
		Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
		startActivityForResult(intent, RESULT_VIDEO);
	}

	private void soundRecorderMethod() {
		Intent intent = new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION);
		startActivityForResult(intent, RESULT_SOUND);
	}

	@Override
	public void onDestroy() {
		// Uses "-1" when opts carries no callbackid.
		mApp.removeObject(callOptions.getString("callbackid", "-1"));
		super.onDestroy();
	}
}
