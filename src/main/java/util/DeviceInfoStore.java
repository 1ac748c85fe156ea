/*
 * Writes the two strings into a private preferences file.
 */
package util;

import android.content.Context;

/**
 * Keeps the serial and MAC of the last camera that passed the check, in the prefs file
 * "deviceInfo" (keys "sn" and "mac").
 */
public class DeviceInfoStore {

    public static void saveDeviceInfo(Context context, String sn, String mac) {
        // apply commits in the background, and each call overwrites both keys. A null value
        // removes that key, as SharedPreferences.Editor.putString does for null.
        context.getSharedPreferences("deviceInfo", Context.MODE_PRIVATE).edit()
                .putString("sn", sn)
                .putString("mac", mac)
                .apply();
    }
}
