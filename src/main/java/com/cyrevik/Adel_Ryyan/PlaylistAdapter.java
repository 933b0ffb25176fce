/*
 * Keeps a reference to a Playlist and renders one row per track, asking the playlist for each
 * row's item and for the current index. Row views forward taps and context-menu requests to the
 * two listeners as an adapter position, so listeners work in the same index space as
 * Playlist.getItem. After the playlist is replaced, setPlaylist must be used so the list redraws;
 * mutating the held playlist directly needs a separate notify call.
 */
package com.cyrevik.Adel_Ryyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the tracks of a playlist, marking the current one. A tap selects a track and a long
 * press opens its context menu.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.ViewHolder> {

    public interface OnTrackSelectedListener {
        void onTrackSelected(int index);
    }

    public interface OnTrackMenuListener {
        void onTrackContextMenu(ContextMenu menu, int index);
    }

    private final LayoutInflater inflater;
    private final OnTrackSelectedListener selectedListener;
    private final OnTrackMenuListener menuListener;
    /**
     * May be null, in which case the list shows no rows.
     */
    Playlist playlist;

    public PlaylistAdapter(Context context, OnTrackSelectedListener selectedListener,
                           OnTrackMenuListener menuListener, Playlist playlist) {
        this.inflater = LayoutInflater.from(context);
        this.selectedListener = selectedListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        // Redraws all rows because the new playlist may differ in length and current track.
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // Returning 0 for a null playlist is what lets onBindViewHolder use playlist without a
        // null check, since no rows get bound.
        return playlist != null ? playlist.size() : 0;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new ViewHolder(inflater.inflate(R.layout.audio_playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // getItem returns null for an out-of-range index, which falls back to an empty title.
        AudioItem item = playlist.getItem(position);
        holder.title.setText(item != null ? item.title : "");
        // Only the row whose position equals currentIndex shows the marker; INVISIBLE keeps row
        // layout the same for every row. With no current track, currentIndex is -1 and no row
        // matches.
        holder.playing.setVisibility(position == playlist.currentIndex() ? View.VISIBLE : View.INVISIBLE);
    }

    class ViewHolder extends RecyclerView.ViewHolder
            implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final View playing;

        ViewHolder(View view) {
            super(view);
            title = view.findViewById(R.id.row_title);
            playing = view.findViewById(R.id.row_playing);
            // The holder serves as both listeners, so each row reports its own position.
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition is RecyclerView.NO_POSITION when the row is no longer bound, and
            // the value is passed on as is.
            selectedListener.onTrackSelected(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            menuListener.onTrackContextMenu(menu, getAdapterPosition());
        }
    }
}
