/*
 * Tests the videoAction capture flow for photo, video and sound, the audioPlay call, and the
 * recorder that openRecorder opens. Media takes the place of MediaStore's provider, so the test
 * can stage what the capture apps would leave as rows mapped to files, and receiveResult hands
 * Video the outcome as the external app would. A successful capture must be copied under
 * Config.getPhone() with a name, size and icon, and a failure must answer code -1. Microphone is a
 * MediaRecorder shadow that makes prepare and stop fail the way a device does, and it applies only
 * to the test whose Config names it.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.BaseColumns;
import android.provider.MediaStore;

import com.syrerel.mia.spg.plugins.video.Recorder;
import com.syrerel.mia.spg.plugins.video.Video;
import com.syrerel.mia.spg.webkit.TestKit;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.Util;

@RunWith(RobolectricTestRunner.class)
public class VideoTest {
	private Page page;
	/**
	 * The provider registered for MediaStore.AUTHORITY in setUp; tests add rows to it directly.
	 */
	private Media media;

	/** MediaStore as the host's camera, video and sound-recorder apps leave it: a row per file */
	public static class Media extends ContentProvider {
		/**
		 * Maps each content uri to the file behind it, both for rows that insert creates and for
		 * rows a test puts in.
		 */
		final Map<Uri, File> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids come from the current row count, so the first insert under a uri gives .../1.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			// The row's file is the TITLE value plus ".jpg" in external storage; the file itself
			// is not created here.
			rows.put(row, new File(Environment.getExternalStorageDirectory(), values.getAsString(MediaStore.Images.Media.TITLE) + ".jpg"));
			return row;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor cursor = new MatrixCursor(new String[] {BaseColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.DATA});
			// With selection args, the first one is appended to the uri as an id, which is how a
			// thumbnail is found by its image id; without args, the uri itself is the key.
			File f = rows.get(args == null ? uri : Uri.withAppendedPath(uri, args[0])); // thumbnails: by image_id
			// A known row gives one cursor row of id (the uri's last segment), display name and
			// path; an unknown one gives an empty cursor.
			if (f != null) cursor.addRow(new Object[] {uri.getLastPathSegment(), f.getName(), f.getPath()});
			return cursor;
		}

		@Override
		public String getType(Uri uri) {
			return null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	@Before
	public void setUp() {
		page = Robolectric.buildActivity(Page.class, new Intent().putExtra("opts", "{\"url\":\"file:///index.htm\"}")).setup().get();
		media = Robolectric.setupContentProvider(Media.class, MediaStore.AUTHORITY);
	}

	/**
	 * Sends videoAction with callback v1 plus the given JSON fields, then builds the Video
	 * activity that the call started.
	 */
	private Video videoAction(String opts) {
		TestKit.call(page, "{\"event\":\"videoAction\",\"callbackid\":\"v1\"," + opts + "}");
		return Robolectric.buildActivity(Video.class, shadowOf(page).getNextStartedActivity()).setup().get();
	}

	/**
	 * Writes a file of the given number of zero bytes in external storage.
	 */
	private File file(String name, int size) throws Exception {
		File f = new File(Environment.getExternalStorageDirectory(), name);
		Files.write(f.toPath(), new byte[size]);
		return f;
	}

	/**
	 * A copy answer must have code "1", the given name, a path of Config.getPhone() plus dir plus
	 * name, a size that matches the file on disk, and an icon file in the same folder that is not
	 * empty.
	 */
	private void assertCopy(JSONObject a, String dir, String name, long size, String icon) throws Exception {
		assertEquals("1", a.getString("code"));
		assertEquals(name, a.getString("name"));
		assertEquals(Config.getPhone() + dir + name, a.getString("path"));
		assertEquals(size, a.getLong("size"));
		assertEquals(size, new File(a.getString("path")).length());
		assertEquals(icon, a.getString("icon"));
		assertTrue(new File(Config.getPhone() + dir + icon).length() > 0);
	}

	@Test
	public void photoIsCopiedUnderPhoneWithIcon() throws Exception {
		// Type 0 is the photo case, as the IMAGE_CAPTURE action checked below shows.
		Video video = videoAction("\"type\":0,\"path\":\"pics/\",\"name\":\"photo\"");
		IntentForResult capture = shadowOf(video).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
		// the camera app writes the picture into the row it was given, and MediaStore makes its thumbnail
		Uri row = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		File shot = file(media.rows.get(row).getName(), 3000);
		File thumb = file("thumb1.jpg", 300);
		// The thumbnail is keyed by the thumbnails uri plus the image row's id, which matches how
		// query looks it up.
		media.rows.put(Uri.withAppendedPath(MediaStore.Images.Thumbnails.EXTERNAL_CONTENT_URI, row.getLastPathSegment()), thumb);
		shadowOf(video).receiveResult(capture.intent, Activity.RESULT_OK, null);
		// The photo is saved as photo.jpg under pics/, with _photo.jpg as its icon.
		assertCopy(Answer.of(page, "v1"), "pics/", "photo.jpg", 3000, "_photo.jpg");
		// Both the camera's file and the thumbnail are gone afterwards.
		assertFalse(shot.exists() || thumb.exists());
	}

	@Test
	public void videoIsCopiedFromItsMediaStoreRow() throws Exception {
		Video video = videoAction("\"type\":1,\"name\":\"clip\"");
		IntentForResult record = shadowOf(video).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, record.intent.getAction());
		// A video result arrives as a content uri in the returned intent's data, and its row
		// points at a 2048-byte file.
		Uri row = Uri.parse("content://media/external/video/media/7");
		media.rows.put(row, file("VID_0007.mp4", 2048));
		shadowOf(video).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(row));
		// With no path, the copy lands directly under Config.getPhone(); the video is named
		// clip.mp4 and gets a png icon.
		assertCopy(Answer.of(page, "v1"), "", "clip.mp4", 2048, "_clip.png");
	}

	@Test
	public void soundIsCopiedFromAFileUri() throws Exception {
		Video video = videoAction("\"type\":2,\"name\":\"memo\"");
		IntentForResult record = shadowOf(video).getNextStartedActivityForResult();
		assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record.intent.getAction());
		// A file uri whose name contains a space, given directly as the result data instead of a
		// MediaStore row.
		File sound = file("rec 01.amr", 512);
		shadowOf(video).receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(sound)));
		assertCopy(Answer.of(page, "v1"), "", "memo.amr", 512, "_memo.png");
		// The original recording is removed after it is copied.
		assertFalse(sound.exists());
	}

	@Test
	public void cancelAnswersNothing() {
		// No name is given; a cancelled capture must produce no answer at all.
		Video video = videoAction("\"type\":1");
		IntentForResult record = shadowOf(video).getNextStartedActivityForResult();
		shadowOf(video).receiveResult(record.intent, Activity.RESULT_CANCELED, null);
		assertTrue(video.isFinishing());
		// The page's last loaded url is still its start page, so no callback script was sent.
		assertEquals("file:///index.htm", TestKit.js(page));
	}

	/**
	 * Delivers the result to the activity's pending request, then checks that v1 answers -1 with
	 * the expected name.
	 */
	private void answersMinusOne(Video video, int result, Intent data, String name) throws Exception {
		shadowOf(video).receiveResult(shadowOf(video).getNextStartedActivityForResult().intent, result, data);
		JSONObject a = Answer.of(page, "v1");
		assertEquals("-1", a.getString("code"));
		assertEquals(name, a.getString("name"));
	}

	/**
	 * The failure names differ by case: "clip." and "memo." end in a bare dot when no file came
	 * back, while the photo is already named photo.jpg.
	 */
	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // pictures are decoded from what the files hold
	public void captureWithoutAFileAnswersMinusOne() throws Exception {
		// the video app fails with a code of its own
		answersMinusOne(videoAction("\"type\":1,\"name\":\"clip\""), Activity.RESULT_FIRST_USER, null, "clip.");
		// the sound recorder says OK but hands back no uri
		answersMinusOne(videoAction("\"type\":2,\"name\":\"memo\""), Activity.RESULT_OK, new Intent(), "memo.");
		// the camera's picture can't be read to resize it
		answersMinusOne(videoAction("\"type\":0,\"name\":\"photo\",\"width\":64,\"height\":48"), Activity.RESULT_OK, null, "photo.jpg");
	}

	@Test
	public void pathLeavingPhoneFolderIsRefused() throws Exception {
		// A path that climbs out of the phone folder is answered -1 at once, and no capture app is
		// started.
		Video video = videoAction("\"type\":0,\"path\":\"../\",\"name\":\"photo\"");
		assertEquals("-1", Answer.of(page, "v1").getString("code"));
		assertNull(shadowOf(video).getNextStartedActivity());
	}

	@Test
	public void audioPlayAnswersCompletion() throws Exception {
		// audioPlay resolves its url against Config.getWeb().
		File f = new File(Config.getWeb() + "ding.amr");
		Files.write(f.toPath(), new byte[64]);
		// Tells the player shadow that this file lasts 1000 ms with no preparation delay, so
		// playback can complete.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(1000, 0));
		TestKit.call(page, "{\"event\":\"audioPlay\",\"callbackid\":\"a1\",\"url\":\"ding.amr\"}");
		// Each poll moves the looper on by a second so playback can run to its end; until then the
		// page's last url is still its start page.
		TestKit.waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			return TestKit.js(page).startsWith("javascript:");
		});
		assertEquals("javascript:window['a1']({\"code\":\"1\",\"message\":\"\",\"dataset\":\"\"})", TestKit.js(page));
	}

	@Test
	public void audioPlayAnswersFailure() throws Exception {
		// a file that isn't there
		TestKit.call(page, "{\"event\":\"audioPlay\",\"callbackid\":\"a1\",\"url\":\"gone.amr\"}");
		// A file that isn't there answers -1.
		assertEquals("-1", Answer.await(page, "a1").getString("code"));
		// a file that breaks off while playing: one answer, no completion after the error
		File f = new File(Config.getWeb() + "cut.amr");
		Files.write(f.toPath(), new byte[64]);
		ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
		// At 500 ms into the 1000 ms file, the player reports an IO error.
		info.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, MediaPlayer.MEDIA_ERROR_IO);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), info);
		TestKit.call(page, "{\"event\":\"audioPlay\",\"callbackid\":\"a2\",\"url\":\"cut.amr\"}");
		assertEquals("-1", Answer.await(page, "a2").getString("code"));
		// Running past the point where completion would fall shows that the error answer isn't
		// replaced by a later one.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertEquals("-1", Answer.of(page, "a2").getString("code"));
	}

	@Test
	public void audioPlayWithoutUrl() {
		TestKit.call(page, "{\"event\":\"audioPlay\",\"callbackid\":\"a1\",\"url\":\"\"}");
		// An empty url answers -1 straight away with a message.
		assertEquals("javascript:window['a1']({\"code\":\"-1\",\"message\":\"未指定播放文件\",\"dataset\":\"\"})", TestKit.js(page));
	}

	/** The device's recorder: prepare opens the output file, and stop fails when nothing was recorded */
	@Implements(MediaRecorder.class)
	public static class Microphone extends ShadowMediaRecorder {
		/**
		 * Opening the output file first makes prepare throw IOException when its folder is
		 * missing.
		 */
		@Implementation
		protected void prepare() {
			try {
				new RandomAccessFile(getOutputPath(), "rw").close();
			} catch (IOException e) {
				// sneakyThrow rethrows the checked IOException without declaring it.
				throw Util.sneakyThrow(e); // as MediaRecorder.prepare throws it
			}
			super.prepare();
		}

		@Implementation
		protected void stop() {
			// stop fails unless recording is under way and the output file has bytes, so saving
			// before anything is written fails.
			if (getState() != STATE_RECORDING || new File(getOutputPath()).length() == 0) throw new RuntimeException("stop failed.");
			super.stop();
		}
	}

	/**
	 * Opens the recorder with callback r1, set to write memo under Config.getPhone().
	 */
	private Recorder recorder() {
		TestKit.call(page, "{\"event\":\"openRecorder\",\"callbackid\":\"r1\",\"path\":\"" + Config.getPhone() + "\",\"name\":\"memo\"}");
		return Robolectric.buildActivity(Recorder.class, shadowOf(page).getNextStartedActivity()).setup().get();
	}

	@Test
	public void recorderSavesAmr() throws Exception {
		Recorder recorder = recorder();
		// mMR is read by reflection; its shadow shows the device already recording once setup is
		// done.
		ShadowMediaRecorder device = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mMR"));
		assertEquals(ShadowMediaRecorder.STATE_RECORDING, device.getState());
		assertEquals(Config.getPhone() + "memo.amr", device.getOutputPath());
		// Six bytes of recorded data, which is why the answer's size is "6".
		Files.write(new File(device.getOutputPath()).toPath(), "#!AMR\n".getBytes()); // what the recorder wrote
		recorder.findViewById(R.id.recorder_save).performClick();
		JSONObject a = Answer.of(page, "r1");
		assertEquals(1, a.getInt("code"));
		assertEquals("memo.amr", a.getString("name"));
		assertEquals("6", a.getString("size"));
		// A save made within seconds reports its time in the form 00:00:0N.
		assertTrue(a.getString("times").matches("00:00:0\\d"));
		// Saving releases the MediaRecorder.
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
	}

	@Test
	@org.robolectric.annotation.Config(shadows = Microphone.class)
	public void recorderAnswersWhenTheDeviceFails() throws Exception {
		// a folder that isn't there: prepare fails and the page hears of it
		TestKit.call(page, "{\"event\":\"openRecorder\",\"callbackid\":\"r1\",\"path\":\"" + Config.getPhone() + "none/\",\"name\":\"memo\"}");
		// Setup alone is enough: prepare fails while the activity is built, and r1 is answered -1.
		Robolectric.buildActivity(Recorder.class, shadowOf(page).getNextStartedActivity()).setup();
		assertEquals(-1, Answer.of(page, "r1").getInt("code"));
		// save at once, before any sound: the empty file is dropped and the microphone released
		Recorder recorder = recorder();
		ShadowMediaRecorder device = shadowOf((MediaRecorder) ReflectionHelpers.getField(recorder, "mMR"));
		// Under Microphone, stop throws because the file is empty; the recorder still answers -1,
		// deletes the file and releases the device.
		recorder.findViewById(R.id.recorder_save).performClick();
		assertEquals(-1, Answer.of(page, "r1").getInt("code"));
		assertFalse(new File(Config.getPhone() + "memo.amr").exists());
		assertEquals(ShadowMediaRecorder.STATE_RELEASED, device.getState());
	}

	@Test
	public void recorderCancelDeletesFile() throws Exception {
		Recorder recorder = recorder();
		File amr = new File(Config.getPhone() + "memo.amr");
		Files.write(amr.toPath(), "#!AMR\n".getBytes());
		// Cancelling answers -1 and deletes the file even though it already holds bytes.
		recorder.findViewById(R.id.recorder_cancle).performClick();
		assertEquals(-1, Answer.of(page, "r1").getInt("code"));
		assertFalse(amr.exists());
	}
}
