/*
 * Building an instance starts the download at once on a new thread and writes it into
 * StoragePaths.localPhotoDir. The static listener is shared by every download and read only when
 * each one ends, and it is called on the download thread, not the main thread.
 */
package app.download;

import com.garvevel.cckit.CCKit;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import app.media.list.DownloadListener;
import app.storage.StoragePaths;
import app.util.AppLog;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads a photo the camera pushed (8025 on the heartbeat) into the photo folder on its own
 * thread, then tells the listener the saved file's path.
 */
public class DownloadManager {

    public static DownloadListener listener;

    public static void setListener(DownloadListener listener) {
        DownloadManager.listener = listener;
    }

    public DownloadManager(final String url) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                File file = new File(StoragePaths.localPhotoDir, url.substring(url.lastIndexOf('/') + 1));
                try (Response response = CCKit.getInstance().getOkHttpClient()
                        .newCall(new Request.Builder().url(url).build()).execute();
                     InputStream in = response.body().byteStream();
                     OutputStream out = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    AppLog.e("DownloadManager", "download failed: " + e);
                    // A failed or partial transfer removes the file, so no truncated photo is
                    // left, and the listener is not told.
                    file.delete();
                    return;
                }
                if (listener != null) {
                    listener.onDownloaded(file.getAbsolutePath());
                }
            }
        }).start();
    }
}
