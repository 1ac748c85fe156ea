/*
 * NoHttp is set up first, with the Application, and then the media folders are created, both
 * through StorageUtil.
 */
package app.download;

import android.app.Application;

import app.util.StorageUtil;

/**
 * Sets up NoHttp and creates the media folders CCKit.init named.
 */
public abstract class StorageInitializer {

    public static void init(Application application) {
        StorageUtil.initNoHttp(application);
        StorageUtil.createMediaDirs();
    }
}
