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
 * code sets.
 * Opening a path (setVideoPath, or play which also starts play) posts onPrepared() to the main
 * thread. A null or empty path, or a local path (no "://") whose file does not exist, posts
 * onError(null, 1, 0) to the player controller instead, and nothing plays. The duration of an existing local file is read
 * with MediaMetadataRetriever; it is 0 for a URL or when unreadable. While playing, the position
 * runs with SystemClock.uptimeMillis, up to the duration when that is known; reaching it ends play.
 */
public class VideoPlayView extends FrameLayout {

    /** Told when the opened path is ready. */
    public interface OnPreparedListener {
        void onPrepared();
    }

    /** Told when the path cannot be played; the player argument is null. */
    public interface PlayerController {
        void onError(IMediaPlayer player, int what, int extra);
    }

    private final Handler handler = new Handler(Looper.getMainLooper());
    private OnPreparedListener preparedListener;
    private PlayerController playerController;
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

    public void setPlayerController(PlayerController controller) {
        playerController = controller;
    }

    public void setOnPreparedListener(OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setVideoPath(String videoPath) {
        open(videoPath, false);
    }

    public void play(String url) {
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
                        preparedListener.onPrepared();
                    }
                } else if (playerController != null) {
                    playerController.onError(null, 1, 0);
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

    public boolean isPlaying() {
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

    public void onChanged(Configuration newConfig) {
        // The view fills its parent in both orientations; nothing to redo.
    }

    public void start() {
        advance();
        if (playable && !playing) {
            playing = true;
            playStart = SystemClock.uptimeMillis();
        }
    }

    public void pause() {
        advance();
        playing = false;
    }

    public void seekTo(int ms) {
        advance();
        position = Math.max(0, duration > 0 ? Math.min(ms, duration) : ms);
    }

    public void stop() {
        handler.removeCallbacksAndMessages(null);
        playing = false;
        position = 0;
    }

    public void release() {
        stop();
        path = null;
        playable = false;
        duration = 0;
    }

    public void onDestroy() {
        release();
        preparedListener = null;
        playerController = null;
    }
}
