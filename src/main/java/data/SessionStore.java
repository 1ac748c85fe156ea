/*
 * Clears the firmware version cached in the CCKit singleton's device info.
 */
package data;

import com.garvevel.cckit.CCKit;

/**
 * The session cached from the last camera: its firmware version, kept in CCKit's device info.
 */
public class SessionStore {

    /** Forgets the cached version, so the next one read (3012) comes from this camera. */
    public static void clear() {
        // Acts on the shared CCKit instance, so every reader of its device info sees null
        // afterwards.
        CCKit.getInstance().getDeviceInfo().setFirmwareVersion(null);
    }
}
