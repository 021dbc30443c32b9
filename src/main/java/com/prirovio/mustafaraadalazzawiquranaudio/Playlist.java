/*
 * Holds a list of tracks and a current index, and moves that index through the tracks by the
 * repeat and shuffle modes. Under SHUFFLE the play order lives in originalItems, while
 * currentIndex always refers to the listed order in items. PlaylistExpander builds instances from
 * parallel track arrays, optionally replacing `playlist` entries with the contents of .m3u lists
 * fetched over HTTP. PlaylistLoader writes a playlist to JSON in private storage or reads it back;
 * load() must finish before new Playlist(loader) can use the parsed JSON.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one screen, the current track and how playback moves through them. A playlist is
 * built from the app's track data (PlaylistExpander), or read from a saved file (PlaylistLoader).
 */
public class Playlist {

    /** What happens when a track ends. */
    public enum RepeatMode {
        OFF, ONE_TRACK, ALL_TRACKS
    }

    /** Whether tracks play in the list's order or in a shuffled one. */
    public enum ShuffleMode {
        SEQUENTIAL, SHUFFLE
    }

    /** Why playback moves on: the user asked for the next track, or a track ended. */
    public enum TrackAdvance {
        MANUAL, AUTOMATIC
    }

    /** Where a playlist comes from: AUTOMATIC is built from the app's track data. */
    public enum PlaylistSource {
        AUTOMATIC
    }

    /**
     * Shared by every playlist, so all shuffles draw from one sequence until prepare() replaces
     * it.
     */
    private static Random random = new Random();

    /** The key: folder and playlistId joined by '/'. */
    public String id;
    /** The playlist's name; the app's label for playlists built from its track data. */
    public String name;
    /** The key's part after the last '/'. */
    public String playlistId;
    /** Class name of the screen that owns the playlist. */
    public String ownerName;
    /** The key's part before the last '/'; asset tracks play from this folder in assets/. */
    public String folder;
    /** The title shown for the playlist: its name, for playlists built by PlaylistExpander. */
    public String title;
    public PlaylistSource source;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The track type words of the data the playlist was built from. */
    public List<String> trackTypes;
    /** The tracks as listed; indexes refer to this list. */
    public List<AudioItem> items = new ArrayList<AudioItem>();
    /**
     * The same tracks in their shuffled play order, used under SHUFFLE; null until reshuffle().
     */
    public List<AudioItem> originalItems;
    /** The player's state for the current track, which the list rows show. */
    public AudioService.PlayerState playerState = AudioService.PlayerState.Stopped;
    /** Free-form data kept with the playlist and saved with it. */
    public JSONObject metadata;
    public JSONObject attributes;
    public JSONObject properties;
    public JSONObject extras;
    /**
     * setCurrentIndex, previous and advance keep this at -1 or an index into items; the JSON
     * constructor takes the saved value as it stands.
     */
    private int currentIndex = -1;

    /**
     * Only build() creates instances this way; other callers go through a loader.
     */
    private Playlist() {
    }

    /**
     * The playlist that loader read from its file.
     */
    public Playlist(PlaylistLoader loader) {
        JSONObject json = loader.json;
        // Splits the saved id into folder and playlistId, since only id is saved.
        setKey(text(json, "id"));
        name = text(json, "name");
        ownerName = text(json, "ownerName");
        title = text(json, "title");
        // A missing key gives the default name; a name that matches no constant makes valueOf
        // throw IllegalArgumentException.
        source = PlaylistSource.valueOf(json.optString("source", PlaylistSource.AUTOMATIC.name()));
        // The defaults come from the field initializers, which have already run, so SEQUENTIAL and
        // OFF apply when the keys are absent.
        shuffleMode = ShuffleMode.valueOf(json.optString("shuffleMode", shuffleMode.name()));
        repeatMode = RepeatMode.valueOf(json.optString("repeatMode", repeatMode.name()));
        JSONArray types = json.optJSONArray("trackTypes");
        if (types != null) {
            trackTypes = new ArrayList<String>();
            for (int i = 0; i < types.length(); i++) {
                trackTypes.add(types.optString(i));
            }
        }
        // readItems returns an empty list for a missing array.
        items = readItems(json.optJSONArray("items"));
        // Left null when nothing was saved, so playOrder draws a fresh shuffle the first time it
        // is needed.
        if (json.has("originalItems")) {
            originalItems = readItems(json.optJSONArray("originalItems"));
        }
        currentIndex = json.optInt("currentIndex", -1);
        metadata = json.optJSONObject("metadata");
        attributes = json.optJSONObject("attributes");
        properties = json.optJSONObject("properties");
        extras = json.optJSONObject("extras");
    }

