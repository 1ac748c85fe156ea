package app.util;

import android.content.Context;
import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

import app.storage.StoragePaths;

import static org.junit.Assert.assertTrue;

/**
 * Checks that StorageUtil still creates the local media folders when the context has no
 * app-specific external files directory.
 */
@RunWith(RobolectricTestRunner.class)
public class StorageUtilTest {

    @Test
    public void foldersAreMadeWhileSharedStorageIsUnavailable() {
        // Overriding getExternalFilesDir to return null simulates shared storage being unavailable
        // for every type.
        Context noSharedStorage = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        };
        StorageUtil.initMediaDirs(noSharedStorage, "CarDVR", "Photo", "ParkingPhoto", "Video", "Cut", "Bin");
        // Both the photo and video folders that StoragePaths points to must exist as directories
        // after init.
        assertTrue(new File(StoragePaths.localPhotoDir).isDirectory() && new File(StoragePaths.localVideoDir).isDirectory());
    }
}
