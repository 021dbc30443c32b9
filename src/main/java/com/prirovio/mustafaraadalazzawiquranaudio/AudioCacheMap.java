/*
 * Keeps one cache record per track: its local file, temporary download file, state, pin and resume
 * position. The records sit in a LinkedHashMap in access order, so iteration runs from least to
 * most recently used. Every public method except getDirectory and mergeFrom locks the map itself.
 * Adding records through put, mergeFrom or load can trim the map, which deletes dropped items'
 * files and reports them. save and load move the whole map to and from a private app file in a
 * fixed binary order.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

/**
 * The audio cache: one CacheItem per track address, least recently used first. It holds at most
 * maxSize items; past that it drops the least recently used ones that are neither pinned nor
 * downloading, deletes their files and tells deleteCallback. Its methods may be called from any
 * thread.
 */
public class AudioCacheMap {

    /** Told of each file the map deletes when it drops an item. */
    public interface DeleteCallback {
        /**
         * deleted is File.delete()'s result, false when the file stayed.
         */
        void onDelete(String key, String path, boolean deleted);
    }

    /** A map that holds nothing. */
    public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * Both callbacks run on the caller's thread while this map's lock is held, since trim and
     * setItemState only run inside synchronized code.
     */
    public DeleteCallback deleteCallback;
    public CacheListener.StatusListener statusCallback;

    private final int maxSize;
    /**
     * With access order true, every get moves the entry to the end, including the get in read-only
     * methods such as getState or isCached. So reads count as use when trim picks which items to
     * drop.
     */
    private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

    public AudioCacheMap(int maxSize, DeleteCallback deleteCallback) {
        this.maxSize = maxSize;
        this.deleteCallback = deleteCallback;
    }

    /** A copy of the item for key, or CacheItem.empty() when the map has none. */
    public synchronized CacheItem getItem(String key) {
        CacheItem item = items.get(key);
        return item != null ? new CacheItem(item) : CacheItem.empty();
    }

    public synchronized CacheItem.State getState(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.state : CacheItem.State.NONE;
    }

    /** True when the item's downloaded file is kept (pinned). */
    public synchronized boolean isCached(String key) {
        CacheItem item = items.get(key);
        return item != null && item.pinned;
    }

    /** True when the map tracks the item: it is pinned or has a state other than NONE. */
    public synchronized boolean isDownloading(String key) {
        CacheItem item = items.get(key);
        return item != null && (item.pinned || item.state != CacheItem.State.NONE);
    }

