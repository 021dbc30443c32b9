/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome by local broadcast. Each step records a PlaylistManagerStatus both in a
 * volatile field and in private shared preferences, so the static helpers can read the last status
 * from any context. The static currentPlaylist is the hand-off between requests: a successful load
 * or expand replaces it, an expand starts from it, and a save writes it. A cancel arrives through
 * onStartCommand on the main thread and reaches the running loader or expander through the
 * volatile fields.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio295632_PlaylistManager extends IntentService {

    private LocalBroadcastManager broadcastManager;
    /**
     * Mirrors the status last written by setStatus; broadcastError and broadcastPlaylistNotLoaded
     * send its name, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistManagerStatus status = PlaylistManagerStatus.UNKNOWN;
    /**
     * Set on the main thread by a cancel intent and read by the worker; it is never reset, so
     * later load and expand requests in the same instance also end as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Replaced by each load, save and expand; kept in fields so onStartCommand and onDestroy can
     * cancel work still in progress.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static so it outlives each service instance; broadcastPlaylistLoaded and
     * broadcastPlaylistExpanded replace it, and callers can set it with setCurrentPlaylist before
     * an expand or save.
     */
    private static Playlist currentPlaylist;

    public Audio295632_PlaylistManager() {
        super(Audio295632_PlaylistManager.class.getSimpleName());
    }

    /**
     * Reads preferences rather than the field, so it works from other components and across
     * service restarts; a missing key gives UNKNOWN, and a stored name matching no constant makes
     * valueOf throw IllegalArgumentException.
     */
    static PlaylistManagerStatus getStoredStatus(ContextWrapper ctx) {
        PlaylistManagerStatus retval = PlaylistManagerStatus.UNKNOWN;
        final SharedPreferences sharedPrefs = ctx.getSharedPreferences(
                SHARED_PREFS_NAME, MODE_PRIVATE );

        if (sharedPrefs != null && sharedPrefs.contains(SHARED_PREFS_KEY_STATUS)) {
            retval = PlaylistManagerStatus.valueOf(sharedPrefs.getString(SHARED_PREFS_KEY_STATUS, PlaylistManagerStatus.UNKNOWN.name()));
        }

        return retval;
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static boolean isExpanding(ContextWrapper ctx) {
        return getStoredStatus(ctx) == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = getStoredStatus(ctx);
        return status == PlaylistManagerStatus.SAVING || status == PlaylistManagerStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper ctx) {
        PlaylistManagerStatus status = getStoredStatus(ctx);
        return status == PlaylistManagerStatus.LOADING || status == PlaylistManagerStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Simple way to provide cancellation support.
        if (intent != null) {
            // Runs on the main thread before the intent is queued, so a cancel takes effect while
            // onHandleIntent is still busy with an earlier request; the cancel intent still goes
            // to super and later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancelled = true;
                if (loader != null)
                    loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                if (expander != null)
                    expander.cancel();

                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stop any loading or expanding that is still in progress
        if (status != PlaylistManagerStatus.SAVING && loader != null
                && (loader.state == Playlist.PlaylistLoader.LoadState.PENDING || loader.state == Playlist.PlaylistLoader.LoadState.RUNNING)) {
            // Loader state is left alone while saving, since savePlaylist also stores its loader
            // in this field; only a pending or running load is cancelled.
            loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
        }
        if (expander != null
                && (expander.expandState == Playlist.PlaylistExpander.ExpandState.PENDING || expander.expandState == Playlist.PlaylistExpander.ExpandState.RUNNING)) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Builds a load request with a max age of 0, which makes loadPlaylist skip the staleness
     * check; an intent without that extra gets one day instead.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio295632_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistManagerStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAge = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename ends in ERROR_LOADING with no load attempted.
                if (filename != null && !"".equals(filename)) {
                    final Playlist result = loadPlaylist(filename, maxAge);
                    // Cancellation is checked before the result, since a cancelled load returns
                    // null; any cancel flag, including one left on an expander from an earlier
                    // expand, reports CANCELLED_LOADING.
                    if ((cancelled) || (loader != null && loader.isCancelled())
                            || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistManagerStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (result != null) {
                        broadcastPlaylistLoaded(result, filename);
                    } else {
                        // loadPlaylist has already set STALE, NOT_FOUND or ERROR_LOADING.
                        broadcastPlaylistNotLoaded(filename);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistManagerStatus.EXPANDING);
                // Expansion works from whatever playlist an earlier load, expand or
                // setCurrentPlaylist left here; with none it reports ERROR_EXPANDING with a null
                // playlist id, so the error intent carries only the status.
                Playlist basePlaylist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String basePlaylistId = null;

                if (basePlaylist != null) {
                    basePlaylistId = basePlaylist.id;
                    final int filesResId = intent.getIntExtra(
                            EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(
                            EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String expandedFilename = intent
                            .getStringExtra(EXTRA_FILENAME);
                    // Saving needs the flag set and a filename other than empty; a missing
                    // filename passes this test and is then rejected by savePlaylist as
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = ((!"".equals(expandedFilename)) && intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

                    if (cancelled) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        // Reported once: the outcome checks below are for an expansion that ran.
                        return;
                    } else {
                        if (basePlaylist != null) {
                            final Resources res = getResources();
                            if (res != null) {
                                expander = new Playlist.PlaylistExpander(
                                        basePlaylist.id, basePlaylist.name);
                                if (expander != null) {
                                    final String[] origFiles = res
                                            .getStringArray(filesResId);
                                    final String[] origTitles = res
                                            .getStringArray(titlesResId);
                                    final String[] origDescriptions = res
                                            .getStringArray(descriptionsResId);
                                    final String[] origTrackTypes = res
                                            .getStringArray(trackTypesResId);
                                    // The expanded playlist shares the base playlist's metadata,
                                    // attributes, properties and extras by reference.
                                    expander.metadata = basePlaylist.metadata;
                                    expander.attributes = basePlaylist.attributes;
                                    expander.properties = basePlaylist.properties;
                                    expander.extras = basePlaylist.extras;
                                    // The four string arrays are passed in the order files,
                                    // titles, descriptions, track types.
                                    expandedPlaylist = expander
                                            .expand(origFiles, origTitles,
                                                    origDescriptions,
                                                    origTrackTypes).toPlaylist();
                                }
                            }
                        }
                    }

                    // A cancel during expansion wins over any result, so no EXPANDED broadcast is
                    // sent for it.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistManagerStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if (expandedPlaylist != null) {
                        setStatus(PlaylistManagerStatus.EXPANDED);
                        // AudioService is given the base playlist, before the broadcast replaces
                        // currentPlaylist with the expanded one.
                        AudioService.onPlaylistExpanded(basePlaylist);
                        broadcastPlaylistExpanded(expandedPlaylist);

                        if (saveAfterExpanding) {
                            // The save runs after the expanded broadcast, so listeners get
                            // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                            savePlaylist(expandedPlaylist, expandedFilename);
                        }
                    } else {
                        setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    setStatus(PlaylistManagerStatus.ERROR_EXPANDING);
                    broadcastError(null, basePlaylistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistManagerStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saves whatever currentPlaylist holds; a null playlist or a missing or empty
                // filename ends in ERROR_SAVING.
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancellation is handled in onStartCommand.
            }
        }
    }

    /**
     * Each status change goes through here so the field and the stored copy stay in step.
     */
    private void setStatus(PlaylistManagerStatus status) {
        this.status = status;
        saveStatusToPrefs(SHARED_PREFS_KEY_STATUS, status);
    }

    private void saveStatusToPrefs(final String key, final PlaylistManagerStatus status) {
        final SharedPreferences sharedPrefs = getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        if (sharedPrefs != null) {
            final SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so getStoredStatus sees the new value once
                // setStatus returns.
                editor.commit();
            }
        }
    }

    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist result = null;
        PlaylistManagerStatus localStatus;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // Taken before the load, so the age counts from the request time rather than from
                // after the file was read.
                final long t = System.currentTimeMillis();
                loader.load(Audio295632_PlaylistManager.this, filename);
                // A cancel returns without touching the status, as the caller reports it. A failed
                // load ends in ERROR_LOADING, as a thrown one does.
                if (loader.isCancelled() || loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                    if (loader.state == Playlist.PlaylistLoader.LoadState.FAILED) {
                        setStatus(PlaylistManagerStatus.ERROR_LOADING);
                    }
                    return result;
                }

                // A negative age means a timestamp in the future and counts as stale as well.
                // Example: a maxAge of one day (86400000 ms) and a file saved 25 hours earlier
                // give an age of 90000000, so the status is STALE and null is returned.
                final long age = t - loader.timestamp;
                if (maxAge > 0L && (age < 0L || age > maxAge)) {
                    setStatus(PlaylistManagerStatus.STALE);
                    return result;
                }
                // Only a fresh playlist is built and passed to AudioService; the caller's
                // broadcast then makes it current.
                result = new Playlist(loader);
                setStatus(PlaylistManagerStatus.FRESH);
                AudioService.onPlaylistLoaded(result);
                return result;
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught before its superclass IOException, so a missing
                // file is reported as NOT_FOUND rather than ERROR_LOADING.
                localStatus = PlaylistManagerStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();

                localStatus = PlaylistManagerStatus.ERROR_LOADING;
            }
            setStatus(localStatus);
        }

        return result;
    }

    private void savePlaylist(Playlist playlist, final String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistManagerStatus.SAVING);
            // The loader field is reused for saving; onDestroy checks for SAVING status so it does
            // not cancel this loader.
            loader = new Playlist.PlaylistLoader(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(Audio295632_PlaylistManager.this, filename);
                setStatus(PlaylistManagerStatus.SAVED);
                broadcastPlaylistSaved(filename);
                // Returning here skips the error path below, which every other outcome reaches: a
                // null playlist, a missing or empty filename, or a failed write.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistManagerStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Load and save errors pass a filename and expand errors a playlist id; null values are left
     * out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcast.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistLoaded(Playlist result, String filename) {
        if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // currentPlaylist is replaced before the broadcast is sent, so a receiver can read the
            // new playlist through getCurrentPlaylist.
            currentPlaylist = result;
            broadcast.putExtra(EXTRA_FILENAME, filename);
            broadcast
                    .putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistNotLoaded(final String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    private void broadcastPlaylistExpanded(Playlist result) {
        if (result != null) {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Same ordering as for a load: the expanded playlist becomes current before listeners
            // are told.
            currentPlaylist = result;
            broadcast
                    .putExtra(EXTRA_PLAYLIST_ID, result.id);
            broadcastManager.sendBroadcast(broadcast);
        }
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcast);
    }

    // Incoming actions
    public final static String ACTION_PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager.";
    public final static String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    public final static String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
    public final static String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    public final static String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";

    // Extra attributes
    private final static String EXTRA_PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.PlaylistManager.";
    public final static String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    /**
     * Private, so only createLoadIntent sets it, to 0; any other load intent gets the one-day
     * default.
     */
    private final static String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    public final static String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";

    // Broadcast actions
    public final static String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    public final static String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";

    // Shared prefs
    private final static String SHARED_PREFS_NAME = "com.prirovio.mustafaraadalazzawiquranaudio.Audio295632.PlaylistManager";
    /**
     * Holds the status name written by saveStatusToPrefs and parsed with valueOf by
     * getStoredStatus, so renaming an enum constant makes an already stored value throw when read.
     */
    private final static String SHARED_PREFS_KEY_STATUS = "STATUS";

}
