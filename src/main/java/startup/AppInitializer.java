/*
 * Keeps a single eager instance and, at startup, turns the CCKit singleton off so no camera
 * connection runs before consent; disconnect forwards to CCKit.
 */
package startup;

import android.app.Application;

import com.garvevel.cckit.CCKit;

/**
 * The start before the user's consent: the camera kit stays off until MyApplication.initApp runs
 * after Agree. disconnect() ends the session when the camera says it is going away.
 */
public class AppInitializer {

    private static final AppInitializer instance = new AppInitializer();

    public static AppInitializer getInstance() {
        return instance;
    }

    public static void init(Application application) {
        // Only switches CCKit off; nothing from the application is kept here.
        CCKit.getInstance().setEnabled(false);
    }

    public void disconnect() {
        CCKit.getInstance().disconnect();
    }
}
