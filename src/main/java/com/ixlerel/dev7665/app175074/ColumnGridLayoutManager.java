package com.ixlerel.dev7665.app175074;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * The span count is matched to the RecyclerView's width on large screens. Otherwise the span count
 * passed in is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {
    /**
     * This copy is set through the overridden setSpanCount, including the call GridLayoutManager's
     * constructor makes. It gives computeSpanCount the last span count that was set as its
     * starting point.
     */
    protected int spanCount;
    /**
     * The reference is weak, so the layout manager does not keep a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spans) {
        super(context, spans);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final int computeSpanCount(int defaultSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return defaultSpanCount;
        }

        // It is possible that Recyclerview has not been laid out yet in which case
        // width will be zero.
        if (recyclerView.getWidth() == 0) {
            // The listener calls computeSpanCount again after the first layout, when the width is
            // known.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return defaultSpanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.isLargeScreen(context)) {
            int width = recyclerView.getWidth();
            // The target is the column width the default span count would give across the full
            // screen. For example, a 1200 px screen with 3 spans gives 400.
            int targetColumnWidth = DisplayUtils.getScreenWidth(context) / defaultSpanCount;
            int offset = 0;
            int bestDiff = Integer.MAX_VALUE;
            int bestSpanCount = defaultSpanCount;
            int previousDiff = Integer.MAX_VALUE;

            // A view no wider than the screen holds no more columns of that width than the default,
            // so up to nine span counts are tried from the default one down to 1, keeping the one
            // whose column width is closest to the target; stop as soon as the difference grows.
            while (offset < 9 && offset < defaultSpanCount) {
                int candidate = defaultSpanCount - offset;
                // Continuing the example, a 600 px view gives 200 for 3 spans (diff 200), 300 for
                // 2 spans (diff 100) and 600 for 1 span (diff 200). The diff grows, so 2 is returned.
                int diff = Math.abs(width / candidate - targetColumnWidth);

                if (diff < bestDiff) {
                    bestSpanCount = candidate;
                    bestDiff = diff;
                } else if (diff > previousDiff) {
                    return bestSpanCount;
                }

                offset++;
                previousDiff = diff;
            }

            return bestSpanCount;
        }

        return defaultSpanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Remove the listener first.
            // The API for removing the listener changed with the JellyBean (API 16).
            // removeGlobalOnLayoutListener is the only removal method below API 16. The listener
            // is removed before recomputing so that it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) recyclerView.getLayoutManager()).setSpanCount(computeSpanCount(spanCount));
        }
    }
}