    /** The item's local file, or "". */
    public synchronized String getItemPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.path : "";
    }

    /** The file made for the item's download by createTempPath, or "". */
    public synchronized String getTempPath(String key) {
        CacheItem item = items.get(key);
        return item != null ? item.tempPath : "";
    }

    /**
     * Creates a new empty file in getDirectory() for the item's download, named after the
     * address, and returns its path ("" if it cannot be made).
     */
    public synchronized String createTempPath(String key) {
        // For key .../track01.mp3 the name is track01.mp3 and the dot sits at 7, so the file
        // becomes track01_cache<digits>.mp3. An address without a path gives an empty name and so
        // _cache<digits>.tmp.
        String name = Uri.parse(key).getLastPathSegment();
        if (name == null) {
            name = "";
        }
        int dot = name.lastIndexOf('.');
        try {
            // The _cache suffix also keeps the prefix at least three characters long, which
            // createTempFile requires. A null suffix makes it use .tmp, and dot > 0 keeps a
            // leading dot, as in .mp3, inside the prefix.
            File file = File.createTempFile((dot > 0 ? name.substring(0, dot) : name) + "_cache",
                    dot > 0 ? name.substring(dot) : null, new File(getDirectory()));
            // put may add the record and trim older ones; the path is recorded only after the file
            // exists.
            put(key).tempPath = file.getAbsolutePath();
            return file.getAbsolutePath();
        } catch (IOException e) {
            return "";
        }
    }

    /** Where downloads go: the app's external files directory, else its files directory. */
    public String getDirectory() {
        Context context = ConnectivityChecker.getContext();
        File dir = context.getExternalFilesDir(null);
        return (dir != null ? dir : context.getFilesDir()).getAbsolutePath();
    }

    public synchronized void setItemPath(String key, String path) {
        put(key).path = path;
    }

    public synchronized void setPinned(String key, boolean pinned) {
        put(key).pinned = pinned;
    }

    /** Keeps the position (ms) the track was left at. */
    public synchronized void setItemIndex(String key, int index) {
        put(key).index = index;
    }

    /** Sets the item's state; a change is told to statusCallback. */
    public synchronized void setItemState(String key, CacheItem.State state) {
        CacheItem item = put(key);
        if (item.state != state) {
            item.state = state;
            if (statusCallback != null) {
                statusCallback.onStatusChanged(key, state);
            }
        }
    }

    /** Sets the item's position and state. */
    public synchronized void setItemStateAt(String key, int index, CacheItem.State state) {
        put(key).index = index;
        setItemState(key, state);
    }

    /**
     * Takes in copies of other's items, which replace this map's items of the same address; an
     * item of other with no file keeps the file and pin of the item it replaces.
     */
    public void mergeFrom(AudioCacheMap other) {
        List<CacheItem> newer = new ArrayList<>();
        // The other map's items are copied under its lock, which is released before this lock is
        // taken, so the two locks are never held together.
        synchronized (other) {
            for (CacheItem item : other.items.values()) {
                newer.add(new CacheItem(item));
            }
        }
        synchronized (this) {
            for (CacheItem item : newer) {
                CacheItem older = items.get(item.fileName);
                // For example, an item of other in state DOWNLOADED with an empty path, replacing
                // an older pinned item at /x.mp3, keeps /x.mp3 and the pin, with other's state and
                // position.
                if (older != null && item.path.length() == 0) {
                    item.path = older.path;
                    item.tempPath = older.tempPath;
                    item.pinned = older.pinned;
                }
                // In access order, put moves the entry to the end, so merged items become most
                // recently used, in other's order.
                items.put(item.fileName, item);
            }
            // No key is spared, so items beyond maxSize are dropped once the merge is done.
            trim(null);
        }
    }

    /** Writes the items to the app's private file, least recently used first. */
    public synchronized void save(Context context, String file) throws IOException {
        // Layout: an int count, then for each item three UTF strings, the state's name, a boolean
        // and an int; load reads them back in the same order. writeUTF fails with an IOException
        // for a string over 65535 encoded bytes.
        try (DataOutputStream data = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(file, Context.MODE_PRIVATE)))) {
            data.writeInt(items.size());
            for (CacheItem item : items.values()) {
                data.writeUTF(item.fileName);
                data.writeUTF(item.path);
                data.writeUTF(item.tempPath);
                data.writeUTF(item.state.name());
                data.writeBoolean(item.pinned);
                data.writeInt(item.index);
            }
        }
    }

    /** Adds the items that save wrote to the app's private file; FileNotFoundException when there is none. */
    public synchronized void load(Context context, String file) throws IOException {
        try (DataInputStream data = new DataInputStream(new BufferedInputStream(context.openFileInput(file)))) {
            // Records are added to what the map already holds, and a stored key replaces an
            // existing one. An unknown state name makes valueOf throw IllegalArgumentException,
            // which the cache services catch.
            for (int count = data.readInt(); count > 0; count--) {
                CacheItem item = new CacheItem(data.readUTF());
                item.path = data.readUTF();
                item.tempPath = data.readUTF();
                item.state = CacheItem.State.valueOf(data.readUTF());
                item.pinned = data.readBoolean();
                item.index = data.readInt();
                items.put(item.fileName, item);
            }
        }
        // Trimmed once at the end, not after each record, with no key spared.
        trim(null);
    }

    /** The item for key, added if missing. */
    private CacheItem put(String key) {
        CacheItem item = items.get(key);
        if (item == null) {
            item = new CacheItem(key);
            items.put(key, item);
            // The new key is spared, so trimming never removes the item that put is about to
            // return, even when every older item is pinned or downloading.
            trim(key);
        }
        return item;
    }

    /** Drops the least recently used items past maxSize, except keep, pinned and downloading ones. */
    private void trim(String keep) {
        Iterator<CacheItem> iterator = items.values().iterator();
        // Example: with maxSize 2 and items A (pinned), B and C, A is skipped, and B is removed
        // and its file deleted, leaving two. When every remaining item is protected, the iterator
        // runs out and the map stays over maxSize.
        while (items.size() > maxSize && iterator.hasNext()) {
            CacheItem item = iterator.next();
            if (item.pinned || item.state == CacheItem.State.QUEUED || item.state == CacheItem.State.DOWNLOADING
                    || ObjectUtils.equal(item.fileName, keep)) {
                continue;
            }
            iterator.remove();
            File file = new File(item.path);
            // The callback hears only of files that existed; items with no path or a missing file
            // leave silently.
            if (item.path.length() > 0 && file.exists()) {
                boolean deleted = file.delete();
                if (deleteCallback != null) {
                    deleteCallback.onDelete(item.fileName, item.path, deleted);
                }
            }
        }
    }
}