    /** True when the app's track data holds a `playlist` entry, which expanding fetches. */
    public static boolean isExpandable(Context context) {
        String[] types = context.getResources().getStringArray(R.array.Audio295632_track_types);
        return Arrays.asList(types).contains("playlist");
    }

    /** Starts a new random sequence for the shuffles that follow. */
    public static void prepare() {
        random = new Random();
    }

    public int getSize() {
        return items.size();
    }

    /** The track at index, or null for an invalid index. */
    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    /** The current track's index, -1 when there is none. */
    public int getCurrentIndex() {
        return currentIndex;
    }

    /** Makes index the current track; an invalid index leaves none current. */
    public void setCurrentIndex(int index) {
        // With three tracks, setCurrentIndex(5) or setCurrentIndex(-2) leaves the index at -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public AudioItem getCurrentItem() {
        return getItem(currentIndex);
    }

    public boolean isValidIndex(int index) {
        return index >= 0 && index < items.size();
    }

    /** True when index is the current track, the one that pause, stop and rewind act on. */
    public boolean canSelect(int index) {
        return isValidIndex(index) && index == currentIndex;
    }

    /** The URL of the track at index, or null for an invalid index. */
    public String getUrl(int index) {
        AudioItem item = getItem(index);
        return item != null ? item.url : null;
    }

    /** True when other is the same playlist (same key), whatever tracks each holds now. */
    public boolean matches(Playlist other) {
        // Two playlists whose ids are both null also match.
        return other != null && ObjectUtils.equal(id, other.id);
    }

    /**
     * Moves to the track before the current one in play order. Returns false, without moving,
     * when there is no current track or it is the first and the repeat mode is not ALL_TRACKS.
     */
    public boolean previous() {
        if (!isValidIndex(currentIndex)) {
            return false;
        }
        List<AudioItem> order = playOrder();
        // Finds the current track's position in the play order, steps back, and maps the result
        // back to an index in items.
        int position = order.indexOf(items.get(currentIndex)) - 1;
        if (position < 0) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            // With SEQUENTIAL tracks A, B, C and A current, ALL_TRACKS wraps to C; any other mode
            // returns false.
            position = order.size() - 1;
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /**
     * Moves to the track that plays next: for a track that ended under ONE_TRACK the same one,
     * else the next in play order (the first when none is current), wrapping around only under
     * ALL_TRACKS. Returns false, without moving, when there is no track to play next.
     */
    public boolean advance(TrackAdvance advance) {
        if (advance == TrackAdvance.AUTOMATIC && repeatMode == RepeatMode.ONE_TRACK) {
            // Stays on the same track; the result only tells whether there is one to replay.
            return isValidIndex(currentIndex);
        }
        if (items.isEmpty()) {
            return false;
        }
        List<AudioItem> order = playOrder();
        // With no current track, playback starts at the first track in play order.
        int position = currentIndex == -1 ? 0 : order.indexOf(items.get(currentIndex)) + 1;
        // With SEQUENTIAL tracks A, B, C and C current, the position is 3, which equals the size:
        // false unless ALL_TRACKS, which wraps to A.
        if (position == order.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return false;
            }
            position = 0;
        }
        currentIndex = items.indexOf(order.get(position));
        return true;
    }

