/*
 * Logs the call-state extra of each broadcast. The constructor ignores its context and the
 * receiver keeps no state, so a missing extra is logged as null.
 */
package com.garvevel.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import app.util.AppLog;

/**
 * Logs the phone's call state (PHONE_STATE: idle, ringing, off hook).
 */
public class PhoneReceiver extends BroadcastReceiver {

    /** Takes the registering context; the state comes with each broadcast. */
    public PhoneReceiver(Context context) {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        AppLog.i("PhoneReceiver", "phone state: " + intent.getStringExtra(TelephonyManager.EXTRA_STATE));
    }
}
