/*
 * Records three seconds of 16 kHz mono 16-bit microphone audio, wraps it in a WAV file, posts it
 * to a speech recognition service and shows the top hypothesis. The user then confirms or cancels,
 * and the result goes back as JSON to the WebActivity registered under callbackid. start() opens
 * AudioRecord, spawns AudioRecordThread and schedules stop() on the handler. The thread drains
 * samples into a raw temp file until isRecord is cleared, builds the WAV, then runs webRecognizer
 * on that same thread. Every view change and the final callback go through sendMessage and the
 * handler, because the worker thread may not touch views.
 */
package com.syrerel.mia.spg.plugins.video;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Stt extends Activity {

	/**
	 * The capture parameters must match the Content-Type sent by webRecognizer, which declares
	 * rate=16000.
	 */
	private static int sampleRateInHz = 16000;
	private static int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	private static int audioFormat = AudioFormat.ENCODING_PCM_16BIT;

	private AudioRecord audioRecord;
	private AnimationDrawable anim = null;
	private String callbackid = "";

	/**
	 * Message codes for the handler: show a status text, deliver the result to the caller, and
	 * enable or disable the two buttons.
	 */
	private final int STT_TEXT = 1;
	private final int CALL_BACK = 2;
	private final int SET_BUTTON = 3;
	private BaseApp mApp = null;

	/**
	 * Created while the activity is constructed on the UI thread, so handleMessage runs there and
	 * may update views.
	 */
	private final Handler handler = new Handler() {

		@Override
		public void handleMessage(Message m) {
			switch (m.what) {
			case STT_TEXT:
				sttText.setText(m.obj.toString());
				break;
			case CALL_BACK:
				// If nothing, or something other than a WebActivity, is registered under
				// callbackid, the result is dropped.
				Object object = mApp.getObject(callbackid);
				if (null != object && object instanceof WebActivity) {
					WebActivity mActivity = (WebActivity) object;
					mActivity.jsCallBack(callbackid, m.obj.toString());
				}
				break;
			case SET_BUTTON:
				setEnabled((Boolean) m.obj);
			}
		}
	};

	/**
	 * Recording length in milliseconds before stop() is posted.
	 */
	private final int times = 3000;
	private final int audioSource = MediaRecorder.AudioSource.MIC;
	private int bufferSizeInBytes = 0;
	/**
	 * Written by stop() on the UI thread and polled by the recording loop on the worker thread, so
	 * it is volatile.
	 */
	private volatile boolean isRecord = false;

	private TextView sttText = null;
	/**
	 * Holds the recognized utterance; while it is empty the confirm button reports code -1 instead
	 * of a result.
	 */
	private String recorder_text = "";
	private Option callOptions = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mApp = (BaseApp) getApplication();
		setContentView(R.layout.stt);
		// The opts extra is a JSON string; its callbackid keys both the reply and the registration
		// removed in onDestroy.
		callOptions = Option.parse(getIntent().getStringExtra("opts"));
		callbackid = callOptions.getString("callbackid");
		sttText = (TextView) findViewById(R.id.stt_text);
		Button save = (Button) findViewById(R.id.recorder_ok);
		save.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				if (recorder_text.length() > 0) {
					callback(1, "", recorder_text);
				} else {
					callback(-1, "", "");
				}
			}
		});
		Button starts = (Button) findViewById(R.id.recorder_start);
		starts.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				start();
			}
		});
	}

	@SuppressWarnings("deprecation")
	private void setEnabled(boolean b) {
		final Button starts = (Button) findViewById(R.id.recorder_start);
		final Button save = (Button) findViewById(R.id.recorder_ok);
		starts.setClickable(b);
		save.setClickable(b);
		if (b) {
			starts.setTextColor(this.getResources().getColor(R.color.stt_text));
			save.setTextColor(this.getResources().getColor(R.color.stt_text));
		} else {
			starts.setTextColor(Color.parseColor("#cdcdcd"));
			save.setTextColor(Color.parseColor("#cdcdcd"));
		}
	}

	private void start() {
		// Both buttons stay disabled for the whole record and recognize cycle, until webRecognizer
		// re-enables them, so a second start() cannot overlap a running one.
		sendMessage(STT_TEXT, "请您说话...");
		sendMessage(SET_BUTTON, false);
		recorder_text = "";

		final ImageView image = (ImageView) findViewById(R.id.recorder_doing);
		anim = (AnimationDrawable) image.getBackground();
		// The animation start is queued on the handler behind the messages sent above.
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (anim != null) {
					anim.start();
				}
			}
		});

		// This size is also the buffer length for every read in writeDataToFile and copyWaveFile.
		bufferSizeInBytes = AudioRecord.getMinBufferSize(sampleRateInHz,
				channelConfig, audioFormat);
		audioRecord = new AudioRecord(audioSource, sampleRateInHz,
				channelConfig, audioFormat, bufferSizeInBytes);
		audioRecord.startRecording();
		isRecord = true;
		new Thread(new AudioRecordThread()).start();
		// After times ms, capture stops; the recording thread uploads once the WAV is written.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				stop();
				sendMessage(STT_TEXT, "正在识别...");
			}
		}, times);
	}

	/**
	 * Ending the loop and releasing the recorder happen only while audioRecord is non-null, so a
	 * second call from callback() after the timer has fired does nothing to the recorder.
	 */
	private void stop() {

		if (audioRecord != null) {
			isRecord = false;
			audioRecord.stop();
			audioRecord.release();
			audioRecord = null;
		}

		if (anim != null && anim.isRunning()) {
			anim.stop();
		}
		anim = null;
	}

	/**
	 * Runs on the recording thread. If the raw file cannot be opened it still drains the recorder
	 * until isRecord clears, but writes nothing.
	 */
	private void writeDataToFile() {

		byte[] audiodata = new byte[bufferSizeInBytes];
		// stop() releases and clears audioRecord on the UI thread; this thread keeps its own reference.
		AudioRecord record = audioRecord;
		FileOutputStream fos = null;
		int readsize = 0;
		try {
			File file = new File(getRAW());
			// The old raw file is removed so each recording starts from an empty file.
			if (file.exists()) {
				file.delete();
			}
			fos = new FileOutputStream(file);
		} catch (Exception e) {
			e.printStackTrace();
		}

		while (isRecord) {
			readsize = record.read(audiodata, 0, bufferSizeInBytes);
			// Only the bytes a read returns are written; error codes, or no open file, write nothing.
			if (readsize > 0 && fos != null) {
				try {
					fos.write(audiodata, 0, readsize);
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			if (fos != null) {
				fos.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Prefixes the raw PCM with a WAV header sized from the raw file. For three seconds at 32000
	 * bytes per second, totalAudioLen is about 96000 and totalDataLen is 96036, since the RIFF
	 * size excludes the first 8 of the 44 header bytes.
	 */
	private void copyWaveFile(String inFilename, String outFilename) {
		FileInputStream in = null;
		FileOutputStream out = null;
		long totalAudioLen = 0;
		long totalDataLen = totalAudioLen + 36;
		long longSampleRate = sampleRateInHz;
		int channels = 1;
		// With 16000 Hz and channels 1 this is 16 * 16000 * 1 / 8 = 32000 bytes per second.
		long byteRate = 16 * sampleRateInHz * channels / 8;
		byte[] data = new byte[bufferSizeInBytes];
		try {
			in = new FileInputStream(inFilename);
			out = new FileOutputStream(outFilename);
			// The size must be known before copying, because the header comes first in the output.
			totalAudioLen = in.getChannel().size();
			totalDataLen = totalAudioLen + 36;
			this.writeWaveFileHeader(out, totalAudioLen, totalDataLen,
					longSampleRate, channels, byteRate);
			int len;
			while ((len = in.read(data)) != -1) {
				out.write(data, 0, len);
			}

			in.close();
			out.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Writes the fixed 44-byte PCM WAV header with every multi-byte field little-endian, low byte
	 * first; for example, 16000 is 0x3E80, giving bytes 0x80, 0x3E, 0, 0.
	 */
	private void writeWaveFileHeader(FileOutputStream out, long totalAudioLen,
			long totalDataLen, long longSampleRate, int channels, long byteRate)
			throws IOException {
		byte[] header = new byte[44];
		header[0] = 'R'; // RIFF
		header[1] = 'I';
		header[2] = 'F';
		header[3] = 'F';
		header[4] = (byte) (totalDataLen & 0xff);// 数据大小
		header[5] = (byte) ((totalDataLen >> 8) & 0xff);
		header[6] = (byte) ((totalDataLen >> 16) & 0xff);
		header[7] = (byte) ((totalDataLen >> 24) & 0xff);
		header[8] = 'W';// WAVE
		header[9] = 'A';
		header[10] = 'V';
		header[11] = 'E';
		// FMT Chunk
		header[12] = 'f'; // 'fmt '
		header[13] = 'm';
		header[14] = 't';
		header[15] = ' ';// 过渡字节
		// 数据大小
		header[16] = 16; // 4 bytes: size of 'fmt ' chunk
		header[17] = 0;
		header[18] = 0;
		header[19] = 0;
		// 编码方式 1为PCM编码格式
		header[20] = 1; // format = 1
		header[21] = 0;
		header[22] = (byte) channels;
		header[23] = 0;
		// 采样率，每个通道的播放速度
		header[24] = (byte) (longSampleRate & 0xff);
		header[25] = (byte) ((longSampleRate >> 8) & 0xff);
		header[26] = (byte) ((longSampleRate >> 16) & 0xff);
		header[27] = (byte) ((longSampleRate >> 24) & 0xff);
		// 音频数据传送速率,采样率*通道数*采样深度/8
		header[28] = (byte) (byteRate & 0xff);
		header[29] = (byte) ((byteRate >> 8) & 0xff);
		header[30] = (byte) ((byteRate >> 16) & 0xff);
		header[31] = (byte) ((byteRate >> 24) & 0xff);
		// 确定系统一次要处理多少个这样字节的数据，确定缓冲区，通道数*采样位数/8
		header[32] = (byte) (channels * 16 / 8);
		header[33] = 0;
		// 每个样本的数据位数
		header[34] = 16;
		header[35] = 0;
		// Data chunk
		header[36] = 'd';// data
		header[37] = 'a';
		header[38] = 't';
		header[39] = 'a';
		header[40] = (byte) (totalAudioLen & 0xff);
		header[41] = (byte) ((totalAudioLen >> 8) & 0xff);
		header[42] = (byte) ((totalAudioLen >> 16) & 0xff);
		header[43] = (byte) ((totalAudioLen >> 24) & 0xff);
		out.write(header, 0, 44);
	}

	/**
	 * Runs off the UI thread. writeDataToFile blocks until isRecord is false, and only then is the
	 * WAV built from the raw file.
	 */
	class AudioRecordThread implements Runnable {
		@Override
		public void run() {
			writeDataToFile();
			copyWaveFile(getRAW(), getWAV());
			webRecognizer.run();
		}
	}

	/**
	 * Posts the whole WAV file, header included, as the request body, and on HTTP 200 hands the
	 * joined response lines to result(). SET_BUTTON true is sent after success, a non-200 reply or
	 * a caught exception alike.
	 */
	Runnable webRecognizer = new Runnable() {
		@Override
		public void run() {
			try {
				sendMessage(STT_TEXT, "正在分析...");
				final String httpUrl = "http://www.google.com/speech-api/v1/recognize?xjerr=1&client=chromium&lang=zh-CN&maxresults=1";
				URL url = new URL(httpUrl);
				HttpURLConnection mHttpURLConnection = (HttpURLConnection) url
						.openConnection();
				// The connect timeout is 5 s and the read timeout 15 s; a timeout lands in the
				// catch and shows the network failure text.
				mHttpURLConnection.setReadTimeout(15000);
				mHttpURLConnection.setConnectTimeout(5000);
				mHttpURLConnection.setDoInput(true);
				mHttpURLConnection.setDoOutput(true);
				mHttpURLConnection.setUseCaches(false);
				mHttpURLConnection.setRequestMethod("POST");
				mHttpURLConnection.setRequestProperty("User-Agent",
						"Mozilla/5.0");
				mHttpURLConnection.setRequestProperty("Content-Type",
						"audio/L16; rate=16000");
				mHttpURLConnection.connect();

				OutputStream os = mHttpURLConnection.getOutputStream();
				FileInputStream fis = new FileInputStream(Stt.this.getWAV());
				byte[] buffer = new byte[8192];
				// When available() reports 0, no body bytes are written; a missing WAV file throws
				// before this point and is caught below.
				if (fis != null && fis.available() > 0) {
					int leng;
					while ((leng = fis.read(buffer)) > -1) {
						os.write(buffer, 0, leng);
					}
					os.flush();
				}
				fis.close();
				if (mHttpURLConnection.getResponseCode() == 200) {
					InputStream is = mHttpURLConnection.getInputStream();
					final StringBuffer sb = new StringBuffer();
					InputStreamReader isr = new InputStreamReader(is);
					BufferedReader rd = new BufferedReader(isr);
					String line;
					while ((line = rd.readLine()) != null) {
						sb.append(line);
					}
					rd.close();
					isr.close();
					is.close();
					Stt.this.result(sb.toString());
				} else {
					Stt.this.sendMessage(STT_TEXT, "无法识别,请重试...");
				}
				os.close();
				mHttpURLConnection.disconnect();
			} catch (Exception e) {
				e.printStackTrace();
				Stt.this.sendMessage(STT_TEXT, "分析失败，网络中断！");
			}
			sendMessage(SET_BUTTON, true);
		}
	};

	/**
	 * Fixed names in the Config temp directory, so each run overwrites the previous raw and WAV
	 * files.
	 */
	private String getRAW() {
		return Config.getTemp() + "recongnizer.raw";
	}

	public String getWAV() {
		return Config.getTemp() + "recongnizer.wav";
	}

	/**
	 * Expects JSON with an integer status and a hypotheses array. A status above 0 means not
	 * recognized; otherwise the utterance of the first hypothesis is stored and shown. An empty
	 * array leaves recorder_text empty and the analyzing text on screen, and malformed JSON is
	 * only logged.
	 */
	private void result(String result) {
		try {
			JSONObject json = new JSONObject(result);
			int status = json.getInt("status");
			if (status > 0) {
				sendMessage(STT_TEXT, "无法识别,请重试...");
			} else {
				JSONArray hypotheses = json.getJSONArray("hypotheses");
				if (hypotheses.length() > 0) {
					JSONObject hypothesis = hypotheses.getJSONObject(0);
					if (null != hypothesis) {
						recorder_text = hypothesis.getString("utterance");
						sendMessage(STT_TEXT, "您是否说：" + recorder_text);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * The only route from the worker thread to the UI; each call builds a fresh Message.
	 */
	private void sendMessage(int what, Object message) {
		Message msg = new Message();
		msg.what = what;
		msg.obj = message;
		handler.sendMessage(msg);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			callback(-1, "", "");
			return true;
		} else {
			return super.onKeyDown(keyCode, event);
		}
	}

	/**
	 * Stops capture and finishes the activity, then queues a JSON object with code, message and
	 * result for the handler to pass to the WebActivity.
	 */
	private void callback(int code, String message, String result) {
		stop();
		finish();
		Option mR = new Option();
		mR.set("code", code);
		mR.set("message", message);
		mR.set("result", result);
		sendMessage(CALL_BACK, mR.toString());
	}

	@Override
	public void onDestroy() {
		// Drops the caller's registration from the application.
		mApp.removeObject(callbackid);
		super.onDestroy();
	}
}
