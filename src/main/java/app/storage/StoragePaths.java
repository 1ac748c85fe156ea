/*
 * Mutable static paths with no defaults: each stays null until assigned, and DownloadManager and
 * ResponseParser read the folders directly.
 */
package app.storage;

/**
 * The app's media folders, set by StorageUtil.initMediaDirs, and the camera's live stream link.
 */
public class StoragePaths {
    public static String baseDir;
    public static String localPhotoDir;
    public static String localVideoDir;
    public static String localParkingPhotoDir;
    public static String localBinDir;
    public static String cutVideoDir;
    public static String liveViewLink;
}
