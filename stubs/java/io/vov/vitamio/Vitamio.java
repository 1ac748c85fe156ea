package io.vov.vitamio;

import android.content.Context;

/**
 * Stand-in for the Vitamio library (no registry serves it): its native-library check. The
 * stand-in player needs no native code, so it is always ready.
 */
public class Vitamio {

    public static boolean isInitialized(Context context) {
        return true;
    }
}
