/*
 * Declares the two callbacks PhotoView fires: a confirmed single tap with its position as shares
 * of the view, and a start and end around each double-tap zoom.
 */
package com.garvevel.view.photoview;

import android.view.View;

/**
 * Listener types of PhotoView.
 */
public class PhotoViewListeners {

    /** A single tap confirmed on the view; x and y are the tap's share (0..1) of the view. */
    public interface OnPhotoTapListener {
        /**
         * view is the PhotoView itself; the shares are taken from the view's size, not the
         * image's, so zoom does not change them.
         */
        void onPhotoTap(View view, float x, float y);
    }

    /** Start and end of a double-tap zoom. */
    public interface OnDoubleTouchListener {
        /**
         * Called before the double-tap zoom is applied; onDoubleTouchEnd follows once the new zoom
         * and bounds are in place, both within one onDoubleTap.
         */
        void onDoubleTouchStart();

        void onDoubleTouchEnd();
    }
}
