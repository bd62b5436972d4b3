package com.elratec.berbezakastathomasarya;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A GridLayoutManager that recomputes its span count from the RecyclerView's width once the view
 * is attached and laid out.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A weak reference, so the layout manager does not keep the view alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    /**
     * The base count, given to the constructor or to setSpanCount; computed counts leave it as it
     * is. This field has no initializer. An initializer would run after super() and overwrite the
     * value stored by the setSpanCount override during construction.
     */
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final class GridLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener
    {
        private RecyclerView recyclerView;

        public GridLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout()
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // noinspection deprecation
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                // requires API level 16
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // The computed count bypasses the override, so the base count in spanCount stays.
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    protected final int computeSpanCount(int spanCount)
    {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;
        else if (recyclerView.getWidth() == 0) {
            // not laid out yet: recompute once the width is known
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new GridLayoutListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (DisplayUtils.useAdaptiveColumns(context)) {

            int viewWidth = recyclerView.getWidth();
            // spanCount must be positive.
            int baseColumnWidth = DisplayUtils.getReferenceWidth(context) / spanCount;

            // Counts up to 8 above the current count are tried, and the loop stops once the
            // difference grows. For example, with a base width of 360 and a view width of 1080: 2
            // columns gives a difference of 180, 3 gives 0 (best), and 4 gives 90, which stops the
            // loop, so the result is 3.
            int upperSpanCount = spanCount + 8;
            int newSpanCount = spanCount;
            int lastDiff = Integer.MAX_VALUE;
            int lastBestDiff = Integer.MAX_VALUE;

            // pick the span count whose column width comes closest to the base column width
            for(int i = spanCount; i <= upperSpanCount; i++) {

                int diff = Math.abs(viewWidth / i - baseColumnWidth);

                if(diff < lastBestDiff) {
                    lastBestDiff = diff;
                    newSpanCount = i;
                } else if(diff > lastDiff)
                    break;

                lastDiff = diff;

            }

            return newSpanCount;
        }

        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

}
