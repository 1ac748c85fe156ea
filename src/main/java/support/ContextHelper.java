package support;

import android.app.Application;

/**
 * Holds the application for code that has no context at hand.
 */
public final class ContextHelper {

    /**
     * Null until attach runs; code reading it before then gets null.
     */
    public static Application application;

    public static void attach(Application app) {
        application = app;
    }
}