    /** Draws a new shuffled play order into originalItems, starting with the current track. */
    public void reshuffle() {
        // Shuffles a copy, so items keeps its listed order and every index stays valid.
        List<AudioItem> order = new ArrayList<AudioItem>(items);
        Collections.shuffle(order, random);
        AudioItem current = getCurrentItem();
        if (current != null) {
            // Putting the current track first means shuffled playback continues from it, and
            // advance moves on to the second entry.
            order.remove(current);
            order.add(0, current);
        }
        originalItems = order;
    }

    /** The tracks in the order they play: the shuffled order under SHUFFLE, else as listed. */
    private List<AudioItem> playOrder() {
        if (shuffleMode != ShuffleMode.SHUFFLE) {
            return items;
        }
        // Draws a new order when none exists yet or when items changed size since the last
        // shuffle.
        if (originalItems == null || originalItems.size() != items.size()) {
            reshuffle();
        }
        return originalItems;
    }

    /** Sets id and the folder and playlistId parts of it. */
    private void setKey(String key) {
        id = key;
        if (key != null) {
            int slash = key.lastIndexOf('/');
            // "a/b/c" gives folder "a/b" and playlistId "c"; a key without a slash gives folder ""
            // and the whole key as playlistId.
            folder = slash >= 0 ? key.substring(0, slash) : "";
            playlistId = key.substring(slash + 1);
        }
    }

