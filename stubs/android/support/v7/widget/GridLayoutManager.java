/*
 * A small stand-in for the Android support library class GridLayoutManager, written from the app's
 * callers: rows of spanCount equal columns in a RecyclerView.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

public class GridLayoutManager extends LinearLayoutManager {

    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        super(context);
        setSpanCount(spanCount);
    }

    public void setSpanCount(int spanCount) {
        // Unlike the library, a spanCount below 1 is not rejected here.
        this.spanCount = spanCount;
        if (recyclerView != null) {
            recyclerView.placeRows();
        }
    }

    @Override
    void addRows(LinearLayout list, ArrayList<View> views) {
        LinearLayout row = null;
        for (int i = 0; i < views.size(); i++) {
            if (i % spanCount == 0) {
                row = new LinearLayout(list.getContext());
                row.setWeightSum(spanCount);
                list.addView(row);
            }
            row.addView(views.get(i), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        }
    }
}
