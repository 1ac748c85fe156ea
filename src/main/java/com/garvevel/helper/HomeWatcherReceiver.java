/*
 * Only logs: close-system-dialogs broadcasts with their reason extra, which may be null, and
 * screen-off broadcasts. Every other action is ignored, and no app state changes.
 */
package com.garvevel.helper;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.util.AppLog;

/**
 * Logs the home key / recent apps (CLOSE_SYSTEM_DIALOGS, with its "reason") and the screen
 * turning off.
 */
public class HomeWatcherReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
            AppLog.i("HomeWatcherReceiver", "system dialogs closed, reason: " + intent.getStringExtra("reason"));
        } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
            AppLog.i("HomeWatcherReceiver", "screen off");
        }
    }
}
