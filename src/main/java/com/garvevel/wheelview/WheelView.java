/*
 * Builds a picker column inside a ScrollView: a blank spacer, one TextView per adapter item, then
 * another spacer, each row itemHeight pixels tall. The scroll offset maps straight to the item:
 * scrollY = currentItem × itemHeight puts that row in the middle. This holds because onSizeChanged
 * sizes the spacers to half the leftover height. onScrollChanged keeps currentItem and the row
 * colors in step during a drag. scheduleSettle and settleTask then snap to the exact row once
 * touch and fling stop, and onLayout restores the position after layout.
 */
package com.garvevel.wheelview;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import adapter.TextWheelAdapter;

/**
 * A vertical wheel picker: the rows of a TextWheelAdapter in a scrolling column, with blank space
 * above and below so that every row can reach the middle. The current item is the row in the
 * middle; when a drag or fling ends, the wheel settles on the nearest row. A tap on a row turns
 * the wheel to it.
 */
public class WheelView extends ScrollView {

    private static final int ITEM_HEIGHT_DP = 40;
    private static final int COLOR_CURRENT = Color.BLACK;
    private static final int COLOR_OTHER = Color.GRAY;

    private final LinearLayout column;
    private final View topSpace;
    private final View bottomSpace;
    /**
     * Pixel height of one row: ITEM_HEIGHT_DP times the density, rounded; at density 2.75 that is
     * 110.
     */
    private final int itemHeight;
    private TextWheelAdapter adapter;
    private int currentItem = 0;
    /**
     * True between ACTION_DOWN and ACTION_UP/CANCEL; while set, no automatic snapping moves the
     * wheel under the finger.
     */
    private boolean touching = false;

    private final Runnable settleTask = new Runnable() {
        @Override
        public void run() {
            // Skipped if a new touch began during the delay; that touch's release schedules the
            // settle again.
            if (!touching) {
                smoothScrollTo(0, currentItem * itemHeight);
            }
        }
    };

    public WheelView(Context context) {
        this(context, null);
    }

    public WheelView(Context context, AttributeSet attrs) {
        super(context, attrs);
        itemHeight = (int) (ITEM_HEIGHT_DP * context.getResources().getDisplayMetrics().density + 0.5f);
        setVerticalScrollBarEnabled(false);
        setOverScrollMode(OVER_SCROLL_NEVER);
        column = new LinearLayout(context);
        column.setOrientation(LinearLayout.VERTICAL);
        topSpace = new View(context);
        bottomSpace = new View(context);
        // Placeholder heights until onSizeChanged knows the real view height.
        column.addView(topSpace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        column.addView(bottomSpace, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, itemHeight));
        addView(column, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public void setViewAdapter(TextWheelAdapter adapter) {
        this.adapter = adapter;
        column.removeAllViews();
        // Re-adding the spacers keeps the LayoutParams set on them earlier. Children are therefore
        // topSpace, the rows, then bottomSpace, which is why updateRows reads row i at child i +
        // 1.
        column.addView(topSpace);
        for (int i = 0; i < adapter.getItemsCount(); i++) {
            final int index = i;
            TextView row = adapter.getItem(i, itemHeight);
            row.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    setCurrentItem(index);
                }
            });
            column.addView(row);
        }
        column.addView(bottomSpace);
        // A new adapter always starts at its first row.
        currentItem = 0;
        updateRows();
        scrollTo(0, 0);
    }

    /** The index of the row in the middle of the wheel. */
    public int getCurrentItem() {
        return currentItem;
    }

    /** Turns the wheel to the row at index. */
    public void setCurrentItem(int index) {
        // Out-of-range indexes, or a call before any adapter, are ignored and change nothing.
        if (adapter == null || index < 0 || index >= adapter.getItemsCount()) {
            return;
        }
        currentItem = index;
        updateRows();
        smoothScrollTo(0, index * itemHeight);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (MeasureSpec.getMode(heightMeasureSpec) != MeasureSpec.EXACTLY) {
            // Without a fixed height the wheel shows three rows.
            heightMeasureSpec = MeasureSpec.makeMeasureSpec(3 * itemHeight, MeasureSpec.EXACTLY);
        }
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The blank space above and below is what lets the first and last rows reach the middle.
        int space = Math.max(0, (h - itemHeight) / 2);
        topSpace.getLayoutParams().height = space;
        bottomSpace.getLayoutParams().height = Math.max(0, h - itemHeight - space);
        // Posted so the new spacer heights are laid out in a later pass rather than during the one
        // that reported the size change.
        post(new Runnable() {
            @Override
            public void run() {
                column.requestLayout();
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        // Restores the row position after a layout pass (for example a spacer change) moved the
        // scroll, unless the user is dragging.
        if (!touching && getScrollY() != currentItem * itemHeight) {
            scrollTo(0, currentItem * itemHeight);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        int action = ev.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            touching = true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // Releasing between rows starts the snap; a fling keeps pushing it back through
            // onScrollChanged.
            scheduleSettle();
        }
        return super.onTouchEvent(ev);
    }

    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);
        if (adapter == null || adapter.getItemsCount() == 0) {
            return;
        }
        // The nearest row wins: with itemHeight 110, scrollY 170 gives 1.55, so index 2. The clamp
        // keeps the spacer overscroll from selecting past the ends.
        int index = Math.round((float) t / itemHeight);
        index = Math.max(0, Math.min(adapter.getItemsCount() - 1, index));
        if (index != currentItem) {
            currentItem = index;
            updateRows();
        }
        // Each scroll step pushes the settling back, so it runs once a fling has come to rest.
        scheduleSettle();
    }

    private void scheduleSettle() {
        removeCallbacks(settleTask);
        // Already on a row: nothing is posted, which also ends the loop once smoothScrollTo
        // arrives.
        if (getScrollY() != currentItem * itemHeight) {
            postDelayed(settleTask, 100);
        }
    }

    private void updateRows() {
        for (int i = 0; adapter != null && i < adapter.getItemsCount(); i++) {
            // The cast holds because setViewAdapter put a TextView in each row slot.
            TextView row = (TextView) column.getChildAt(i + 1);
            row.setTextColor(i == currentItem ? COLOR_CURRENT : COLOR_OTHER);
        }
    }
}
