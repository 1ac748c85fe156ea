/*
 * Puts a photo or video into the device gallery and reports the outcome through an optional
 * callback. On Android 10 and later saveToGallery copies the file into MediaStore itself, under
 * DCIM plus the app's local directory, and skips the copy when a row with the same name and folder
 * already exists. Earlier versions go through scanFiles: the paths and mime types are stored, the
 * shared scanner connection is opened, onMediaScannerConnected starts one scan per path, and
 * onScanCompleted counts the finished scans. After the last scan it disconnects, clears the batch
 * and reports success.
 */
package app.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;

import com.inseal.CarDVR.R;
import com.yanzhenjie.nohttp.tools.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Adds media files to the gallery, through MediaStore on Android 10 and later, else through a media scan.
 */
public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient
{
    /**
     * Runs once connect has bound the scanner. Each path is paired with the mime type at the same
     * index, so mimeTypes must be at least as long as filePaths.
     */
    @Override
    public void onMediaScannerConnected()
    {
        AppLog.verbose("onMediaScannerConnected: " + filePaths.length);
        for (int i = 0; i < filePaths.length; i++)
        {
            connection.scanFile(filePaths[i], mimeTypes[i]);
        }
    }

    public interface MediaScannerCallback{
        void onSuccess();
        void onFailed();
    }

    /**
     * Created in the constructor and reused for every batch; disconnected after the last file of a
     * batch completes.
     */
    public MediaScannerConnection connection = null;
    public MediaScannerCallback callback;
    /**
     * These arrays hold the current batch from scanFiles until onScanCompleted has seen every
     * path, then they are set to null. A second scanFiles before that point replaces them.
     */
    public String[] filePaths;
    public String[] mimeTypes;
    /**
     * Counts completions in the current batch and is reset to 0 when it reaches filePaths.length.
     */
    public int scannedCount = 0;

    public MediaScanner(Context context)
    {
        this.connection = new MediaScannerConnection(context, this);
    }

    /**
     * Save a picture or video to gallery
     */
    public void saveToGallery(Context context, String mountPath, String mimeType){
        // On Android 10 and later, a mimeType containing "image" selects the images collection and
        // anything else selects the video collection. Older versions fall back to a media scan,
        // and its callback comes later from onScanCompleted.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            ContentResolver contentResolver = context.getContentResolver();
            String fileName = mountPath;
            // Only the last path segment becomes the display name, so "/a/b/IMG_1.jpg" becomes
            // "IMG_1.jpg". A bare name is used as it is.
            if(fileName.contains("/")){
                fileName = fileName.substring(fileName.lastIndexOf("/")+1);
            }

            // Folder relative to shared storage: DCIM followed by the app's local directory name.
            String relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_local_dir);
            Cursor cursor;
            if (mimeType.contains("image")) {
                if(relativePath == null){
                    relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_local_dir);
                }
                    // Rows with the same display name are fetched. A row counts as a duplicate
                    // only when its relative path also equals the target folder.
                    cursor = contentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Images.Media.DISPLAY_NAME + "=? ",
                            new String[]{fileName}, null);
                    if (cursor != null && cursor.getCount() > 0) {
                        while (cursor.moveToNext()) {
                            int columIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                            if (columIndex != -1) {
                                // The path is compared both with and without a trailing separator,
                                // so the stored relative path matches in either form. A duplicate
                                // is reported as success and the file is not copied again.
                                if ((relativePath + "/").equals(cursor.getString(columIndex)) || relativePath.equals(cursor.getString(columIndex))) {
                                    //已经存在
                                    cursor.close();
                                    if (callback != null) {
                                        callback.onSuccess();
                                    }
                                    return;
                                }
                            }
                        }
                    }

            } else {
                //的形式如：DCIM/getString(R.string.app_local_dir)
                if(relativePath == null){
                    relativePath = Environment.DIRECTORY_DCIM + File.separator + context.getString(R.string.app_local_dir);
                }
                // Same duplicate check as for images, run against the video collection.
                cursor = contentResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, null, MediaStore.Video.Media.DISPLAY_NAME + "=? ",
                        new String[]{fileName}, null);
                if (cursor != null && cursor.getCount() > 0) {
                    while (cursor.moveToNext()) {
                        int columIndex = cursor.getColumnIndex(MediaStore.MediaColumns.RELATIVE_PATH);
                        if (columIndex != -1) {
                            if ((relativePath + "/").equals(cursor.getString(columIndex)) || relativePath.equals(cursor.getString(columIndex))) {
                                //已经存在
                                cursor.close();
                                if (callback != null) {
                                    callback.onSuccess();
                                }
                                return;
                            }
                        }
                    }
                }
            }
            // Reached only when no duplicate was found, so the query cursor is still open here.
            if (cursor != null) {
                cursor.close();
            }
            // The new row gets the name, the mime type as given and the target folder. The file's
            // bytes are then written through the URI that the insert returns.
            ContentValues galleryValue = new ContentValues();
            galleryValue.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName);
            if (mimeType.contains("image")) {
                galleryValue.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            } else {
                galleryValue.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
            }
            galleryValue.put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath);
            Uri itemUri;
            if (mimeType.contains("image")) {
                itemUri = contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, galleryValue);
            } else {
                itemUri = contentResolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, galleryValue);
            }
            // A null URI means the insert failed, so nothing is copied and failure is reported.
            if (itemUri == null) {
                if (callback != null) {
                    callback.onFailed();
                }
                return;
            }
            OutputStream outputStream = null;
            FileInputStream fis = null;
            try {
                outputStream = contentResolver.openOutputStream(itemUri);
                // A FileNotFoundException from opening the source is an IOException, so it also
                // lands in the catch below and removes the new row.
                fis = new FileInputStream(new File(mountPath));
                if (outputStream != null) {
                    FileUtils.copy(fis, outputStream);
                } else {
                    if (callback != null) {
                        callback.onFailed();
                    }
                    return;
                }
                if (callback != null) {
                    callback.onSuccess();
                }
            } catch (IOException e) {
                e.printStackTrace();
                // The row inserted above holds no copy, so it is removed.
                contentResolver.delete(itemUri, null, null);
                if (callback != null) {
                    callback.onFailed();
                }
            } finally {
                // Both streams are closed on every path, including the early return when no output
                // stream was opened.
                IOUtils.closeQuietly(outputStream);
                IOUtils.closeQuietly(fis);
            }
        } else {
            // Runs a one-file batch; success is signalled from onScanCompleted once the scanner
            // finishes.
            this.scanFiles(new String[]{mountPath}, new String[]{mimeType});
        }
    }

    /**
     * Scan files
     */
    public void scanFiles(String[] filePaths, String[] mimeTypes)
    {
        // The arrays are stored before connect because onMediaScannerConnected reads them when the
        // connection comes up.
        this.filePaths = filePaths;
        this.mimeTypes = mimeTypes;
        connection.connect();
        AppLog.verbose("filePaths: " + filePaths);
    }

    public void setCallback(MediaScannerCallback callback) {
        this.callback = callback;
    }

    /**
     * scaned callback
     */
    @Override
    public void onScanCompleted(String path, Uri uri)
    {
        scannedCount++;
        AppLog.verbose("onScanCompleted: " + scannedCount + " path " + filePaths.length);
        // The batch ends only after its last file. With three paths, the third completion
        // disconnects, clears the batch and calls onSuccess once.
        if (scannedCount == filePaths.length)
        {
            connection.disconnect();
            scannedCount = 0;
            filePaths = null;
            mimeTypes = null;
            if (callback != null) {
                callback.onSuccess();
            }
        }
    }
}
