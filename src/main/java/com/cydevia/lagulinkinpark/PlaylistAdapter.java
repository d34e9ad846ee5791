/*
 * Feeds a RecyclerView one row per playlist track: onCreateViewHolder inflates a row and hands it
 * the adapter's click and context-menu listeners, onBindViewHolder writes the title with a
 * play-state mark and bold type for the current index, and getItemCount sizes the list. Taps and
 * long presses come back to those listeners as the row's adapter position. The Playlist is state
 * read on every bind; setPlaylist swaps it and redraws all rows, and a null playlist shows an
 * empty list.
 */
package com.cydevia.lagulinkinpark;

import android.content.Context;
import android.graphics.Typeface;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/** The rows of a playlist: one title per track, the current track marked with its play state. */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    interface ItemClickListener { void onItemClick(int position); }
    interface ItemContextListener { void onCreateItemContextMenu(ContextMenu menu, int position); }

    /**
     * The listeners are fields, not constructor arguments; onCreateViewHolder sets them before
     * returning the holder, so they are in place before the row is shown.
     */
    static class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView titleView;
        ItemClickListener clickListener;
        ItemContextListener contextListener;

        ViewHolder(View view) {
            super(view);
            titleView = (TextView) view.findViewById(R.id.item_title);
            view.setOnClickListener(this);
            // A long press opens the window's context menu, whose choice reaches the activity's
            // onContextItemSelected()
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            contextListener.onCreateItemContextMenu(menu, getAdapterPosition());
        }
    }

    private final LayoutInflater inflater;
    private final ItemClickListener clickListener;
    private final ItemContextListener contextListener;
    /**
     * Not final, since setPlaylist replaces it; null means no rows.
     */
    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist) {
        inflater = LayoutInflater.from(context);
        this.clickListener = clickListener;
        this.contextListener = contextListener;
        this.playlist = playlist;
    }

    /**
     * notifyDataSetChanged rebinds every row, because any track or the current index may differ in
     * the new playlist.
     */
    void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }

    /**
     * Null when there is no playlist, otherwise whatever Playlist.getItem gives for that position.
     */
    AudioItem getItem(int position) { return playlist == null ? null : playlist.getItem(position); }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        ViewHolder holder = new ViewHolder(inflater.inflate(R.layout.audio_list_item, parent, false));
        holder.clickListener = clickListener;
        holder.contextListener = contextListener;
        return holder;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        AudioItem item = getItem(position);
        // No null check is needed here: with a null playlist getItemCount is 0, so no row is
        // bound.
        boolean current = playlist.isCurrentIndex(position);
        // A missing item or title shows as an empty title, still with its mark.
        String title = item != null && item.title != null ? item.title : "";
        // The current row's mark follows the player: playing (or preparing), paused, none when stopped
        AudioService.PlaybackState state = playlist.playerState;
        // A row that isn't current, or a stopped player, gets no mark; Paused gets the first
        // symbol and every other state the second.
        String mark = !current || state == AudioService.PlaybackState.Stopped ? ""
                : state == AudioService.PlaybackState.Paused ? "\u23F8 " : "\u25B6 ";
        holder.titleView.setText(mark + title);
        // Typeface and activated state are set in both cases, since a recycled holder keeps
        // whatever an earlier bind gave it.
        holder.titleView.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        holder.itemView.setActivated(current);
    }

    @Override
    public int getItemCount() { return playlist == null ? 0 : playlist.size(); }
}
