/*
 * Binds a Playlist to RecyclerView rows and builds each row's context menu. RowHolder sends each
 * row's tap and context-menu events back to the adapter. Taps go to the click listener. Menus are
 * filled in createContextMenu and then passed to the menu listener. The playlist field is the only
 * shared state: getItem, getItemCount and the play-state label all read it, and a null playlist
 * gives an empty list. Swap playlists through setPlaylist so that the rows get rebound.
 */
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

    /**
     * Used both to inflate rows and to look up the play-state strings.
     */
    private final Context context;
    private final PlaylistItemClickListener clickListener;
    private final PlaylistItemMenuListener menuListener;
    /**
     * May be null; every reader checks for that before using it.
     */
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
        // Rebinds every visible row and rereads the count; without it the list keeps showing the
        // old playlist's rows.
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
        // Only the current track gets a label, so a row rebound after the current index moves
        // loses its old label.
        holder.playState.setText(playStateText(position));
    }

    /** "Playing", "Paused" or "Loading" for the current track in those states, else empty. */
    private CharSequence playStateText(int position) {
        // Example: with current index 2, row 2 gets a state label and rows 0, 1 and 3 get an empty
        // string.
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
                // Stopped and any other state show no label.
                return "";
        }
    }

    /**
     * Fills the context menu of the row at position: the playback and download entries that fit
     * the track's play and cache state (group = the action that the screen's
     * onContextItemSelected handles, item id = the row), then the screen's own entries.
     */
    void createContextMenu(ContextMenu menu, int position) {
        AudioItem item = getItem(position);
        if (item != null) {
            // item is non-null only when playlist is non-null, so playlist can be read here
            // without a check.
            boolean current = position == playlist.getCurrentIndex();
            AudioService.PlayerState state = playlist.playerState;
            boolean playing = current && state == AudioService.PlayerState.Playing;
            boolean live = item.streamType.isLiveStream();
            AudioCacheMap cache = AudioCacheService.getCacheMap(AudioService.CACHE_FILE);
            // Without a cache map the track counts as neither cached nor downloading.
            CacheItem.State cacheState = cache != null ? cache.getState(item.url) : CacheItem.State.NONE;
            boolean cached = cache != null && cache.isCached(item.url);
            boolean downloading = cacheState == CacheItem.State.QUEUED || cacheState == CacheItem.State.DOWNLOADING;
            // Only the row that is current and Playing gets Pause; every other row, including a
            // paused current one, gets Play, in its stream form for a live stream.
            if (!playing) {
                add(menu, live ? 15 : 14, position, live ? R.string.audio_context_menu_play_stream : R.string.audio_context_menu_play);
            } else {
                add(menu, 16, position, R.string.audio_context_menu_pause);
            }
            // Stop appears on the current row in every state except Stopped, including Paused and
            // Preparing.
            if (current && state != AudioService.PlayerState.Stopped) {
                add(menu, 17, position, R.string.audio_context_menu_stop);
            }
            // && binds before ||, so a non-live track gets Rewind when it is current, or when the
            // cache map exists and its entry's index is above zero.
            if (!live && (current || cache != null && cache.getItem(item.url).index > 0)) {
                add(menu, 18, position, R.string.audio_context_menu_rewind);
            }
            // A downloadable track with no finished copy and none queued or running gets the two
            // download entries. A queued or running one gets Cancel instead, and a finished one
            // gets Delete.
            if (item.isDownloadable() && !cached && !downloading) {
                add(menu, 11, position, R.string.audio_context_menu_download_and_play);
                add(menu, 12, position, R.string.audio_context_menu_download);
            }
            if (downloading) {
                add(menu, 13, position, R.string.audio_context_menu_cancel_download);
            }
            if (cached) {
                add(menu, 19, position, R.string.audio_context_menu_delete_download);
            }
        }
        // Called even when the position has no item, so the screen's own entries always appear.
        menuListener.onCreateItemContextMenu(menu, position);
    }

    private static void add(ContextMenu menu, int group, int position, int title) {
        // The row position becomes the item id, so a selected entry tells which row it came from.
        // All entries share order 0 and keep the order they were added in.
        menu.add(group, position, 0, title);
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
            // getAdapterPosition gives the row's position in the current data, not the position it
            // was bound at.
            clickListener.onPlaylistItemClick(getAdapterPosition());
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
            createContextMenu(menu, getAdapterPosition());
        }
    }
}
