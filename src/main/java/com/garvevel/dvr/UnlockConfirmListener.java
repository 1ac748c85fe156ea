/*
 * Reacts to the unlock confirmation dialog. Cancel does nothing. Confirm sends command 8011 with
 * the file's device path and passes the reply to an UnlockResponseListener built on this object,
 * whose stored handler, file, position and activity let it update the entry and its list row.
 */
package com.garvevel.dvr;

import android.content.DialogInterface;

import com.garvevel.model.MediaFile;

import dialog.ConfirmDialog;

import app.util.RequestSender;

public class UnlockConfirmListener implements ConfirmDialog.ConfirmDialogListener {

    public final VideoItemClickHandler handler;
    public final MediaFile file;
    public final int position;
    public final RemoteActivity activity;

    public UnlockConfirmListener(VideoItemClickHandler handler, MediaFile file, int position, RemoteActivity activity) {
        this.handler = handler;
        this.file = file;
        this.position = position;
        this.activity = activity;
    }

    @Override
    public void onCancel(DialogInterface dialog) {

    }

    @Override
    public void onConfirm(DialogInterface dialog) {
        // The request sends the file's device path.
        RequestSender.sendCommandWithString(8011, 8011, file.path,
                new UnlockResponseListener(this));
    }
}
