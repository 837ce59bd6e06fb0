/*
 * Records microphone audio as AMR-NB inside a 3GP container and returns a result JSON to the
 * WebActivity registered in BaseApp under the "callbackid" option. onCreate reads the "opts"
 * intent extra, builds the output path in initsys, starts the animation and begins recording
 * straight away. Save calls callBack(1), while cancel and the hardware back key call callBack(-1);
 * each of these stops recording, finishes the activity and fills mResult before delivering it. The
 * title-bar back button instead stops recording, deletes the file and finishes without sending any
 * result. onDestroy removes the callback registration.
 */
package com.syrerel.mia.spg.plugins.video;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.syrerel.mia.spg.BaseApp;
import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.IUtils;
import com.syrerel.mia.spg.R;
import com.syrerel.mia.spg.libs.Option;
import com.syrerel.mia.spg.webkit.WebActivity;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.json.JSONObject;

public class Recorder extends Activity {
    // 1.解释参数
    // 2.生成唯一键
    // 3.录音
    // 4.返回结果

    private MediaRecorder mMR = null;

    private String outDir = "";
    private String outName = "";
    /**
     * Full output file path, built from outDir and outName in initsys; stop, delFile and callBack
     * all work on this path.
     */
    private String outPath = "";
    private final String outExt = ".amr"; // 输出文件扩展名

    private AnimationDrawable anim = null;
    private final Handler handler = new Handler();
    private final JSONObject mResult = new JSONObject();
    private TextView mTitle = null;
    /**
     * Set when recording starts, so that getTimes can measure the duration when the user saves.
     */
    private long startTime = 0L;
    private Option callOptions = null;
    private BaseApp mApp = null;

    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        this.setContentView(R.layout.recorder);
        mApp = (BaseApp) getApplication();
        callOptions = Option.parse(getIntent().getStringExtra("opts"));

        ImageView image = (ImageView) findViewById(R.id.recorder_doing);
        // The background of the recorder_doing view must be an AnimationDrawable, or this cast
        // throws.
        anim = (AnimationDrawable) image.getBackground();

