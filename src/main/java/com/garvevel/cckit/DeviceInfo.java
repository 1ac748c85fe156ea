/*
 * Keeps the firmware version and mode as plain fields, forwards the card state into CCKit's shared
 * DeviceStatus, and reads the SSID and password fresh from two different preference files on every
 * call.
 */
package com.garvevel.cckit;

import android.content.Context;

/**
 * The connected camera: its firmware version and mode as it reported them, and the Wi-Fi it was
 * reached on (the SSID and password the app saved).
 */
public class DeviceInfo {

    private String version;
    private int mode;

    public void setFirmwareVersion(String version) {
        this.version = version;
    }

    /**
     * Null until setFirmwareVersion runs.
     */
    public String getVersion() {
        return version;
    }

    public void setMode(int mode) {
        this.mode = mode;
    }

    /** Keeps the card state the camera reported (3024) in the device status. */
    public void setCardStatus(int cardStatus) {
        CCKit.getInstance().getDeviceStatus().sdCardState = cardStatus;
    }

    public String getSsid() {
        // Both lookups return null before CCKit.init has stored a context, or when the key was
        // never saved.
        Context context = CCKit.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences("myPref", Context.MODE_PRIVATE).getString("ssid", null);
    }

    public String getPassword() {
        Context context = CCKit.getInstance().getContext();
        return context == null ? null : context.getSharedPreferences("editDevice", Context.MODE_PRIVATE).getString("password", null);
    }
}
