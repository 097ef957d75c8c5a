package com.norretia.chrisbrown.popular;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} for a {@link RecyclerView} that, once the view has a width,
 * recomputes its span count so that each column comes closest to the preferred card width.
 * While the view has no width yet, the calculation is deferred until the next layout pass.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int savedSpanCount; // the span count last set
    protected final int baseSpanCount; // the span count given, the smallest to consider

    /**
     * Held weakly so that this layout manager does not keep the RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
        baseSpanCount = spanCount;
    }

    /**
     * @param baseColumnCount the smallest column count to consider
     * @return either an adjustment to the baseColumnCount, or the base unaltered
     */
    protected final int computeSpanCount(int baseColumnCount) {
        int cardDefaultWidth;
        int viewWidth;
        int columnCount;
        int minDelta;
        int previousDelta;
        int bestColumnCount;
        int i;

        final RecyclerView recyclerView = recyclerViewRef.get(); // WeakReference<RecyclerView>
        if (recyclerView == null) {
            return baseColumnCount;
        } else if (recyclerView.getWidth() == 0) {
            // A fresh listener is added on each zero-width call. Each one removes itself after its
            // first layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new ColumnLayoutListener(recyclerView));
            return baseColumnCount; // pre-empt rest of computation until available
        }

        final Context context = recyclerView.getContext();
        if (ThemeUtils.isAdaptiveGrid(context)) {
            viewWidth = recyclerView.getWidth();
            // Example: with a base grid width of 1200 and 3 base columns, the preferred width is
            // 400. On a 1000-wide view, 3 columns give 333 (delta 67), 2 would give 500, and more
            // columns give 250 (delta 150), so 3 is kept.
            cardDefaultWidth = ThemeUtils.getBaseGridWidth(context) / baseColumnCount; // preferred card width
            bestColumnCount = baseColumnCount;
            minDelta = Integer.MAX_VALUE;
            previousDelta = Integer.MAX_VALUE;
            // try up to 8 extra columns, stopping once the width difference grows again
            for (i = 0; i <= 8; i++) {
                columnCount = baseColumnCount + i;
                int columnWidthDelta =
                        Math.abs((viewWidth / columnCount) - cardDefaultWidth);
                if (columnWidthDelta < minDelta) {
                    minDelta = columnWidthDelta;
                    bestColumnCount = columnCount;
                } else if (columnWidthDelta > previousDelta) {
                    break;
                }
                previousDelta = columnWidthDelta;
            }
            return bestColumnCount;
        } else {
            return baseColumnCount;
        }
    }


    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<RecyclerView>(recyclerView);

        // Recompute the span count now that the RecyclerView is known.
        setSpanCount(computeSpanCount(baseSpanCount));
    }

    @Override
    public void onDetachedFromWindow(
            RecyclerView view,
            RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Release the reference to the recyclerView.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        savedSpanCount = spanCount;
    }

    protected final class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public void onGlobalLayout() {
            // removeOnGlobalLayoutListener only exists from API 16, so older releases use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                //noinspection deprecation
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager gridLayoutManager = (GridLayoutManager)(recyclerView.getLayoutManager());

            gridLayoutManager.setSpanCount(computeSpanCount(baseSpanCount));
        }
    }

}
