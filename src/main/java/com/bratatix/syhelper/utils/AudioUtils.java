/*
 * Records microphone audio as AMR into a timestamped file under ZSYHelperFolder on external
 * storage, plays that file or a URL, and reports play completion, recording timeouts and sound
 * levels to an optional listener. The constructor fixes the file path once, so every recording of
 * one instance goes to the same file, which getAudioFile, getAudioDuration and startPlaying() then
 * read. URL playback prepares on worker threads; the counter mPlays, read and changed under the
 * instance lock, lets only the newest start become mPlayer, and each stop or release call makes
 * any stream still loading be discarded. A main-looper handler swaps an ImageView's background
 * between an animation while playing and a still image once done.
 */
package com.bratatix.syhelper.utils;

import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.ImageView;

import com.bratatix.syhelper.R;

import java.io.File;

public class AudioUtils {
    /**
     * Path of the recording, fixed by the constructor as the external storage root,
     * ZSYHelperFolder, then the creation time in milliseconds plus .amr; every recording and local
     * play of this instance uses it.
     */
    private String mFileName = null;

    /**
     * Current recorder; it becomes null after stopRecording, release or a failed prepare, and that
     * null is what ends the level polling in updateMicStatus.
     */
    private MediaRecorder mRecorder = null;

    /**
     * Player that is playing or played last; set by startPlaying() and startIfLatest, released and
     * nulled by the stop and release calls.
     */
    private MediaPlayer mPlayer = null;

    private static final String ZSYHELPER_FOLDER = "ZSYHelperFolder";

    private OnAudioUtisListener onAudioUtisListener = null;

    /**
     * Chains to the no-argument constructor first, so the folder and the file path exist before
     * the listener is stored.
     */
    public AudioUtils(OnAudioUtisListener onAudioUtisListener) {
        this();
        this.onAudioUtisListener = onAudioUtisListener;
    }

    /**
     * Creates the folder only when absent, then names the file after the current time in
     * milliseconds; a recorder is built up front for startRecording() to reuse.
     */
    public AudioUtils() {
        File file = new File(Environment.getExternalStorageDirectory() + File.separator + ZSYHELPER_FOLDER + "");
        if (!file.exists()) {
            file.mkdir();
        }
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ZSYHELPER_FOLDER + File.separator + System.currentTimeMillis() + ".amr";
        mRecorder = new MediaRecorder();
    }

