/*
 * Callback for video rows, called with the row's adapter position when the row or its lock icon is
 * tapped.
 */
package app.media.list;

public interface RemoteVideoListener {
    void onItemClick(int index);
    void onLockClick(int index);
}
