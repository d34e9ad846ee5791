package com.cydevia.lagulinkinpark;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.View;
import android.view.ViewGroup;

// SKELETON: to be written
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {
    interface ItemClickListener { void onItemClick(int position); }
    interface ItemContextListener { void onCreateItemContextMenu(ContextMenu menu, int position); }

    static class ViewHolder extends RecyclerView.ViewHolder {
        ViewHolder(View view) { super(view); }
    }

    private Playlist playlist;

    PlaylistAdapter(Context context, ItemClickListener clickListener, ItemContextListener contextListener, Playlist playlist) {
        this.playlist = playlist;
    }

    void setPlaylist(Playlist playlist) { this.playlist = playlist; notifyDataSetChanged(); }

    AudioItem getItem(int position) { return playlist == null ? null : playlist.getItem(position); }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) { return null; }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {}

    @Override
    public int getItemCount() { return playlist == null ? 0 : playlist.size(); }
}
