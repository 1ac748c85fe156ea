/*
 * A single eager instance whose init starts CCKit's request queue; init does not use its
 * Application argument.
 */
package app.download;

import android.app.Application;

import com.garvevel.cckit.CCKit;

/**
 * Starts the app's background work: the request queue to the camera.
 */
public class ServiceManager {

    private static final ServiceManager instance = new ServiceManager();

    public static ServiceManager getInstance() {
        return instance;
    }

    public void init(Application application) {
        CCKit.getInstance().start();
    }
}
