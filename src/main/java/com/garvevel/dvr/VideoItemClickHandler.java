/*
 * Handles clicks on rows of the remote video list for RemoteVideoFragment. In the activity's edit
 * mode, both a row tap and a lock-icon tap toggle the entry's selection, refresh the row and
 * update the select-all text. Outside edit mode, a row tap sets the fragment's loading flag and
 * plays the video, and it is ignored while loading is already set. A lock tap shows a confirmation
 * dialog whose UnlockConfirmListener sends the unlock request.
 */
package com.garvevel.dvr;

import com.garvevel.model.MediaFile;
import com.inseal.CarDVR.R;

import dialog.ConfirmDialog;

import app.media.list.RemoteVideoListener;
import app.util.AppLog;

public class VideoItemClickHandler implements RemoteVideoListener {

    public final RemoteVideoFragment fragment;

    public VideoItemClickHandler(RemoteVideoFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onItemClick(int pos) {
        AppLog.log("mOnItemClickListener onItemClick position:" + pos);

        // Position -1 is dropped before any list access. onLockClick has no such check.
        if (pos == -1) {
            return;
        }

        RemoteActivity rActivity = (RemoteActivity) fragment.getActivity();
        MediaFile mFile = (MediaFile) RemoteVideoFragment.getItems(fragment).get(pos);

        if (rActivity.editMode) {
            mFile.selected = !mFile.selected;
            fragment.refreshItem(pos);
            rActivity.updateSelectAllText();
        }
        else {
            // Setting loading before opening drops further taps until playVideo or the reply
            // handling clears it.
            if (!RemoteVideoFragment.isLoading(fragment)) {
                RemoteVideoFragment.setLoading(fragment, true);
                RemoteVideoFragment.openVideo(fragment, mFile, pos);
            }
        }
    }

    @Override
    public void onLockClick(final int pos) {
        AppLog.log("mOnItemClickListener onLockClick position:" + pos);

        RemoteActivity rActivity = (RemoteActivity) fragment.getActivity();
        MediaFile mFile = (MediaFile) RemoteVideoFragment.getItems(fragment).get(pos);

        if (rActivity.editMode) {
            mFile.selected = !mFile.selected;
            fragment.refreshItem(pos);
            rActivity.updateSelectAllText();
        }
        else {
            // No dialog is shown while the activity is finishing.
            if (!rActivity.isFinishing()) {
                ConfirmDialog confirmDialog = new ConfirmDialog(rActivity, null,
                        fragment.getString(R.string.unlock_confirm),
                        fragment.getString(R.string.cancel), fragment.getString(R.string.ok));
                confirmDialog.setListener(new UnlockConfirmListener(this,
                        mFile, pos, rActivity));
                confirmDialog.show();
            }
        }
    }
}
