package com.yanzhenjie.recyclerview.swipe;

import android.content.Context;
import android.util.AttributeSet;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for recyclerview-swipe's SwipeMenuRecyclerView (the release Maven Central serves, 1.1.4, is
 * built on the old support library's RecyclerView, not androidx's, which the app uses): the callers
 * use it only as a plain androidx RecyclerView, inflated from layouts.
 */
public class SwipeMenuRecyclerView extends RecyclerView {

    public SwipeMenuRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
