/*
 * A small stand-in for the Android support library class RecyclerView, written from the app's
 * callers: a scrolling view that holds one row view per adapter item, made and bound by its
 * Adapter and placed by its LayoutManager. All rows are made at once, which suits short lists.
 */
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public class RecyclerView extends ScrollView {

    public static final int NO_POSITION = -1;

    private final LinearLayout rows = new LinearLayout(getContext());
    final Recycler recycler = new Recycler();
    private Adapter adapter;
    private LayoutManager layout;
    private int pendingScrollPosition = NO_POSITION;

    public RecyclerView(Context context) {
        super(context);
        addRowsView();
    }

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addRowsView();
    }

    public RecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        addRowsView();
    }

    private void addRowsView() {
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    /**
     * A hint that the adapter's changes leave this view's size alone. Rows are measured by the
     * view hierarchy here, so it changes nothing.
     */
    public void setHasFixedSize(boolean hasFixedSize) {
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        if (layout != null && isAttachedToWindow()) {
            layout.onDetachedFromWindow(this, recycler);
        }
        // Unlike the library, which throws when a layout manager already belongs to another
        // RecyclerView, this takes it over without a check.
        layout = layoutManager;
        if (layout != null) {
            layout.recyclerView = this;
            if (isAttachedToWindow()) {
                layout.onAttachedToWindow(this);
            }
        }
        placeRows();
    }

    public LayoutManager getLayoutManager() {
        return layout;
    }

    public void setAdapter(Adapter adapter) {
        swapAdapter(adapter, true);
    }

    /**
     * @param removeAndRecycleExistingViews false lets the new adapter rebind the rows of the old
     *                                      one, as having the same view types
     */
    public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        if (removeAndRecycleExistingViews) {
            recycler.clear(0);
        }
        this.adapter = adapter;
        if (adapter != null) {
            // Only the last RecyclerView given this adapter hears notifyDataSetChanged; in the
            // library every one it is set on does.
            adapter.recyclerView = this;
        }
        bindRows();
    }

    public Adapter getAdapter() {
        return adapter;
    }

    /**
     * Binds every item to a row, reusing the holder at the same position when its view type is
     * the same, and places the rows.
     */
    @SuppressWarnings("unchecked")
    void bindRows() {
        ArrayList<ViewHolder> holders = recycler.holders;
        int count = adapter == null ? 0 : adapter.getItemCount();
        recycler.clear(count);
        for (int i = 0; i < count; i++) {
            int viewType = adapter.getItemViewType(i);
            ViewHolder holder = i < holders.size() ? holders.get(i) : null;
            if (holder == null || holder.viewType != viewType) {
                holder = adapter.onCreateViewHolder(this, viewType);
                holder.viewType = viewType;
                if (i < holders.size()) {
                    holders.set(i, holder);
                } else {
                    holders.add(holder);
                }
            }
            holder.position = i;
            adapter.onBindViewHolder(holder, i);
        }
        placeRows();
    }

    /**
     * Puts the bound rows into the list the way the layout manager places them.
     */
    void placeRows() {
        rows.removeAllViews();
        ArrayList<View> views = new ArrayList<>();
        for (ViewHolder holder : recycler.holders) {
            ViewGroup parent = (ViewGroup) holder.itemView.getParent();
            if (parent != null) {
                parent.removeView(holder.itemView);
            }
            views.add(holder.itemView);
        }
        if (layout != null) {
            layout.addRows(rows, views);
        }
    }

    /**
     * The top of a row in the scrolled list, also when the layout manager put it in a row group.
     */
    int getRowTop(View itemView) {
        View parent = (View) itemView.getParent();
        return parent == rows ? itemView.getTop() : parent.getTop() + itemView.getTop();
    }

    /**
     * Scrolls the item to the top at the next layout, once its row has a place.
     */
    void scrollToItem(int position) {
        pendingScrollPosition = position;
        requestLayout();
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        int position = pendingScrollPosition;
        if (position >= 0 && position < recycler.holders.size()) {
            pendingScrollPosition = NO_POSITION;
            scrollTo(0, getRowTop(recycler.holders.get(position).itemView));
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (layout != null) {
            layout.onAttachedToWindow(this);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (layout != null) {
            layout.onDetachedFromWindow(this, recycler);
        }
    }

    public abstract static class Adapter<VH extends ViewHolder> {

        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.bindRows();
            }
        }
    }

    public abstract static class ViewHolder {

        public final View itemView;
        int viewType;
        int position = NO_POSITION;

        public ViewHolder(View itemView) {
            // A null itemView is taken here; the library throws IllegalArgumentException.
            this.itemView = itemView;
        }

        /**
         * @return the item's position in the adapter, or NO_POSITION once the row is dropped
         */
        public final int getAdapterPosition() {
            return position;
        }
    }

    /**
     * Places the rows of a RecyclerView; this one puts them one under another.
     */
    public abstract static class LayoutManager {

        RecyclerView recyclerView;

        void addRows(LinearLayout list, ArrayList<View> views) {
            for (View view : views) {
                list.addView(view);
            }
        }

        public void onAttachedToWindow(RecyclerView view) {
        }

        public void onDetachedFromWindow(RecyclerView view, Recycler recycler) {
        }
    }

    /**
     * The view holders of the rows, by position.
     */
    public static final class Recycler {

        final ArrayList<ViewHolder> holders = new ArrayList<>();

        /**
         * Drops the holders from the given position on.
         */
        void clear(int from) {
            while (holders.size() > from) {
                holders.remove(holders.size() - 1).position = NO_POSITION;
            }
        }
    }
}
