/*
 * Shows a Playlist in a RecyclerView: the row count and each row's AudioItem come from the
 * playlist, and the row whose position the playlist reports as current gets a visible indicator
 * and the activated state. Each TrackHolder passes taps and context-menu creation to the two
 * listeners with its adapter position, so callers index into the same playlist. Swapping the
 * playlist through setPlaylist redraws every row.
 */
package com.norretia.chrisbrown.popular;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The rows of a playlist, inflated from each screen's own row layout: the title, the description
 * and an indicator on the current track. A tap calls onTrackClick; a long press opens the
 * context menu that onCreateTrackContextMenu fills.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.TrackHolder> {

    public interface OnTrackClickListener {
        void onTrackClick(int position);
    }

    public interface OnTrackMenuListener {
        void onCreateTrackContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnTrackClickListener clickListener;
    private final OnTrackMenuListener menuListener;
    /**
     * Layout resource inflated for every row; it must contain views with the ids title,
     * description and indicator, which TrackHolder looks up.
     */
    private final int rowLayout;
    /**
     * A null playlist gives zero rows, so no row is bound.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackClickListener clickListener,
            OnTrackMenuListener menuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Any row may have changed, including which one is current, so all of them are rebound.
        notifyDataSetChanged();
    }

    /** The track at the position, or null for a bad position. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new TrackHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(TrackHolder holder, int position) {
        AudioItem item = getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // GONE takes the view out of the layout for a null or empty description, unlike the
        // INVISIBLE used for the indicator.
        holder.description.setVisibility(
                TextUtils.isEmpty(item.description) ? View.GONE : View.VISIBLE);
        // INVISIBLE keeps the indicator's space, so non-current rows lay out the same as the
        // current one.
        holder.indicator.setVisibility(current ? View.VISIBLE : View.INVISIBLE);
        // The activated state lets state-list drawables in the row layout style the current row.
        holder.itemView.setActivated(current);
    }

    class TrackHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final View indicator;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.title);
            description = view.findViewById(R.id.description);
            indicator = view.findViewById(R.id.indicator);
            view.setOnClickListener(this);
            // Makes the row long-clickable: a long press shows this context menu.
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position in the adapter at the time of the tap,
            // not the position it was bound at.
            clickListener.onTrackClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v,
                ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onCreateTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
