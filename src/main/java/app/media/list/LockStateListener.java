/*
 * A single-method callback that receives each pushed status as its raw text.
 */
package app.media.list;

/**
 * Told each status the camera pushes on the heartbeat (Cmd 3020).
 */
public interface LockStateListener {
    void onStatusChanged(String status);
}
