/*
 * A RecyclerView that gives up its adapter whenever it is detached from its window, so it no
 * longer holds the adapter once detached.
 */
package com.ixlerel.dev7665.app175074;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Passing true to swapAdapter removes and recycles the current item views while the
        // adapter is set to null.
        swapAdapter(null, true);
    }
}
