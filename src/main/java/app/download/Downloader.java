/*
 * Downloads a list of camera media files over HTTP on a background thread, writes photos, parking
 * photos and videos into their local folders, and reports progress and outcomes as Handler
 * messages. run() walks the list in order: it checks free space, confines each destination path
 * with isInsideDir, streams the body to disk and then, for videos, saves a JPEG thumbnail through
 * saveBitmap, either from the in-memory bitmap or through requestThumbnail. cancel() may be called
 * from another thread, and the loops poll the shared volatile flag between files and between
 * reads. A static listener, shared by every instance, is told about each finished parking photo.
 */
package app.download;

import static app.storage.StoragePaths.localParkingPhotoDir;
import static app.storage.StoragePaths.localPhotoDir;
import static app.storage.StoragePaths.localVideoDir;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.garvevel.cckit.CCKit;
import com.garvevel.model.MediaFile;
import com.yanzhenjie.nohttp.rest.CacheMode;
import com.yanzhenjie.nohttp.rest.OnResponseListener;
import com.yanzhenjie.nohttp.rest.Request;
import com.yanzhenjie.nohttp.rest.Response;
import com.yanzhenjie.nohttp.tools.IOUtils;

import app.media.list.DownloadListener;
import app.util.AppLog;
import app.util.StorageUtil;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class Downloader extends Thread {

    /**
     * Held weakly so this thread does not keep the Handler alive; the raw type forces the cast in
     * run().
     */
    public WeakReference mHandler;
    /**
     * Volatile because cancel() runs on another thread while run() reads the flag in both loops;
     * run() also sets it on an I/O error to suppress the completion message.
     */
    public volatile boolean cancelled = false;
    public ArrayList<MediaFile> files;

    public Downloader(Handler mHandler, ArrayList<MediaFile> files) {
        this.mHandler = new WeakReference(mHandler);
        this.files = files;
    }

    /**
     * Static, so the last listener set applies to every Downloader instance.
     */
    public static DownloadListener listener;

    public static void setListener(DownloadListener listener) {
        Downloader.listener = listener;
    }

    /**
     * Truncates rather than rounds to at most two decimals by cutting the string form: 2.567 gives
     * "2.56", and 3.0 (string "3.0", too short for two decimals) takes the one-decimal branch and
     * stays "3.0".
     */
    public final String formatDecimal(Double number){
        StringBuilder sb = new StringBuilder();
        String str = String.valueOf(number);
        int index = str.indexOf(".");
        sb.delete(0, sb.length());

        if(index != -1){
            if(str.length() >= index + 3){
                sb.append(str.substring(0,index)).append(str.substring(index, index + 3));
                return sb.toString();
            }
            else {
                sb.append(str.substring(0,index)).append(str.substring(index, index + 2));
                return sb.toString();
            }
        }
        else {
            return sb.append(str).toString();
        }
    }

    public void cancel() {
        cancelled = true;
    }

    /**
     * Asynchronous; the bitmap is written only if the request succeeds with a non-null body, and
     * failures are silently ignored.
     */
    public final void requestThumbnail(MediaFile file) {

        Request<Bitmap> thumb = CCKit.getInstance().createImageRequest(file.url + "/?custom=1&cmd=4001");
        // Skips any cached copy and always goes to the network.
        thumb.setCacheMode(CacheMode.NONE_CACHE_REQUEST_NETWORK);
        CCKit.getInstance().addRequest(0, thumb, new OnResponseListener<Bitmap>() {
            @Override
            public void onStart(int what) {

            }

            @Override
            public void onSucceed(int what, Response<Bitmap> response) {
                AppLog.e("requestVideoThumbnail response");
                if (response.get() != null) {
                    saveBitmap(response.get(), file);
                }
            }

            @Override
            public void onFailed(int what, Response<Bitmap> response) {

            }

            @Override
            public void onFinish(int what) {

            }
        });
    }


    /**
     * Writes the thumbnail next to the video, named after mf.localName with its extension swapped
     * for .JPG; for example "clip.MOV" becomes localVideoDir/clip.JPG.
     */
    public final void saveBitmap(Bitmap bitmap, MediaFile mf){
        OutputStream os = null;
        try{
            String name = mf.name;
            String filePath;
            // The extension test reads mf.name, but the replacement is applied to mf.localName.
            if (name.contains(".MOV")) {
                filePath = localVideoDir + File.separator + mf.localName.replace(".MOV", ".JPG");
            } else if (name.contains(".mov")) {
                filePath = localVideoDir + File.separator + mf.localName.replace(".mov", ".JPG");
            } else if (name.contains(".mp4")) {
                filePath = localVideoDir + File.separator + mf.localName.replace(".mp4", ".JPG");
            } else if (name.contains(".MP4")) {
                filePath = localVideoDir + File.separator + mf.localName.replace(".MP4", ".JPG");
            } else {
                int index = mf.localName.lastIndexOf(".");
                filePath = localVideoDir + File.separator + mf.localName.substring(0, index) + ".JPG";
            }
            // Refuses to write if the resolved name escapes the video folder, for example through
            // ".." in localName.
            if (!isInsideDir(localVideoDir, filePath)) {
                AppLog.e("thumbnail path outside video folder:" + filePath);
                return;
            }
            os = new FileOutputStream(filePath);
            // Quality 100 keeps the JPEG at maximum quality.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            os.flush();
        }catch (FileNotFoundException e){
            e.printStackTrace();
        }catch (IOException e){
            e.printStackTrace();
        } finally {
            IOUtils.closeQuietly(os);
        }
    }

    /**
     * Resolves both paths canonically, so ".." and symlinks are collapsed, then walks up the
     * target's parents; it is true only when base is a strict ancestor, so a path equal to base
     * itself is rejected.
     */
    private static boolean isInsideDir(String baseDir, String path) throws IOException {
        File base = new File(baseDir).getCanonicalFile();
        File target = new File(path).getCanonicalFile();
        for (File f = target.getParentFile(); f != null; f = f.getParentFile()) {
            if (f.equals(base)) {
                return true;
            }
        }
        return false;
    }


    @Override
    public void run() {
        // The thread was built without a Runnable, so this call has no effect.
        super.run();

        Handler handler = (Handler) mHandler.get();
        HttpURLConnection conn = null;

        OutputStream os = null;
        BufferedInputStream is = null;
        Bundle b = new Bundle();
        File file = null;
        int progress = 0;
        int progressCounter = 0;
        boolean anySaved = false;
        boolean doesContinue  = false;
        try {

            int len = 0;
            int i = 0;
            byte buf[] = new byte[1024];
            long totalFreeSpace = 0;
            // The index i advances after each finished or skipped file; the low-space branch
            // leaves the loop instead.
            while (!cancelled && i < files.size()) {
                MediaFile mf = files.get(i);
                String path;
                String baseDir;
                String downloadUrl = mf.url;
                // Free space is re-read before each file until it first reaches the threshold, and
                // after that it is never checked again for the rest of the batch.
                if (!doesContinue) {
                    long threshold = 3000;
                    totalFreeSpace = StorageUtil.getAvailableSize();
                    AppLog.e("freeSpace:" + totalFreeSpace);
                    if (totalFreeSpace >= threshold) {
                        doesContinue = true;
                    }
                }

                int fileType = -1;
                // Below the threshold a file goes ahead only if at least 200 remains after it,
                // with mf.sizeMb in the units getAvailableSize() returns.
                if (doesContinue || totalFreeSpace - mf.sizeMb >= 200) {

                    // The match is case-sensitive: URLs containing "JPG" or "JPEG" are treated as
                    // photos, and anything else is treated as a video.
                    if (mf.url.contains("JPG") || mf.url.contains("JPEG")) {
                        if (mf.url.contains("PARKING_PHOTO")) {
                            fileType = 3;
                            File destinationDirParking = new File(localParkingPhotoDir);
                            if (!destinationDirParking.exists())
                                destinationDirParking.mkdirs();
                            baseDir = localParkingPhotoDir;
                            // Photos are named by mf.name, while videos below use mf.localName.
                            path = localParkingPhotoDir + File.separator + mf.name;
                        } else {
                            fileType = 1;
                            File destinationDir = new File(localPhotoDir);
                            if (!destinationDir.exists())
                                destinationDir.mkdirs();
                            baseDir = localPhotoDir;
                            path = localPhotoDir + File.separator + mf.name;
                        }
                    } else {
                        fileType = 0;
                        File destinationDir = new File(localVideoDir);
                        if (!destinationDir.exists())
                            destinationDir.mkdirs();

                        baseDir = localVideoDir;
                        path = localVideoDir + File.separator + mf.localName;
                        // 如果有HI流，路径先替换成高码流
                        if (mf.url.contains("LO.MOV")) {
                            downloadUrl = mf.url.replace("LO.MOV", "HI.MOV");
                        } else {
                            AppLog.w("Attention 不是双码流视频");
                        }
                    }

                    // A path that escapes its folder skips only this file; the batch goes on.
                    if (!isInsideDir(baseDir, path)) {
                        AppLog.e("download path outside target folder:" + path);
                        i++;
                        continue;
                    }

                    AppLog.e("download localPath:" + path);
                    file = new File(path);

                    if (!file.exists())
                        file.createNewFile();


                    AppLog.e("download localPath:" + path);
                    URL url = new URL(downloadUrl);

                    AppLog.e("***Download path:" + mf.url + ", size:" + mf.size);
                    conn = (HttpURLConnection) url.openConnection();

                    conn.setConnectTimeout(5000);
                    // A transfer that sends nothing for 5 s fails with an I/O error.
                    conn.setReadTimeout(5000);
                    conn.setRequestMethod("GET");

                    // Overwrite mode: a local copy already there is replaced.
                    os = new FileOutputStream(file, false);
                    conn.connect();

                    float fileSize;

                    String total;
                    // Photos take their total from Content-Length in megabytes (3,145,728 bytes
                    // gives "3.0"); videos use mf.sizeMb directly as that total.
                    if (fileType == 1 || fileType == 3) {
                        // 图片和停车照片
                        fileSize = conn.getContentLength() * 1f / 1024 / 1024;
                        // A missing Content-Length (-1) yields a negative total and percentages.
                        total = formatDecimal((double) fileSize);
                    } else {
                        // 回放记录video
                        fileSize = mf.sizeMb;
                        total = formatDecimal((double) fileSize);
                    }

                    is = new BufferedInputStream(conn.getInputStream(), 8192);

                    int currentLen = 0;
                    progressCounter = 0;
                    // Each read returns at most 1024 bytes; the loop stops early when cancel() is
                    // called, and the partial file is deleted below.
                    while (!cancelled && (len = is.read(buf)) != -1) {
                        AppLog.v("download len = " + len);
                        os.write(buf, 0, len);
                        currentLen += len;
                        progressCounter++;
                        // Photos report after every read, while videos report after every fifth
                        // read, roughly every 5 KB.
                        if (fileType == 1 || fileType == 3) {
                            double num = currentLen * 1f / 1024 / 1024;
                            String completed = formatDecimal(num);
                            b.putString("hasCompleted", completed);
                            b.putString("total", total);
                            // For example, 1.5 MB read of a 3.0 MB photo gives a percent of 50.
                            progress = (int) (num * 100 / fileSize);
                            b.putInt("percent", progress);
                            b.putInt("index", i + 1);
                            b.putInt("all", files.size());
                            Message msg = handler.obtainMessage();
                            msg.what = 0;
                            // The bundle is copied so later puts into the shared b do not alter
                            // messages already queued.
                            msg.setData(new Bundle(b));
                            msg.sendToTarget();
                            progressCounter = 0;
                        } else {
                            if (progressCounter >= 5) {
                                double num = currentLen * 1f / 1024 / 1024;
                                String completed = formatDecimal(num);
                                b.putString("hasCompleted", completed);
                                b.putString("total", total);
                                progress = (int) (num * 100 / fileSize);
                                b.putInt("percent", progress);
                                b.putInt("index", i + 1);
                                b.putInt("all", files.size());
                                Message msg = handler.obtainMessage();
                                msg.what = 0;
                                msg.setData(new Bundle(b));
                                msg.sendToTarget();
                                progressCounter = 0;
                            }
                        }
                    }

                    // 关闭连接
                    os.flush();
                    os.close();
                    // Nulling the streams and the connection keeps the finally block from closing
                    // or disconnecting them a second time.
                    os = null;
                    is.close();
                    is = null;
                    conn.disconnect();
                    conn = null;

                    if (cancelled) {
                        // drop the partially downloaded file
                        file.delete();
                    } else {
                        // Message 6 carries the file type in arg1 and mf.id in arg2.
                        handler.obtainMessage(6, fileType, mf.id).sendToTarget();
                        if (fileType == 0) {
                            // A thumbnail already attached to the MediaFile is saved directly;
                            // otherwise it is fetched from the device.
                            Bitmap thumbnail = mf.thumbnail;
                            if (thumbnail == null) {
                                AppLog.e("***Download video bitmap == null");
                                requestThumbnail(mf);
                            } else {
                                saveBitmap(thumbnail, mf);
                            }
                        }
                        if (fileType == 3) {
                            DownloadListener downloadListener = Downloader.listener;
                            if (downloadListener != null) downloadListener.onDownloaded(path);
                        }
                        // Set only for files that completed without cancellation; it drives
                        // message 7 in finally.
                        anySaved = true;
                    }

                    i++;

                } else {
                    // not enough free space left, stop downloading
                    handler.obtainMessage(5).sendToTarget();
                    // The break leaves cancelled false, so message 5 is followed by the completion
                    // message 1 or 2 in finally.
                    break;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
            // Marking the batch cancelled stops the finally block from sending a completion
            // message after this error report.
            cancelled = true;
            // The file deleted is the one last assigned to file, which may be partly written.
            if ((file != null) && file.exists()) {
                file.delete();
              }
            AppLog.e("-->download error:" + e.getMessage());
            b.putString("msg", e.getMessage());
            Message msg = handler.obtainMessage();
            msg.what = 4;
            // The error text goes out under key "msg", together with whatever progress keys b
            // already holds.
            msg.setData(b);
            msg.sendToTarget();
        }
        finally {

            if (!cancelled) {
                // The completion message differs by batch size: 2 for a single file, 1 otherwise.
                if (files.size() == 1)
                    handler.obtainMessage(2).sendToTarget();
                else
                    handler.obtainMessage(1).sendToTarget();
            }

            // Message 7 is sent whenever at least one file finished, even if the batch later
            // failed or was cancelled.
            if (anySaved)
                handler.obtainMessage(7).sendToTarget();


            try {
                // These are non-null only if an exception interrupted a transfer before the
                // explicit close.
                IOUtils.closeQuietly(os);
                IOUtils.closeQuietly(is);
                if (conn != null)
                    conn.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
