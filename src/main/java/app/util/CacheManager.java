/*
 * Both operations use the same list from cacheDirs: the internal cache folder, plus the external
 * one when the device has it. getCacheSize walks the folders recursively on the calling thread.
 * clearCache deletes on a background thread and reports back through a main-looper Handler, once
 * per folder.
 */
package app.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.List;

/**
 * The app's cache: the internal and the external cache folders. getCacheSize gives their size in
 * MB ("1.2MB", "0MB"); clearCache deletes what they hold.
 */
public class CacheManager {

    public interface CacheCallback {
        /** Runs on the UI thread; 100 means the clear is done. */
        void onProgress(int progress);
    }

    public static String getCacheSize(Context context) throws Exception {
        long size = 0;
        for (File dir : cacheDirs(context)) {
            size += sizeOf(dir);
        }
        // Bytes become MB rounded half up to two places, then lose trailing zeros. 1258291 bytes
        // is 1.20, printed "1.2MB"; 5 bytes rounds to 0.00 and is reported as "0MB".
        BigDecimal mb = new BigDecimal(size).divide(new BigDecimal(1024 * 1024), 2, RoundingMode.HALF_UP);
        if (mb.signum() == 0) {
            return "0MB";
        }
        return mb.stripTrailingZeros().toPlainString() + "MB";
    }

    public static void clearCache(Context context, final CacheCallback callback) {
        final List<File> dirs = cacheDirs(context);
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < dirs.size(); i++) {
                    // Only a folder's contents are deleted, not the cache folder itself; a folder
                    // whose listing gives null is skipped.
                    File[] children = dirs.get(i).listFiles();
                    if (children != null) {
                        for (File child : children) {
                            delete(child);
                        }
                    }
                    // Progress is the share of folders done, so with two folders the callback gets
                    // 50, then 100. Failed deletions are only logged, so 100 does not mean
                    // everything was removed.
                    post(handler, callback, (i + 1) * 100 / dirs.size());
                }
                // With no folder the loop never posts, so 100 is sent here to still signal
                // completion.
                if (dirs.isEmpty()) {
                    post(handler, callback, 100);
                }
            }
        }, "CacheManager").start();
    }

    private static void post(Handler handler, final CacheCallback callback, final int progress) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null) {
                    callback.onProgress(progress);
                }
            }
        });
    }

    private static List<File> cacheDirs(Context context) {
        List<File> dirs = new ArrayList<File>();
        if (context.getCacheDir() != null) {
            dirs.add(context.getCacheDir());
        }
        File external = context.getExternalCacheDir();
        if (external != null) {
            dirs.add(external);
        }
        return dirs;
    }

    private static long sizeOf(File file) {
        if (file.isFile()) {
            return file.length();
        }
        long size = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                size += sizeOf(child);
            }
        }
        return size;
    }

    /**
     * Children are deleted before their folder, since a folder must be empty to be deleted. For a
     * plain file, listFiles gives null and only the file itself is deleted.
     */
    private static void delete(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                delete(child);
            }
        }
        if (!file.delete()) {
            AppLog.w("CacheManager", "cannot delete " + file);
        }
    }
}
