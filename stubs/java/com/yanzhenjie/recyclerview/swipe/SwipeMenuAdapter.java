package com.yanzhenjie.recyclerview.swipe;

import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

/**
 * Stand-in for recyclerview-swipe's SwipeMenuAdapter (the release Maven Central serves, 1.1.4, has no
 * SwipeMenuAdapter and is built on the old support library): an androidx
 * RecyclerView.Adapter whose rows are made in two steps, the content view first, then the holder
 * around it. No swipe menu is added.
 */
public abstract class SwipeMenuAdapter<VH extends RecyclerView.ViewHolder> extends RecyclerView.Adapter<VH> {

    public abstract View onCreateContentView(ViewGroup parent, int viewType);

    public abstract VH onCompatCreateViewHolder(View realContentView, int viewType);

    @Override
    public final VH onCreateViewHolder(ViewGroup parent, int viewType) {
        // The content view reaches the holder unwrapped; the library first puts it inside its
        // swipe menu layout.
        return onCompatCreateViewHolder(onCreateContentView(parent, viewType), viewType);
    }
}