    /**
     * Null values leave their keys out, so reading falls back to defaults or null for them.
     */
    private JSONObject toJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", id).put("name", name).put("ownerName", ownerName).put("title", title);
        json.put("source", source != null ? source.name() : null);
        json.put("shuffleMode", shuffleMode.name()).put("repeatMode", repeatMode.name());
        json.put("trackTypes", trackTypes != null ? new JSONArray(trackTypes) : null);
        json.put("items", writeItems(items));
        json.put("originalItems", originalItems != null ? writeItems(originalItems) : null);
        // Saved as it stands, so the restored playlist resumes at the same track.
        json.put("currentIndex", currentIndex);
        json.put("metadata", metadata).put("attributes", attributes);
        json.put("properties", properties).put("extras", extras);
        return json;
    }

    private static JSONArray writeItems(List<AudioItem> list) throws JSONException {
        JSONArray array = new JSONArray();
        for (AudioItem item : list) {
            array.put(new JSONObject().put("title", item.title).put("url", item.url)
                    .put("description", item.description).put("artist", item.artist)
                    .put("album", item.album).put("year", item.year)
                    .put("streamType", item.streamType.name()));
        }
        return array;
    }

    private static List<AudioItem> readItems(JSONArray array) {
        List<AudioItem> list = new ArrayList<AudioItem>();
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject json = array.optJSONObject(i);
            AudioItem item = new AudioItem(text(json, "title"), text(json, "url"), text(json, "description"),
                    AudioItem.StreamType.valueOf(json.optString("streamType")));
            item.artist = text(json, "artist");
            item.album = text(json, "album");
            item.year = text(json, "year");
            list.add(item);
        }
        return list;
    }

    /** The string at key, or null when there is none (put drops null values). */
    private static String text(JSONObject json, String key) {
        // isNull is true both for a missing key and for a JSON null.
        return json.isNull(key) ? null : json.optString(key);
    }

    /**
     * Builds a playlist from track data: straight from the tracks given to setTracks (build), or
     * after fetching each `playlist` entry's .m3u list and putting its entries in its place
     * (expand, on a worker thread).
     */
    public static class PlaylistExpander {

        public enum ExpandState {
            PENDING, RUNNING, EXPANDED, FAILED, CANCELLED,
            /** The expander only builds: its data holds nothing to expand. */
            NOT_EXPANDABLE
        }

        /** The playlist's key: folder and playlistId joined by '/'. */
        public String key;
        public String name;
        public PlaylistSource source = PlaylistSource.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public String ownerName;
        public JSONObject metadata;
        public JSONObject attributes;
        public JSONObject properties;
        public JSONObject extras;
        /**
         * Volatile, because cancel() sets it from another thread while expand is looping.
         */
        public volatile ExpandState expandState = ExpandState.PENDING;
        /** One {file or URL, title, description, track type word} per track. */
        private final List<String[]> tracks = new ArrayList<String[]>();
        /**
         * Holds the fetch in progress so that cancel() can disconnect it from another thread; null
         * between fetches.
         */
        private volatile HttpURLConnection connection;

        /** An expander for this app's playlist, named after the app. */
        public PlaylistExpander(Context context) {
            // Passes a null key, so the built playlist has null id, folder and playlistId.
            this(null, context.getApplicationInfo().loadLabel(context.getPackageManager()).toString());
        }

        public PlaylistExpander(String key, String name) {
            this.key = key;
            this.name = name;
        }

        /** The tracks: parallel arrays of file or URL, title, description and track type word. */
        public void setTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Replaces earlier tracks; titles, descriptions and types must be at least as long as
            // files.
            tracks.clear();
            for (int i = 0; i < files.length; i++) {
                tracks.add(new String[] {files[i], titles[i], descriptions[i], types[i]});
            }
        }

        /** A playlist of the tracks given to setTracks, with no current track. */
        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.setKey(key);
            playlist.name = name;
            playlist.title = name;
            playlist.ownerName = ownerName;
            playlist.source = source;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.trackTypes = new ArrayList<String>();
            for (String[] track : tracks) {
                // AudioItem takes the title first, then the file or URL, then the description.
                playlist.items.add(new AudioItem(track[1], track[0], track[2], AudioItem.StreamType.fromTrackType(track[3])));
                // Kept parallel to items, one type word per track.
                playlist.trackTypes.add(track[3]);
            }
            // The same JSON objects are passed on, so a change through either object shows in
            // both.
            playlist.metadata = metadata;
            playlist.attributes = attributes;
            playlist.properties = properties;
            playlist.extras = extras;
            return playlist;
        }

        /**
         * Takes the tracks, fetching each `playlist` entry's .m3u and putting an on-demand track
         * for each of its entries (its #EXTINF title, else its URL) in the entry's place. A fetch
         * that fails ends in FAILED, cancel() in CANCELLED, else EXPANDED. Blocks: call it off the
         * main thread.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Cancelled before starting: tracks and state are left untouched.
            if (isCancelled()) {
                return this;
            }
            expandState = ExpandState.RUNNING;
            setTracks(files, titles, descriptions, types);
            List<String[]> expanded = new ArrayList<String[]>();
            try {
                for (int i = 0; i < tracks.size() && !isCancelled(); i++) {
                    String[] track = tracks.get(i);
                    // Entries other than `playlist` pass through as they are, in their original
                    // position.
                    if (!"playlist".equals(track[3])) {
                        expanded.add(track);
                        continue;
                    }
                    String entryTitle = null;
                    // A malformed URL is an IOException too, so it ends in FAILED like a failed
                    // fetch.
                    URL listUrl = new URL(track[0]);
                    for (String line : fetchLines(listUrl)) {
                        if (line.startsWith("#EXTINF:")) {
                            // "#EXTINF:120,Some Title" gives "Some Title", which is used for the
                            // next URL line.
                            entryTitle = line.substring(line.indexOf(',') + 1).trim();
                        } else if (line.length() > 0 && !line.startsWith("#")) {
                            String url = new URL(listUrl, line).toString();
                            // Each entry keeps the playlist entry's description and becomes an
                            // "audio" track.
                            expanded.add(new String[] {url, entryTitle != null ? entryTitle : url, track[2], "audio"});
                            // Cleared so that a title applies only to the URL line right after it.
                            entryTitle = null;
                        }
                    }
                }
            } catch (IOException e) {
                // cancel() disconnects the running fetch, which surfaces here as an IOException;
                // the CANCELLED state is kept instead of becoming FAILED.
                if (!isCancelled()) {
                    expandState = ExpandState.FAILED;
                }
            }
            // Only a run that ended normally swaps in the expanded list; after FAILED or CANCELLED
            // the unexpanded tracks from setTracks remain.
            if (expandState == ExpandState.RUNNING) {
                tracks.clear();
                tracks.addAll(expanded);
                expandState = ExpandState.EXPANDED;
            }
            return this;
        }

        /** The expanded playlist, or null when the expansion failed or was cancelled. */
        public Playlist toPlaylist() {
            // build() would return the unexpanded tracks, so the state decides whether a playlist
            // is returned.
            return expandState == ExpandState.EXPANDED ? build() : null;
        }

        /** Stops a running expansion, also one waiting on the network. */
        public void cancel() {
            // The state is set before disconnecting, so the IOException that the disconnect causes
            // is read as a cancel, not a failure.
            expandState = ExpandState.CANCELLED;
            HttpURLConnection current = connection;
            if (current != null) {
                current.disconnect();
            }
        }

        public boolean isCancelled() {
            return expandState == ExpandState.CANCELLED;
        }

        private List<String> fetchLines(URL url) throws IOException {
            HttpURLConnection http = (HttpURLConnection) url.openConnection();
            // Published before the blocking calls, so a cancel() can reach this connection.
            connection = http;
            try {
                if (http.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + http.getResponseCode() + " for " + url);
                }
                List<String> lines = new ArrayList<String>();
                BufferedReader reader = new BufferedReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8));
                for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                    lines.add(line.trim());
                }
                return lines;
            } finally {
                // Cleared before disconnecting, so a later cancel() does not reach a finished
                // connection.
                connection = null;
                http.disconnect();
            }
        }
    }

    /**
     * Saves a playlist to, or reads one from, a JSON file in the app's private files, with the
     * time it was saved.
     */
    public static class PlaylistLoader {

        public enum LoadState {
            PENDING, RUNNING, DONE, FAILED, CANCELLED
        }

        /**
         * Volatile, so that a cancel from another thread is seen by the read loop in load().
         */
        public volatile LoadState state = LoadState.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        public long timestamp;
        private final Playlist playlist;
        /**
         * Set by load() and read by the Playlist constructor; null until a load succeeds.
         */
        private JSONObject json;

        /** A loader that reads a playlist with load(). */
        public PlaylistLoader() {
            this(null);
        }

        /** A loader that saves playlist with save(). */
        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        /**
         * Reads file; new Playlist(loader) then gives its playlist. Throws FileNotFoundException
         * when there is no such file and IOException for content it cannot read. A cancel while
         * reading leaves the state CANCELLED.
         */
        public void load(Context context, String file) throws IOException {
            // Only a fresh loader moves to RUNNING; one already cancelled stays CANCELLED.
            if (state == LoadState.PENDING) {
                state = LoadState.RUNNING;
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            // openFileInput throws FileNotFoundException when the file does not exist.
            InputStream in = context.openFileInput(file);
            try {
                byte[] buffer = new byte[8192];
                // Cancellation is checked between chunks, so reading stops within 8192 bytes.
                for (int n = in.read(buffer); n != -1 && !isCancelled(); n = in.read(buffer)) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            // A cancelled load leaves json unset, so the loader must not be passed to the Playlist
            // constructor.
            if (isCancelled()) {
                return;
            }
            try {
                // Decoded as UTF-8, the same encoding save() writes.
                json = new JSONObject(bytes.toString("UTF-8"));
                // A file without a timestamp counts as unreadable, since getLong throws.
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = LoadState.FAILED;
                throw new IOException("Unreadable playlist file " + file, e);
            }
            // A cancel that arrives after reading leaves CANCELLED rather than DONE.
            if (state == LoadState.RUNNING) {
                state = LoadState.DONE;
            }
        }

        /** Writes the playlist to file with the current time as its timestamp. */
        public void save(Context context, String file) throws IOException {
            // Set before writing and kept even if the write fails.
            timestamp = System.currentTimeMillis();
            byte[] content;
            try {
                content = playlist.toJson().put("timestamp", timestamp).toString().getBytes(StandardCharsets.UTF_8);
            } catch (JSONException e) {
                throw new IOException("Cannot write playlist " + playlist.id, e);
            }
            // MODE_PRIVATE replaces any existing file of that name.
            OutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE);
            try {
                out.write(content);
            } finally {
                out.close();
            }
        }
    }
}
