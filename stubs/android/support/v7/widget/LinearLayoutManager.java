/*
 * A small stand-in for the Android support library class LinearLayoutManager, written from the
 * app's callers: rows one under another in a RecyclerView, with the position of the first row
 * seen whole and scrolling to a row.
 */
package android.support.v7.widget;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

public class LinearLayoutManager extends RecyclerView.LayoutManager {

    public LinearLayoutManager(Context context) {
    }

    /**
     * @return the position of the first row that is laid out and wholly in view, or NO_POSITION
     */
    public int findFirstCompletelyVisibleItemPosition() {
        RecyclerView view = recyclerView;
        if (view == null) {
            return RecyclerView.NO_POSITION;
        }
        ArrayList<RecyclerView.ViewHolder> holders = view.recycler.holders;
        int top = view.getScrollY();
        int bottom = top + view.getHeight();
        for (int i = 0; i < holders.size(); i++) {
            View itemView = holders.get(i).itemView;
            int itemTop = view.getRowTop(itemView);
            if (itemView.isLaidOut() && itemTop >= top && itemTop + itemView.getHeight() <= bottom) {
                return i;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public void scrollToPosition(int position) {
        if (recyclerView != null) {
            recyclerView.scrollToItem(position);
        }
    }
}
