/*
 * DownloadManager calls this on its download thread, only after a successful save.
 */
package app.media.list;

/**
 * Told the local path of a file once it is saved.
 */
public interface DownloadListener {
    void onDownloaded(String path);
}
