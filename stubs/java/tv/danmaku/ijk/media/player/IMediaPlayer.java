package tv.danmaku.ijk.media.player;

/**
 * Stand-in for ijkplayer's IMediaPlayer (no registry serves it): only a parameter type of
 * VideoPlayView.PlayerController.onError; the callers use none of its members.
 */
public interface IMediaPlayer {
}
