/*
 * Tracks, broadcast by broadcast, whether NetworkUtil reports a router connection, and tells CCKit
 * the camera is disconnected only on a change from connected to not connected; further
 * disconnected broadcasts do nothing.
 */
package com.garvevel;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.garvevel.cckit.CCKit;

import app.util.AppLog;
import app.util.NetworkUtil;

/**
 * Watches the phone's Wi-Fi (connectivity, Wi-Fi state, network and supplicant changes). When the
 * phone was on the camera's Wi-Fi and is no longer, the camera is marked disconnected in CCKit.
 */
public class WiFiDisconnectionReceiver extends BroadcastReceiver {

    /**
     * Starts false, so the first broadcast only records the state and never notifies CCKit.
     */
    private boolean onCameraWifi;

    @Override
    public void onReceive(Context context, Intent intent) {
        boolean connected = NetworkUtil.isConnectedToRouter(context);
        if (onCameraWifi && !connected) {
            AppLog.w("WiFiDisconnectionReceiver", "camera Wi-Fi lost: " + intent.getAction());
            CCKit.getInstance().setDeviceConnected(false);
        }
        onCameraWifi = connected;
    }
}
