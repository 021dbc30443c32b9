package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The playlist's rows: each track's title and description, and on the current track the play state.
 * A row tap and a row's context menu go to the screen through the two listeners.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

    /** Told the position of a tapped row. */
    public interface PlaylistItemClickListener {
        void onPlaylistItemClick(int index);
    }

    /** Adds a row's entries to its context menu. */
    public interface PlaylistItemMenuListener {
        void onCreateItemContextMenu(ContextMenu menu, int index);
    }

    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    private Playlist playlist;

    public PlaylistAdapter(Context context, PlaylistItemClickListener clickListener, PlaylistItemMenuListener menuListener, Playlist playlist) {
        this.context = context;
        this.clickListener = clickListener;
        this.menuListener = menuListener;
        this.playlist = playlist;
    }

    /** Shows playlist's tracks instead; null shows no rows. */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    /** The track at position, or null when there is none. */
    public AudioItem getItem(int position) {
        return playlist != null ? playlist.getItem(position) : null;
    }

    @Override
    public int getItemCount() {
        return playlist != null ? playlist.getSize() : 0;
    }

    @Override
    public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new RowHolder(LayoutInflater.from(context).inflate(R.layout.playlist_row, parent, false));
    }

    @Override
    public void onBindViewHolder(RowHolder holder, int position) {
        AudioItem item = getItem(position);
        holder.title.setText(item != null ? item.title : null);
        holder.description.setText(item != null ? item.description : null);
        holder.playState.setText(playStateText(position));
    }

    /** "Playing", "Paused" or "Loading" for the current track in those states, else empty. */
    private CharSequence playStateText(int position) {
        if (playlist == null || position != playlist.getCurrentIndex()) {
            return "";
        }
        switch (playlist.playerState) {
            case Playing:
                return context.getText(R.string.play_state_playing);
            case Paused:
                return context.getText(R.string.play_state_paused);
            case Preparing:
                return context.getText(R.string.play_state_loading);
            default:
                return "";
        }
    }

    /**
     * Fills the context menu of the row at position. The menu listener adds the screen's entries.
     */
    void createContextMenu(ContextMenu menu, int position) {
        menuListener.onCreateItemContextMenu(menu, position);
    }

    /** One row's views; passes its tap and context menu on with the row's position. */
    final class RowHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnCreateContextMenuListener {
        final TextView title;
        final TextView description;
        final TextView playState;

        RowHolder(View view) {
            super(view);
            title = (TextView) view.findViewById(R.id.row_title);
            description = (TextView) view.findViewById(R.id.row_description);
            playState = (TextView) view.findViewById(R.id.row_play_state);
            view.setOnClickListener(this);
            view.setOnCreateContextMenuListener(this);
        }

        @Override
        public void onClick(View view) {
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            createContextMenu(menu, getAdapterPosition());
        }
    }
}
