package com.dfsx.videoijkplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.FrameLayout;

import java.io.File;

import tv.danmaku.ijk.media.player.IMediaPlayer;

/**
 * Stand-in for dfsx's VideoPlayView, an ijkplayer view (no registry serves it). A renderer: it
 * draws nothing, keeps the path, the playing state and the position, and calls the listeners the
 * code sets. The short names are the ones the callers use: u isPlaying, B play a path, v
 * configuration change, D stop, y release, w destroy, x pause, A start/resume, z seekTo; h_2.a is
 * "prepared", i_2.e is "error".
 * Opening a path (setVideoPath, or B which also starts play) posts h_2.a() to the main thread.
 * A null or empty path, or a local path (no "://") whose file does not exist, posts
 * i_2.e(null, 1, 0) instead, and nothing plays. The duration of an existing local file is read
 * with MediaMetadataRetriever; it is 0 for a URL or when unreadable. While playing, the position
 * runs with SystemClock.uptimeMillis, up to the duration when that is known; reaching it ends play.
 */
public class VideoPlayView extends FrameLayout {

    /** Told when the opened path is ready. */
    public interface h_2 {
        void a();
    }

    /** Told when the path cannot be played; the player argument is null. */
    public interface i_2 {
        void e(IMediaPlayer player, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private h_2 preparedListener;
    private i_2 playerController;
    private String path;
    private boolean playable;
    private boolean playing;
    private int duration;
    /** The position when play last started or stopped. */
    private int position;
    private long playStart;

    public VideoPlayView(Context context) {
        super(context);
    }

    public void setShowContoller(boolean show) {
        // The stand-in draws no controller.
    }

    public void setPlayBack(boolean playBack) {
        // Live and recorded sources are handled alike.
    }

    public void setPlayerController(i_2 controller) {
        playerController = controller;
    }

    public void setOnPreparedListener(h_2 listener) {
        preparedListener = listener;
    }

    public void setVideoPath(String videoPath) {
        open(videoPath, false);
    }

    public void B(String url) {
        open(url, true);
    }

    private void open(String newPath, boolean play) {
        handler.removeCallbacksAndMessages(null);
        path = newPath;
        position = 0;
        playable = newPath != null && newPath.length() > 0
                && (newPath.contains("://") || new File(newPath).exists());
        duration = playable && !newPath.contains("://") ? readDuration(newPath) : 0;
        playing = play && playable;
        playStart = SystemClock.uptimeMillis();
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (playable) {
                    if (preparedListener != null) {
                        preparedListener.a();
                    }
                } else if (playerController != null) {
                    playerController.e(null, 1, 0);
                }
            }
        });
    }

    private static int readDuration(String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file);
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? 0 : Integer.parseInt(ms);
        } catch (RuntimeException e) {
            return 0;
        } finally {
            try {
                retriever.release();
            } catch (Exception e) {
                // ignored
            }
        }
    }

    /** Brings the position up to now and ends play at the known duration. */
    private void advance() {
        if (!playing) {
            return;
        }
        long now = SystemClock.uptimeMillis();
        position += (int) (now - playStart);
        playStart = now;
        if (duration > 0 && position >= duration) {
            position = duration;
            playing = false;
        }
    }

    public boolean u() {
        advance();
        return playing;
    }

    public int getDuration() {
        return duration;
    }

    public int getCurrentPosition() {
        advance();
        return position;
    }

    public void v(Configuration newConfig) {
        // The view fills its parent in both orientations; nothing to redo.
    }

    public void A() {
        advance();
        if (playable && !playing) {
            playing = true;
            playStart = SystemClock.uptimeMillis();
        }
    }

    public void x() {
        advance();
        playing = false;
    }

    public void z(int ms) {
        advance();
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
    }

    public void D() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        position = 0;
    }

    public void y() {
        D();
        path = null;
        playable = false;
        duration = 0;
    }

    public void w() {
        y();
        preparedListener = null;
        playerController = null;
    }
}