    /**
     * Reuses the recorder from the constructor, or builds one after a stop nulled it.
     * MediaRecorder needs this order: audio source, then output format, then file and encoder, all
     * before prepare and start. Unlike startRecording(int) it sets no maximum duration and polls
     * no levels.
     */
    public void startRecording() {
        SYLog.i("", "starting recording...");
        if (mRecorder == null) {
            mRecorder = new MediaRecorder();
        }
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        try {
            mRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            SYLog.e("", "recording failed");
            // Not started: the recorder goes, so stopRecording() has nothing to stop.
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mRecorder.start();
    }

    /* 测试是否有录音的权限 */
    public void getAudioPermission() {
        // Probes the microphone on a background thread by recording to a separate test.amr and
        // stopping at once; the outcome is only logged and nothing is reported to the caller.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Local recorder that shadows the field, so the probe never disturbs an instance
                // recording.
                MediaRecorder mRecorder = new MediaRecorder();
                try {
                    mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
                    mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
                    String tmp = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + ZSYHELPER_FOLDER + File.separator + "test.amr";
                    mRecorder.setOutputFile(tmp);
                    mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
                    mRecorder.prepare();
                    mRecorder.start();
                    SYLog.i("", "stopping recording...");
                    if (mRecorder != null) {
                        mRecorder.stop();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Also when the probe is refused or stop() finds nothing recorded.
                    mRecorder.release();
                }
            }
        }).start();
    }

    /**
     * Always starts from a fresh recorder, releasing any older one first. The duration is in
     * milliseconds, as setMaxDuration takes it; when it is reached the info listener stops
     * recording and calls onTimeOut. Levels are sampled at once and then every SPACE ms for as
     * long as mRecorder is not null.
     */
    public void startRecording(int duration) {
        SYLog.i("", "starting recording...");
        if (mRecorder != null) {
            mRecorder.release(); // the one built with the instance, or one an earlier call left
        }
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
        mRecorder.setMaxDuration(duration);

        try {
            mRecorder.prepare();
        } catch (Exception e) {
            e.printStackTrace();
            SYLog.e("", "recording failed");
            // Not started: the recorder goes, so no levels are polled and stopRecording() has
            // nothing to stop.
            mRecorder.release();
            mRecorder = null;
            return;
        }
        mRecorder.start();
        // At the limit, stopRecording nulls mRecorder before the pending poll is removed, so a
        // poll that is already running cannot schedule another one.
        mRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
            @Override
            public void onInfo(MediaRecorder mediaRecorder, int what, int arg2) {
                switch (what) {
                    case MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED:// 达到指定的录制时间后
                        SYLog.v("devtag", "--------------------- >>>> 录音超时！");
                        stopRecording();
                        //停止监听分贝值
                        mHandler.removeCallbacks(mUpdateMicStatusTimer);
                        if (onAudioUtisListener != null) {
                            onAudioUtisListener.onTimeOut();
                        }
                        break;
                    default:
                        break;
                }
            }
        });
        // 开始监听分贝
        updateMicStatus();
    }

    /**
     * A second call does nothing because mRecorder is already null. The RuntimeException from stop
     * is caught so that release still runs, and the next startRecording() builds a new recorder.
     */
    public void stopRecording() {
        SYLog.i("", "stopping recording...");
        if (mRecorder != null) {
            try {
                mRecorder.stop();
            } catch (RuntimeException e) {
                e.printStackTrace(); // stopped right after start: nothing was recorded
            }
            mRecorder.release();
            mRecorder = null;
        }
    }

    /**
     * Prepares the recorded file on the caller's thread. If setDataSource or prepare throws, for
     * example when the file is missing, the player is dropped and no completion is reported. It
     * does not touch mPlays, so a URL stream that becomes ready later still releases this player
     * in startIfLatest.
     */
    public void startPlaying() {
        SYLog.i("", "starting playing...");
        if (mPlayer != null) {
            mPlayer.release(); // the clip of an earlier tap
        }
        mPlayer = new MediaPlayer();
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mediaPlayer) {
                if (onAudioUtisListener != null) {
                    onAudioUtisListener.onPlayCompletion(mediaPlayer);
                }
            }
        });
        try {
            mPlayer.setDataSource(mFileName);
            mPlayer.prepare();
            mPlayer.start();
        } catch (Exception e) {
            SYLog.e("", "playing failed");
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Counts the url plays and the stops: a stream that is ready only after a later start or stop
     * is released unplayed.
     */
    private int mPlays = 0;

    /**
     * Prepares the url on a new thread so the caller does not block; the player becomes mPlayer
     * when it starts.
     */
    public synchronized void startPlaying(final String url) {
        SYLog.i("", "starting playing...");
        // Example: two quick calls take play 1 and play 2, leaving mPlays at 2. If stream 1
        // finishes preparing last, it fails the check in startIfLatest and is released unplayed.
        final int play = ++mPlays;
        new Thread(new Runnable() {
            @Override
            public void run() {
                // Each call builds its own player, so several streams may prepare at the same
                // time; only the one that passes startIfLatest is kept.
                MediaPlayer player = new MediaPlayer();
                player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (onAudioUtisListener != null) {
                            onAudioUtisListener.onPlayCompletion(mediaPlayer);
                        }
                    }
                });
                try {
                    player.setDataSource(url);
                    player.prepare();
                    if (startIfLatest(play, player)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SYLog.e("", "playing failed");
                }
                // Reached after a lost race or an exception. The player never became mPlayer, so
                // this thread still owns it and must free it.
                player.release();
            }
        }).start();
    }

    /**
     * Starts the prepared player as mPlayer, unless another start or a stop came while it loaded.
     */
    private synchronized boolean startIfLatest(int play, MediaPlayer player) {
        // Runs under the instance lock. The comparison and the swap therefore cannot interleave
        // with stopPlaying, release or a new start call, each of which also bumps mPlays.
        if (play != mPlays) {
            return false;
        }
        if (mPlayer != null) {
            mPlayer.release(); // the clip before, played to its end
        }
        mPlayer = player;
        mPlayer.start();
        return true;
    }

    /**
     * Resource id for the background shown while playing; 0 selects voice_anim_drawable.
     */
    int animationDrawable = 0;

    public void setAnimationDrawable(int animationDrawable) {
        this.animationDrawable = animationDrawable;
    }

    /**
     * Resource id for the background restored when playing ends; 0 selects home_voice_licon6.
     */
    int backgroundDrawable = 0;

    public void setBackgroundDrawable(int backgroundDrawable) {
        this.backgroundDrawable = backgroundDrawable;
    }

    /**
     * Runs on the main thread, because the messages are sent from worker threads and player
     * callbacks but change views. playComleted stops the running animation and, when the message
     * carries a view, restores that view's idle background. playStarted installs the animation
     * background on the view and starts it.
     */
    Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // If no animation was ever started, a completion message leaves the view unchanged.
            if (playComleted == msg.what) {
                if (rocketAnimation != null) {
                    rocketAnimation.stop();
                    Object obj = msg.obj;
                    if (obj != null) {
                        ImageView imageView = (ImageView) obj;
                        if (backgroundDrawable == 0) {
                            imageView.setBackgroundResource(R.drawable.home_voice_licon6);
                        } else {
                            imageView.setBackgroundResource(backgroundDrawable);
                        }
                    }
                }
            } else if (playStarted == msg.what) {
                Object obj = msg.obj;
                if (obj != null) {
                    ImageView imageView = (ImageView) obj;
                    if (animationDrawable == 0) {
                        imageView.setBackgroundResource(R.drawable.voice_anim_drawable);
                    } else {
                        imageView.setBackgroundResource(animationDrawable);
                    }
                    // The cast requires the background resource to be an animation-list; any other
                    // drawable would throw ClassCastException here.
                    rocketAnimation = (AnimationDrawable) imageView.getBackground();
                    rocketAnimation.start();
                }
            }
        }
    };
    /**
     * Only the animation started last is tracked, so a completion stops it whichever view the
     * message names.
     */
    AnimationDrawable rocketAnimation;
    /**
     * What-codes read by handler; only their being distinct from each other matters here.
     */
    int playComleted = 110;
    int playStarted = 111;

    /**
     * playStarted is posted before prepare, so the animation runs while the stream loads;
     * completion posts playComleted for the same view. A stream that cannot be loaded completes
     * the same way, unless another start or a stop came meanwhile.
     */
    public synchronized void startPlaying(final String url, final ImageView imageView) {
        SYLog.i("", "starting playing...");
        final int play = ++mPlays;
        new Thread(new Runnable() {
            @Override
            public void run() {
                final MediaPlayer player = new MediaPlayer();
                // Held in a final local so the failure path below can call the same callback.
                final MediaPlayer.OnCompletionListener completion = new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        if (onAudioUtisListener != null) {
                            onAudioUtisListener.onPlayCompletion(mediaPlayer);
                        }
                        // handler carries the view update over to the main thread, whatever thread
                        // runs this callback.
                        Message message = handler.obtainMessage(playComleted, imageView);
                        message.sendToTarget();
                    }
                };
                player.setOnCompletionListener(completion);
                try {
                    Message message = handler.obtainMessage(playStarted, imageView);
                    message.sendToTarget();
                    player.setDataSource(url);
                    player.prepare();
                    if (startIfLatest(play, player)) {
                        return;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    SYLog.e("", "playing failed");
                    // Posted to the main thread and checked there, so a start or stop that came in
                    // the meantime suppresses this substitute completion.
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (play == mPlays) {
                                completion.onCompletion(player);
                            }
                        }
                    });
                }
                player.release();
            }
        }).start();
    }

    public synchronized void stopPlaying() {
        SYLog.i("", "stopping playing...");
        // playComleted is sent without a view, so the animation stops but no background is reset.
        mPlays++; // a stream still loading is not played
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            handler.sendEmptyMessage(playComleted);
        }
    }

    /**
     * Works like stopPlaying(), but passes the view along so its idle background is restored.
     */
    public synchronized void stopPlaying(ImageView imageView) {
        SYLog.i("", "stopping playing...");
        mPlays++; // a stream still loading is not played
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
            Message message = handler.obtainMessage(playComleted, imageView);
            message.sendToTarget();
        }
    }

    /**
     * Synchronized because worker threads swap mPlayer in startIfLatest.
     */
    public synchronized boolean isPlaying() {
        return mPlayer == null ? false : mPlayer.isPlaying();
    }

    /**
     * Releases the recorder and the player without stopping them, and sends no playComleted
     * message, unlike the stop calls.
     */
    public synchronized void release() {
        mPlays++; // a stream still loading is not played
        if (mRecorder != null) {
            mRecorder.release();
            mRecorder = null;
        }

        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
    }

    /**
     * Returns null when there is no path, or when File.length() gives 0, which is the case for an
     * empty file and for one that does not exist, such as before any recording.
     */
    public File getAudioFile() {
        File file = null;
        if (mFileName != null) {
            file = new File(mFileName);

            if (file.length() <= 0) {
                file = null;
            }
        }

        return file;
    }

    public String getAudioPath() {
        return mFileName;
    }

    public String getmFileName() {
        return mFileName;
    }

    /**
     * Last duration read, in seconds; it is never reset, so a failed read returns the previous
     * value, or 0 if none.
     */
    int duration = 0;

    /**
     * Prepares a throwaway player on the caller's thread only to read the length; integer division
     * truncates milliseconds to whole seconds, so 2999 ms gives 2.
     */
    public int getAudioDuration() {
        if (mFileName == null) {
            SYLog.i(getClass().getSimpleName(), "file name=>" + mFileName);
        } else {
            MediaPlayer player = new MediaPlayer();
            try {
                // 设置多媒体数据来源
                player.setDataSource(mFileName);
                // 同步准备，之后才能读取时长
                player.prepare();
                duration = player.getDuration() / 1000;
            } catch (Exception e) {
                e.printStackTrace();
            }
            player.release(); // it only read the duration
            SYLog.i(getClass().getSimpleName(), "duration: " + duration);
        }
        return duration;
    }

    /*************************************************************
     * 分贝值检测
     ************************************************************/


    private int BASE = 600;
    /**
     * SPACE is in milliseconds, as postDelayed takes it; BASE above is the amplitude that maps to
     * 0 dB.
     */
    private int SPACE = 200;// 间隔取样时间

    /**
     * new Handler() binds to the looper of the thread that builds this object, which must have
     * one; the level polls run there.
     */
    private final Handler mHandler = new Handler();
    private Runnable mUpdateMicStatusTimer = new Runnable() {
        @Override
        public void run() {
            updateMicStatus();
        }
    };

    /**
     * Converts the peak amplitude since the previous getMaxAmplitude call to
     * 20·log10(amplitude/BASE). For example, 6000 gives 20 dB, and any value up to 600 gives 0.
     * The method then schedules itself again after SPACE ms.
     */
    private void updateMicStatus() {
        if (mRecorder != null) {
            double ratio = (double) mRecorder.getMaxAmplitude() / BASE;
            double db = 0;// 分贝
            if (ratio > 1)
                db = 20 * Math.log10(ratio);
            SYLog.d("devtag", "分贝值：" + db);
            if (onAudioUtisListener != null) {
                onAudioUtisListener.onAmplitude((int) db);
            }
            mHandler.postDelayed(mUpdateMicStatusTimer, SPACE);
        }
    }

    /**
     * All three startPlaying variants report onPlayCompletion; onTimeOut and onAmplitude come only
     * from startRecording(int).
     */
    public interface OnAudioUtisListener {
        public void onPlayCompletion(MediaPlayer mediaPlayer);

        public void onTimeOut();

        public void onAmplitude(int amplitude);
    }
}
