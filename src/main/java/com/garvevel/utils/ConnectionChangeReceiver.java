/*
 * Serves two uses with one broadcast receiver. A listener set with setListener gets every
 * broadcast unchanged, and a receiver built with a context and SSID also decides whether the
 * wanted Wi-Fi is now connected. Success runs onConnected, which works on the waiting
 * AddDeviceActivity: it unregisters the receiver held in its connectionReceiver field, dismisses
 * its dialog, cancels its timeout and, a second later on the UI thread, calls checkWifiAndConnect.
 * The no-argument constructor leaves activityRef null, so such an instance only forwards to its
 * listener.
 */
package com.garvevel.utils;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.garvevel.dvr.AddDeviceActivity;

import java.lang.ref.WeakReference;

import app.util.NetworkUtil;

/**
 * Told of Wi-Fi and connectivity changes. A listener set with setListener gets every broadcast
 * (UpgradeActivity). Made with (context, ssid) it waits for the reconnect started by
 * AddDeviceActivity.connectToExistingWifi: a weak reference avoids holding the activity, and on
 * success the receiver cancels the timeout and reruns the check.
 */
public class ConnectionChangeReceiver extends BroadcastReceiver {

    public interface ConnectionListener {
        void onConnectionChanged(Context context, Intent intent);
    }

    /**
     * If the activity has been collected, get returns null and onConnected does nothing.
     */
    public WeakReference activityRef;
    public String logTag = "ConnectChangeReceiver";
    /**
     * Compared only below API 26; null unless given to the constructor.
     */
    public String targetSsid = null;
    public ConnectionListener listener;

    public ConnectionChangeReceiver() {
    }

    public ConnectionChangeReceiver(Context context, String ssid) {
        activityRef = new WeakReference(context);
        targetSsid = ssid;
    }

    public void setListener(ConnectionListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The listener runs first and for every broadcast, whether or not the SSID check follows.
        if (listener != null) {
            listener.onConnectionChanged(context, intent);
        }
        // With no activity to notify, the Wi-Fi check is skipped.
        if (activityRef == null) {
            return;
        }
        WifiManager manager = (WifiManager) context.getApplicationContext()
                .getSystemService(Context.WIFI_SERVICE);
        // Read only for the log line.
        WifiInfo connectionInfo = manager.getConnectionInfo();
        if (connectionInfo != null) {
            Log.i(logTag, "onReceive action:" + intent.getAction() + ", " + connectionInfo.getSSID());
        }
        // On API 26+, any router connection counts as success. Below that, the broadcast's
        // WifiInfo must match targetSsid, bare or in quotes.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (NetworkUtil.isConnectedToRouter(context)) {
                onConnected(context);
            }
        } else {
            // read the network state and wifi info carried by the broadcast
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            WifiInfo wifiInfo = intent.getParcelableExtra(WifiManager.EXTRA_WIFI_INFO);
            NetworkInfo.State state = info.getState();
            Log.i(logTag, "onReceive state:" + state + ", ssid:" + (wifiInfo != null ? wifiInfo.getSSID() : null));
            if (state == NetworkInfo.State.CONNECTED) {
                // getSSID may return the name wrapped in quotes, so both forms are accepted.
                if (wifiInfo != null && !TextUtils.isEmpty(wifiInfo.getSSID()) &&
                        (wifiInfo.getSSID().equals(targetSsid) || wifiInfo.getSSID().equals(
                                "\"" + targetSsid + "\""))) {
                    onConnected(context);
                }
            }
        }
    }

    /** The reconnect succeeded: the waiting AddDeviceActivity reruns its check a second later. */
    private void onConnected(Context context) {
        Log.i(logTag, "Connect successfully");
        // instanceof is false for null, so a collected activity or a context of another type stops
        // here.
        if (activityRef.get() instanceof AddDeviceActivity) {
            final AddDeviceActivity activity = (AddDeviceActivity) activityRef.get();
            // The receiver unregisters itself and clears the field, so onStop and
            // TimeoutTask won't unregister it a second time.
            if (activity.connectionReceiver != null) {
                context.unregisterReceiver(activity.connectionReceiver);
                activity.connectionReceiver = null;
            }
            activity.dismissDialogIfShowing();
            // now wifi connected, start check local data, wait and retry
            activity.cancelTimeout();
            // The 1 second wait runs off the main thread, then the recheck is posted
            // to the UI thread because checkWifiAndConnect touches views.
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // If the thread is interrupted during the wait, the recheck is skipped and
                        // only the stack trace is printed.
                        Thread.sleep(1000); //wait for 1 seconds
                        activity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                activity.checkWifiAndConnect();
                            }
                        });
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            thread.start();
        }
    }
}
