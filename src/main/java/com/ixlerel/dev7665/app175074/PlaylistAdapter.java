/*
 * Feeds a RecyclerView from a Playlist: each row shows a track's title and description, and only
 * the row at the playlist's current index also shows the name of its playback state. Rows are
 * inflated from the layout id given to the constructor. Each row holder passes taps and
 * context-menu creation to the two listeners, with the row's adapter position. setPlaylist swaps
 * in a new playlist and redraws every row; a null playlist shows no rows.
 */
package com.ixlerel.dev7665.app175074;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * One row per track of a playlist: its title and description, and on the current track's row
 * whether it plays, is paused or stopped. A tap and a long press go to the listeners with the
 * row position.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    public interface OnItemClickListener {
        void onItemClick(int position);
    }

    public interface OnContextMenuListener {
        void onCreateContextMenu(ContextMenu menu, int position);
    }

    private final LayoutInflater inflater;
    private final OnItemClickListener itemClickListener;
    private final OnContextMenuListener contextMenuListener;
    /**
     * The layout must hold TextViews with the ids row_title, row_description and row_state,
     * because RowHolder looks them up by those ids and casts them.
     */
    private final int rowLayout;
    /**
     * setPlaylist replaces this. It may be null, which getItem and getItemCount treat as an empty
     * list.
     */
    private Playlist playlist;

    public PlaylistAdapter(Context context, OnItemClickListener itemClickListener,
                           OnContextMenuListener contextMenuListener, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.itemClickListener = itemClickListener;
        this.contextMenuListener = contextMenuListener;
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    public Object getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(inflater.inflate(rowLayout, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item.title);
        holder.description.setText(item.description);
        // Other rows are set to "" on purpose: holders are recycled, so a row that once showed the
        // state would keep it after scrolling.
        holder.state.setText(position == playlist.currentIndex() ? playlist.playbackState.name() : "");
    }

    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView state;

        RowHolder(View row) {
            super(row);
            title = (TextView) row.findViewById(R.id.row_title);
            description = (TextView) row.findViewById(R.id.row_description);
            state = (TextView) row.findViewById(R.id.row_state);
            row.setOnClickListener(this);
            row.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition is RecyclerView.NO_POSITION (-1) while the row's removal waits
            // for layout, and the listener gets that value as it is.
            itemClickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextMenuListener.onCreateContextMenu(menu, getAdapterPosition());
        }
    }
}
