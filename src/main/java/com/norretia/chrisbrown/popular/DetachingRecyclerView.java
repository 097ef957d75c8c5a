package com.norretia.chrisbrown.popular;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * A RecyclerView class that detaches its adapter when it is detached from its window.
 *
 */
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

    /**
     * The adapter is dropped only after super has run its normal detach; swapAdapter(null, true)
     * also removes and recycles the existing item views.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // detach adapter
        swapAdapter(null, true);
    }
}
