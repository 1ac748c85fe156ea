package io.vov.vitamio.widget;

import android.content.Context;
import android.media.MediaMetadataRetriever;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import io.vov.vitamio.MediaPlayer;

import java.io.File;
import java.util.HashMap;

/**
 * Stand-in for Vitamio's VideoView (no registry serves Vitamio). A renderer: it draws nothing,
 * keeps the path, the playing state and the position, and calls the listeners the code sets, all
 * posted to the main thread. setVideoPath posts onPrepared; for a stream (a path with "://") it
 * then reports buffering: onInfo(MEDIA_INFO_BUFFERING_START), onBufferingUpdate(100),
 * onInfo(MEDIA_INFO_BUFFERING_END). seekTo posts onSeekComplete. Nothing plays until start.
 * The duration of an existing local file or of a stream is read with MediaMetadataRetriever;
 * otherwise, or when that fails, it is -1 (unknown). While playing, the position runs with
 * SystemClock.uptimeMillis, up to the duration when that is known; reaching it ends play.
 */
public class VideoView extends FrameLayout {

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final MediaPlayer player = new MediaPlayer();
    private MediaPlayer.OnPreparedListener preparedListener;
    private MediaPlayer.OnInfoListener infoListener;
    private MediaPlayer.OnBufferingUpdateListener bufferingListener;
    private MediaPlayer.OnSeekCompleteListener seekCompleteListener;
    private String path;
    private boolean playing;
    private boolean buffering;
    private long duration = -1;
    /** The position when play last started or stopped. */
    private long position;
    private long playStart;

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
        preparedListener = listener;
    }

    public void setOnInfoListener(MediaPlayer.OnInfoListener listener) {
        infoListener = listener;
    }

    public void setOnBufferingUpdateListener(MediaPlayer.OnBufferingUpdateListener listener) {
        bufferingListener = listener;
    }

    public void setOnSeekCompleteListener(MediaPlayer.OnSeekCompleteListener listener) {
        seekCompleteListener = listener;
    }

    public void setBufferSize(int bufferSize) {
        // Nothing is buffered by the stand-in.
    }

    public void setVideoPath(String videoPath) {
        handler.removeCallbacksAndMessages(null);
        path = videoPath;
        playing = false;
        buffering = false;
        position = 0;
        final boolean stream = videoPath.contains("://");
        duration = stream || new File(videoPath).exists() ? readDuration(videoPath) : -1;
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (preparedListener != null) {
                    preparedListener.onPrepared(player);
                }
                if (stream) {
                    reportBuffering();
                }
            }
        });
    }

    private void reportBuffering() {
        buffering = true;
        if (infoListener != null) {
            infoListener.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_START, 0);
        }
        if (bufferingListener != null) {
            bufferingListener.onBufferingUpdate(player, 100);
        }
        buffering = false;
        if (infoListener != null) {
            infoListener.onInfo(player, MediaPlayer.MEDIA_INFO_BUFFERING_END, 0);
        }
    }

    private static long readDuration(String file) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            if (file.contains("://")) {
                retriever.setDataSource(file, new HashMap<String, String>());
            } else {
                retriever.setDataSource(file);
            }
            String ms = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            return ms == null ? -1 : Long.parseLong(ms);
        } catch (RuntimeException e) {
            return -1;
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
        position += now - playStart;
        playStart = now;
        if (duration >= 0 && position >= duration) {
            position = duration;
            playing = false;
        }
    }

    public void start() {
        advance();
        if (path != null && !playing) {
            playing = true;
            playStart = SystemClock.uptimeMillis();
        }
    }

    public void resume() {
        start();
    }

    public void pause() {
        advance();
        playing = false;
    }

    public boolean isPlaying() {
        advance();
        return playing;
    }

    public boolean isBuffering() {
        return buffering;
    }

    public void seekTo(long ms) {
        advance();
        position = Math.max(0, duration >= 0 ? Math.min(ms, duration) : ms);
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (seekCompleteListener != null) {
                    seekCompleteListener.onSeekComplete(player);
                }
            }
        });
    }

    public long getCurrentPosition() {
        advance();
        return position;
    }

    public long getDuration() {
        return duration;
    }
}
