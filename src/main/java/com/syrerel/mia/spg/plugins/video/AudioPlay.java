/*
 * Plays a single audio file on a worker thread and reports the outcome to a listener. A path that
 * does not start with "http" (which also matches "https") is prefixed with Config.getWeb(). If
 * MediaPlayer.create fails, or playback reports an error, the listener gets "-1" and the shared
 * message. When playback completes, the player is stopped and released and the listener gets "1".
 * Results pass through a Handler, so the callback runs on the thread that built the AudioPlay
 * rather than on the worker thread.
 */
package com.syrerel.mia.spg.plugins.video;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;

import com.syrerel.mia.spg.Config;
import com.syrerel.mia.spg.libs.Logs;

public class AudioPlay implements Runnable {
    public interface AudioPlayListener {
        void callback(String code, String message);
    }

    private AudioPlayListener mListener = new AudioPlayListener() {

        @Override
        public void callback(String code, String message) {
            Logs.d(code + "=" + message);

        }

    };

    private final Context context;
    private MediaPlayer mP = null;

    private String mAudioFile = "";
    /**
     * Set only on the failure paths, so a completion callback carries an empty string.
     */
    private String message = "";

    public AudioPlay(final Context ctx, final String file,
            final AudioPlayListener aplistener) {
        this.context = ctx;
        this.mListener = aplistener;
        this.mAudioFile = file;
    }

    /**
     * Must be called from a thread with a Looper, because the Handler field binds to the
     * constructing thread.
     */
    public static AudioPlay play(final Context ctx, final String audiofile,
            final AudioPlayListener aplistener) {
        AudioPlay mAp = new AudioPlay(ctx, audiofile, aplistener);
        new Thread(mAp).start();
        return mAp;
    }

    @Override
    public void run() {
        if (!mAudioFile.startsWith("http")) {
            mAudioFile = Config.getWeb() + mAudioFile;
        }
        mP = MediaPlayer.create(this.context, Uri.parse(mAudioFile));
        if (mP == null) {
            message = "播放出现异常...";
            handler.sendEmptyMessage(-1);
            return;
        }

        this.mP.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(final MediaPlayer mp) {
                mP.stop();
                mP.release();
                handler.sendEmptyMessage(1);
            }
        });

        this.mP.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                mP.release();
                message = "播放出现异常...";
                handler.sendEmptyMessage(-1);
                // 已处理：不再回调 onCompletion
                return true;
            }
        });

        mP.start();
    }

    /**
     * The message's what value (1 or -1) becomes the code string given to the listener.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(final Message msg) {
            mListener.callback(String.valueOf(msg.what), message);
        }
    };

}