        mTitle = (TextView) findViewById(R.id.titlebar_txt);
        Button backBtn = (Button) findViewById(R.id.bar_button_left);
        backBtn.setVisibility(View.VISIBLE);
        backBtn.setText(R.string.buttonBack);
        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                stop();
                delFile();
                finish();
            }
        });

        ImageButton cancel = (ImageButton) findViewById(R.id.recorder_cancle);
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                callBack(-1); // 取消
            }
        });

        ImageButton save = (ImageButton) findViewById(R.id.recorder_save);
        save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View arg0) {
                callBack(1); // 保存
            }
        });

        try {
            initsys();
            // Posted so the animation starts after onCreate returns and the view is attached;
            // starting it inside onCreate may have no visible effect.
            handler.post(new Runnable() {
                @Override
                public void run() {
                    if (anim != null) {
                        anim.start();
                    }
                }
            });
            this.start();

        } catch (Exception e) {
            e.printStackTrace();
            // A failure while parsing or preparing is turned into a cancel result that carries the
            // error message.
            IUtils.jString(mResult, "message", e.getMessage());
            callBack(-1);
        }
    }

    // 初始化配置
    private void initsys() throws Exception {
        String options = getIntent().getStringExtra("opts");
        try {
            // A missing "path" or "name" key makes getString throw, and the error surfaces as the
            // parameter-error exception. An empty path falls back to Config.getTemp().
            JSONObject opts = new JSONObject(options);
            this.outDir = opts.getString("path");
            if (this.outDir.equals("")) {
                this.outDir = Config.getTemp();
            }
            // 检查是否以"/"结束
            if (!this.outDir.endsWith("/")) {
                // For example, "/sdcard/rec" becomes "/sdcard/rec/", so appending outName yields a
                // valid path.
                this.outDir = this.outDir + File.separator;
            }
            // 生成文件名：文件名为空时使用默认模板
            outName = opts.getString("name");
            // An empty name uses the "yyyyMMddhhmmss.amr" template; otherwise ".amr" is appended.
            // Either way the result passes through IUtils.unique.
            outName = outName.equals("") ? "yyyyMMddhhmmss.amr" : (outName + this.outExt);
            outName = IUtils.unique(outName);
            outPath = this.outDir + outName;
        } catch (Exception e) {
            throw new Exception("解释参数错误");
        }
    }

    // 开始录音
    public void start() throws IOException {
        startTime = new Date().getTime();
        mTitle.setText("正在录音...");
        // MediaRecorder requires this order: audio source, output format, encoder, output file,
        // prepare, then start. Calling these out of order throws IllegalStateException.
        mMR = new MediaRecorder();
        mMR.setAudioSource(MediaRecorder.AudioSource.MIC);
        mMR.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mMR.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mMR.setOutputFile(outPath);
        try {
            mMR.prepare();
        } catch (IllegalStateException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        mMR.start();
    }

    // 停止录音
    public void stop() {

        if (mMR != null) {
            try {
                mMR.stop();
            } catch (RuntimeException e) {
                // 未录到声音或未开始录音：文件不完整，删除
                e.printStackTrace();
                delFile();
            }
            // Released even when stop threw, and mMR is then cleared, so a repeated stop does
            // nothing.
            mMR.release();
        }
        mMR = null;
        if (anim != null && anim.isRunning()) {
            anim.stop();
        }
        mTitle.setText("录音");
    }

    private void callBack(final int code) {
        // Recording is stopped before the file is examined, so its size reflects the finished
        // recording.
        this.stop();
        finish();
        try {
            this.mResult.put("code", code);
            this.mResult.put("ext", outExt);
            // size starts as the number 0 and becomes a string length only on a successful save.
            this.mResult.put("size", 0);
            this.mResult.put("path", this.outPath);
            this.mResult.put("name", this.outName);
            this.mResult.put("icon", "");

            File mf = new File(this.outPath);
            // A cancel clears ext, path and name and deletes the file. A save whose file is
            // missing is turned into code -1 with a message.
            if (code == -1) {
                this.mResult.put("ext", "");
                this.mResult.put("path", "");
                this.mResult.put("name", "");
                mf.delete();
            } else {
                if (mf.exists() && mf.isFile()) {
                    this.mResult.put("times", this.getTimes());
                    this.mResult.put("size", "" + mf.length());
                } else {
                    this.mResult.put("code", -1);
                    this.mResult.put("message", "文件不存在[" + mf.getAbsolutePath() + "]");
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        String callbackid = callOptions.getString("callbackid");
        Object object = mApp.getObject(callbackid);
        // The result is delivered only if the object registered under callbackid is a WebActivity;
        // otherwise it is dropped.
        if (object instanceof WebActivity) {
            ((WebActivity) object).jsCallBack(callbackid, this.mResult);
        }

    }

    private void delFile() {
        File mf = new File(this.outPath);
        if (mf.exists()) {
            mf.delete();
        }
    }

    private String getTimes() {
        long endTime = new Date().getTime();
        long t = endTime - startTime; // 时间差
        // Splits the elapsed time into days, hours, minutes and seconds. For example, t =
        // 3,725,000 ms gives day 0, hour 1, min 2, ss 5. Days are left out of the returned text,
        // and each part is prefixed with "0" before IUtils.substr is applied.
        long day = t / (1000 * 60 * 60 * 24);
        long hour = (t / (1000 * 60 * 60)) - (day * 24);
        long min = ((t / (60 * 1000)) - (day * 24 * 60) - (hour * 60));
        long ss = (t / 1000 - (day * 24 * 60 * 60) - (hour * 60 * 60) - (min * 60));
        return IUtils.substr("0" + hour, -1, 2) + ":" + IUtils.substr("0" + min, -1, 2) + ":"
                + IUtils.substr("0" + ss, -1, 2);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The back key is treated as a cancel and consumed, so callBack(-1) alone decides how the
        // activity finishes.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            callBack(-1);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onDestroy() {
        // Runs however the activity ends, including the title-bar back path, which never sends a
        // result.
        mApp.removeObject(callOptions.getString("callbackid"));
        super.onDestroy();
    }

}
