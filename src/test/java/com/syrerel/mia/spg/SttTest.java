/*
 * Tests the speech-to-text activity that openRecognizer starts from a Page. The microphone is
 * replaced by a ShadowAudioRecord source that plays a WAV file's samples, and the recognizer's
 * HTTP request goes to the test server through the JVM proxy properties. The test checks the text
 * shown, the header of the uploaded WAV and the script sent back to the page.
 */
package com.syrerel.mia.spg;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioRecord;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.TextView;

import com.syrerel.mia.spg.plugins.video.Stt;
import com.syrerel.mia.spg.webkit.TestKit;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
public class SttTest {
	/**
	 * Three seconds of 16 kHz mono 16-bit audio: 3 * 16000 samples * 2 bytes = 96000 bytes.
	 */
	private static final int THREE_SECONDS = 3 * 16000 * 2;
	private Page page;
	private Stt stt;

	@Before
	public void openRecognizer() {
		page = Robolectric.buildActivity(Page.class, new Intent().putExtra("opts", "{\"url\":\"file:///index.htm\"}")).setup().get();
		TestKit.call(page, "{\"event\":\"openRecognizer\",\"callbackid\":\"stt1\"}");
		stt = Robolectric.buildActivity(Stt.class, shadowOf(page).getNextStartedActivity()).setup().get();
	}

	/**
	 * Clears the proxy so later tests in the same JVM connect directly.
	 */
	@After
	public void noProxy() {
		System.clearProperty("http.proxyHost");
		System.clearProperty("http.proxyPort");
	}

	@Test
	public void recognizesSpeechAndAnswersIt() throws Exception {
		// the fixed recognizer url reaches the server stand-in through the JVM's proxy setting
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(TestKit.server().port()));
		// the microphone: "hello world" (16 kHz mono), then silence up to three seconds, then nothing until stopped
		byte[] wav = getClass().getResourceAsStream("/hello.wav").readAllBytes();
		// Skips the 44-byte WAV header to get raw PCM and takes exactly three seconds of it; if
		// the file is shorter, copyOfRange pads the rest with zeros.
		byte[] pcm = Arrays.copyOfRange(wav, 44, 44 + THREE_SECONDS);
		AtomicInteger sent = new AtomicInteger();
		ShadowAudioRecord.setSourceProvider(record -> new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInByteArray(byte[] data, int offset, int size, boolean isBlocking) {
				// Once all the PCM has been handed out, the read waits in 1 ms steps for as long
				// as recording lasts, so the recorder sees no more data until it stops.
				while (sent.get() >= pcm.length && record.getRecordingState() == AudioRecord.RECORDSTATE_RECORDING)
					LockSupport.parkNanos(1000000);
				// n is what is left of the PCM, capped at the buffer size and never negative; the
				// rest of the buffer is zero-filled and the full size is reported, so after the
				// sound the reads give silence.
				int n = Math.max(0, Math.min(size, pcm.length - sent.get()));
				System.arraycopy(pcm, sent.getAndAdd(n), data, offset, n);
				Arrays.fill(data, offset + n, offset + size, (byte) 0);
				return size;
			}
		});
		stt.findViewById(R.id.recorder_start).performClick();
		// Waits until the recorder has read every PCM byte.
		TestKit.waitFor(() -> sent.get() == pcm.length);
		// Moves main-looper time on by three seconds so that messages posted with delays up to
		// then can run.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		TextView text = stt.findViewById(R.id.stt_text);
		TestKit.waitFor(() -> text.getText().toString().startsWith("您是否说"));
		assertEquals("您是否说：hello world", text.getText().toString());
		// the upload's header says what was recorded: PCM, mono, 16 kHz, 32000 bytes a second, 2-byte frames, 16 bits
		byte[] sentWav = Files.readAllBytes(Paths.get(stt.getWAV()));
		// In a WAV header, bytes 20 to 35 hold the audio format, channels, sample rate, byte rate,
		// block align and bits per sample; the upload must match the source file.
		assertArrayEquals(Arrays.copyOfRange(wav, 20, 36), Arrays.copyOfRange(sentWav, 20, 36));

		stt.findViewById(R.id.recorder_ok).performClick();
		// OK answers with the numeric code 1 and the recognized text as result, unlike the string
		// codes of other calls.
		assertEquals("javascript:window['stt1']({\"code\":1,\"message\":\"\",\"result\":\"hello world\"})", TestKit.js(page));
	}

	@Test
	public void backAnswersMinusOne() {
		stt.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Back answers -1 with an empty message and result.
		assertEquals("javascript:window['stt1']({\"code\":-1,\"message\":\"\",\"result\":\"\"})", TestKit.js(page));
	}
}
