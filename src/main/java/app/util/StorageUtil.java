/*
 * Works out and creates the app's storage locations and sets up the HTTP library's disk cache.
 * initMediaDirs picks a base directory by Android version, creates the named sub-directories under
 * it and records their absolute paths in the shared StoragePaths fields. createMediaDirs later
 * recreates any of those recorded directories that are missing. getCacheDirectory picks the
 * external app cache or the internal one, and initNoHttp puts its cache there.
 */
package app.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import com.yanzhenjie.nohttp.InitializationConfig;
import com.yanzhenjie.nohttp.NoHttp;
import com.yanzhenjie.nohttp.OkHttpNetworkExecutor;
import com.yanzhenjie.nohttp.cache.DiskCacheStore;

import java.io.File;

import app.storage.StoragePaths;

public abstract class StorageUtil {

    public static boolean isExternalStorageMounted() {
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
    }

    /**
     * Obtain external storage remaining space
     * @return Unit: M
     */
    public static long getAvailableSize() {
        // Returns -1 when external storage isn't mounted. Example: 1,000,000 free blocks of 4096
        // bytes are 4,096,000,000 bytes, which divided twice by 1024 and truncated gives 3906 MB.
        long availableMb = -1;
        if(isExternalStorageMounted()){
            File file = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(file.getPath());
            long blockSize = stat.getBlockSize();
            long availableBlocks = stat.getAvailableBlocks();
            availableMb = availableBlocks * blockSize / 1024 / 1024;
        }
        return availableMb;
    }

    public static String getCacheDirectory(Context context) {
        String cacheDirPath = null;
        // The external app cache is used when storage is mounted or built in and the directory
        // exists; otherwise the internal cache directory is used, so a path is returned either
        // way.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) || !Environment.isExternalStorageRemovable()) {
            File cacheDir = context.getExternalCacheDir();
            if (cacheDir != null) {
                cacheDirPath = cacheDir.getAbsolutePath();
            }
        }
        if (cacheDirPath == null) {
            cacheDirPath = context.getCacheDir().getAbsolutePath();
        }
        return cacheDirPath;
    }

    public static void createMediaDirs(){

        // Any recorded directory that is missing is created, with mkdirs so missing parents are
        // made too. A path that is still null, such as before initMediaDirs has set it, is
        // skipped.
        if(StoragePaths.localPhotoDir != null){
            File photoDir = new File(StoragePaths.localPhotoDir);
            if (!photoDir.exists()) {
                photoDir.mkdirs();
            }
        }

        if(StoragePaths.localVideoDir != null){
            File videoDir = new File(StoragePaths.localVideoDir);
            if (!videoDir.exists()) {
                videoDir.mkdirs();
            }
        }

        if(StoragePaths.cutVideoDir != null){
            File cutVideoDir = new File(StoragePaths.cutVideoDir);
            if (!cutVideoDir.exists()) {
                cutVideoDir.mkdirs();
            }
        }

        if(StoragePaths.localBinDir != null){
            File binDir = new File(StoragePaths.localBinDir);
            if (!binDir.exists()) {
                binDir.mkdirs();
            }
        }

        if(StoragePaths.localParkingPhotoDir != null){
            File parkingPhotoDir = new File(StoragePaths.localParkingPhotoDir);
            if (!parkingPhotoDir.exists()) {
                parkingPhotoDir.mkdirs();
            }
        }
    }

    public static void initMediaDirs(Context context, String baseDirectory, String localPhotoDir, String localParkingPhotoDir, String localVideoDir, String cutVideoDir, String localBinDir){
        File destDirBase;
        // Up to Android 9 the shared external storage root is used, later the app-specific directory
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P){
            String externalStoragePath = Environment.getExternalStorageDirectory().getAbsolutePath();
            destDirBase = new File(externalStoragePath + File.separator + baseDirectory);
        }
        else{
            destDirBase = context.getExternalFilesDir(baseDirectory);
            // While shared storage is unavailable that is null, and the internal files directory
            // takes its place.
            if (destDirBase == null) {
                destDirBase = new File(context.getFilesDir(), baseDirectory);
            }
        }
        // mkdir makes only the last level, and the sub-folders below are also made with mkdir, so
        // they depend on this base existing.
        if (!destDirBase.exists())
        {
            destDirBase.mkdir();
        }
        // Each non-null sub-directory name is resolved under this base and its absolute path
        // recorded in StoragePaths. A null argument leaves the matching StoragePaths field as it
        // was.
        StoragePaths.baseDir = destDirBase.getAbsolutePath();

        if(localPhotoDir != null){
            File photoDir = new File(destDirBase, localPhotoDir);
            if (!photoDir.exists())
            {
                photoDir.mkdir();
            }

            StoragePaths.localPhotoDir = photoDir.getAbsolutePath();
            AppLog.error("CCKit localPhotoDir:" + StoragePaths.localPhotoDir);
        }
        if(localParkingPhotoDir != null){
            File parkingPhotoDir = new File(destDirBase, localParkingPhotoDir);
            if (!parkingPhotoDir.exists())
            {
                parkingPhotoDir.mkdir();
            }

            StoragePaths.localParkingPhotoDir = parkingPhotoDir.getAbsolutePath();
            AppLog.error("CCKit localParkingPhotoDir:" + StoragePaths.localParkingPhotoDir);
        }

        if(localVideoDir != null){
            File videoDir = new File(destDirBase, localVideoDir);
            if (!videoDir.exists())
            {
                videoDir.mkdir();
            }

            StoragePaths.localVideoDir = videoDir.getAbsolutePath();
            AppLog.error("CCKit localVideoDir:" + StoragePaths.localVideoDir);
        }

        if(cutVideoDir != null){
            File cutDir = new File(destDirBase, cutVideoDir);
            if (!cutDir.exists())
            {
                cutDir.mkdir();
            }

            StoragePaths.cutVideoDir = cutDir.getAbsolutePath();
            AppLog.error("CCKit cutVideoDir:" + StoragePaths.cutVideoDir);
        }
        if(localBinDir != null){
            File binDir = new File(destDirBase, localBinDir);
            if (!binDir.exists())
            {
                binDir.mkdir();
            }

            StoragePaths.localBinDir = binDir.getAbsolutePath();
            AppLog.error("CCKit localBinDir:" + StoragePaths.localBinDir);
        }
    }

    public static void initNoHttp(Context context){
        // Sets up NoHttp with 15-second connect and read timeouts, a disk cache in the directory
        // from getCacheDirectory, and OkHttp as the executor.
        NoHttp.initialize(InitializationConfig.newBuilder(context)
                // Global connection timeout, in milliseconds.
                .connectionTimeout(15000)
                // Global server timeout, in milliseconds
                .readTimeout(15000)
                // Configure cache
                .cacheStore(
                        new DiskCacheStore(StorageUtil.getCacheDirectory(context))
                )
                // Use OkHttp as the network request layer
                .networkExecutor(new OkHttpNetworkExecutor())
                .build());
    }
}
