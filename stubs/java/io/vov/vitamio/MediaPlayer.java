package io.vov.vitamio;

/**
 * Stand-in for Vitamio's MediaPlayer (no registry serves Vitamio): the listener interfaces and
 * info codes the callers use, and the player object widget.VideoView hands to its listeners.
 */
public class MediaPlayer {

    public static final int MEDIA_INFO_BUFFERING_START = 701;
    public static final int MEDIA_INFO_BUFFERING_END = 702;

    public void setPlaybackSpeed(float speed) {
        // The stand-in plays at normal speed only, which is what the callers ask for.
    }

    public interface OnPreparedListener {
        void onPrepared(MediaPlayer mp);
    }

    public interface OnInfoListener {
        boolean onInfo(MediaPlayer mp, int what, int extra);
    }

    public interface OnBufferingUpdateListener {
        void onBufferingUpdate(MediaPlayer mp, int percent);
    }

    public interface OnSeekCompleteListener {
        void onSeekComplete(MediaPlayer mp);
    }
}
