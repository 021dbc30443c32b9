/*
 * Keeps a map of cached audio items for one named cache file at a time, starts separate loader,
 * saver, updater and downloader services, and turns their local broadcasts into its own status
 * broadcasts. Maps are shared through a static table keyed by file name, so a loaded or saved map
 * can be found again while the process lives. The active map and currentFile decide which
 * downloader events count as ours. Each started download raises activeDownloads and shows the
 * foreground notification, and each final download result lowers it. When the count reaches zero,
 * the service saves the map if activity happened after the last save and then leaves the
 * foreground. Receivers must be registered in onCreate before any of this works.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * One active AudioCacheMap serves all item queries. The inner receivers reuse the service's fields
 * directly, so every counter and name below is shared by the broadcast handlers and the public
 * methods.
 */
public class AudioCacheService extends Service implements CacheListener {

    /**
     * Handles results from the cache loader. A plain load makes the loaded file the active map. A
     * merge-and-delete load folds the loaded file into the active map and then removes it from
     * disk and from the shared table.
     */
    public class AudioCacheLoaderReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
                if (filename != null && filename.length() > 0) {
                    // Merge mode treats the named file as a source to absorb, not as a file to
                    // switch to.
                    boolean mergeAndDelete = intent.getBooleanExtra(
                            "com.prirovio.mustafaraadalazzawiquranaudio.extra.MERGE_AND_DELETE",
                            false);
                    if (mergeAndDelete) {
                        // The file in use is never merged into itself and deleted, so a LOADED for
                        // currentFile in this mode does nothing.
                        if (filename != null &&
                                filename.length() > 0 &&
                                !filename.equals(currentFile)) {
                            // Acts only when a map for this name is already in the static
                            // cacheMaps table; if none is there, nothing is merged and no LOADED
                            // broadcast is sent.
                            AudioCacheMap cacheMap = getCacheMap(filename);
                            if (cacheMap != null) {
                                // set callbacks
                                cacheMap.deleteCallback = deleteCallback;
                                cacheMap.statusCallback = statusCallback;
                                // mergeFrom is called on the loaded map with the previous active
                                // map as its argument, and the loaded map then becomes active and
                                // is stored under currentFile. The current name therefore now
                                // points at the merged map.
                                if (cacheMap != AudioCacheService.this.cacheMap &&
                                        AudioCacheService.this.cacheMap != null) {
                                    cacheMap.mergeFrom(AudioCacheService.this.cacheMap);
                                }
                                AudioCacheService.this.cacheMap = cacheMap;
                                putCacheMap(currentFile, AudioCacheService.this.cacheMap);

                                // delete the file
                                File fileToBeDeleted = getFileStreamPath(filename);
                                final String fileToBeDeletedPath = fileToBeDeleted.getAbsolutePath();
                                if (fileToBeDeleted.exists()) {
                                    // run the delete in a background thread
                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                                        @Override
                                        public void onResult(boolean deleted) {
                                        }
                                    });
                                    deleteTask.execute(new String[]{
                                            fileToBeDeletedPath
                                    });
                                }
                                // After this, isNotFound reports true for the merged file, and
                                // removing it from cacheMaps leaves its map reachable only under
                                // currentFile.
                                markNotFound(AudioCacheService.this, filename);
                                if (filename != null && filename.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(filename);
                                }
                                // Moving lastActivityTime past lastSavedTime makes
                                // hasChangedSinceSave true, so the next saveIfChanged writes out
                                // the merged map.
                                lastActivityTime = System.currentTimeMillis();
                                broadcastLoaded(filename);
                            }
                        }
                    } else {
                        // A plain load is acted on only for the current file, and a finished load
                        // of any other name is ignored. If no map is registered for the name,
                        // selectCache would try to start a load again. That call returns early,
                        // because loadingFilename still equals this name until it is cleared at
                        // the end of this block.
                        if (filename.equals(currentFile)) {
                            selectCache(filename, true);
                            // This load satisfies any load that was queued for the same name.
                            if (filename.equals(queuedFilename)) {
                                queuedFilename = "";
                            }
                            lastActivityTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared last, so the selectCache call above cannot start a second
                            // load of the same file.
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
                if (filename != null &&
                        filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.prirovio.mustafaraadalazzawiquranaudio.extra.MERGE_AND_DELETE",
                        false);
                if (mergeAndDelete) {
                    // markNotFound returns at once for a null or empty name.
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra(
                        "com.prirovio.mustafaraadalazzawiquranaudio.extra.MERGE_AND_DELETE",
                        false);
                if (!mergeAndDelete) {
                    if (filename != null &&
                            filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results from the cache saver. Only a result for pendingSaveFile is used, and every
     * such result clears it and starts any load that was waiting for the save. Results for other
     * names are ignored.
     */
    public class AudioCacheSaverReceiver
            extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    // lastSavedTime becomes the time the save started, not when it finished. A
                    // change recorded during the save is therefore newer and still counts as
                    // unsaved.
                    lastSavedTime = pendingSaveTime;
                    broadcastSaved(filename);
                    pendingSaveFile = "";

                    // A load that was queued while the save ran starts only now.
                    // startLoaderService would clear queuedFilename itself when the names match,
                    // and the next line clears it in any case.
                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoaderService(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastCancelled(filename);
                    pendingSaveFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoaderService(queuedFilename);
                        queuedFilename = "";
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
                if (filename != null && filename.equals(pendingSaveFile)) {
                    broadcastError();
                    pendingSaveFile = "";

                    if (queuedFilename != null && queuedFilename.length() > 0) {
                        startLoaderService(queuedFilename);
                        queuedFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Handles results of the SET_DOWNLOADED jobs that FileDownloaderReceiver hands to
     * AudioCacheUpdater for files that are not current. The KEY extra carries the download's
     * source URI.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String key = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.KEY");
                if (key != null && key.length() > 0) {
                    String path = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PATH");

                    boolean autoplay = intent.getBooleanExtra(
                            "com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY",
                            false);
                    // A cancelled PendingIntent is ignored, so a failed autoplay does not stop the
                    // bookkeeping below.
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra(
                                "com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ex) {
                                // ignore
                            }
                        }
                    }
                    // Only a key counted as a pending download lowers the counter. An unknown key
                    // is still reported as downloaded, but the counter is left alone.
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            // The set is dropped when empty, so isPendingDownload can answer false
                            // without a lookup; addPendingDownload creates it again on demand.
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(key, path);

                        // Clamping at zero keeps the counter from going negative when more results
                        // arrive than downloads were started. At zero the map is saved if changed,
                        // and stopForeground(true) also removes the notification.
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, path);
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String key = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                // An updater error is handled the same way as a cancel: bookkeeping only, with no
                // broadcast.
                String key = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.KEY");
                if (key != null && key.length() > 0) {
                    if (isPendingDownload(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        activeDownloads--;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveIfChanged();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles downloader events. An event is used when the download was started for the current
     * cache file, or when the active map itself marks the URI as downloading. Events for other
     * files are mostly ignored, except DOWNLOADED, which is handed to the updater.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // download puts currentFile into this extra when the download starts, so after a later
            // file switch an event can tell which cache file it belongs to.
            String file = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUDIO_CACHE_FILENAME");
            // A missing extra gives false, so such events count only if the active map is
            // downloading the URI.
            boolean isCurrentFile = (file != null && file.equals(currentFile));

            // This test is a separate if, not part of the else-if chain below, but the action
            // cannot match more than one branch, so the effect is the same.
            if ("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloading(fromUri)) {
                        String toPath = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH");
                        cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADING);
                        // The set ignores duplicates, so adding a URI that download already added
                        // has no further effect.
                        addPendingDownload(fromUri);
                        broadcastDownloading(fromUri, toPath);
                    }
                }
            }
            // A finished download pins the item, marks it downloaded, fires any autoplay intent
            // and releases the counter. For a download that belongs to another cache file, it also
            // asks the updater to record the result in that file.
            if ("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloading(fromUri)) {
                        String toPath = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH");
                        // Pinning the item here means a finished download is kept until it is
                        // unpinned, for example by deleteCacheItem.
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setItemState(fromUri, CacheItem.State.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra(
                                "com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY", false);
                        PendingIntent autoplayIntent = null;
                        if (autoplay) {
                            autoplayIntent = intent.getParcelableExtra(
                                    "com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ex) {
                                    // ignore
                                }
                            }
                        }
                        // Worked out before the removal below, because removing the URI would make
                        // isPendingDownload return false.
                        boolean isPending = isCurrentFile ||
                                isPendingDownload(fromUri);
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(fromUri, toPath);
                        // Only downloads that were counted lower the counter. For example, with
                        // two downloads running, the first result leaves one and keeps the
                        // foreground notification, and the second reaches zero, saves and stops
                        // foreground.
                        if (isPending) {
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // Runs apart from the block above, so a download for another file that the
                    // active map also tracks updates both the active map and, through the updater,
                    // its own file.
                    if (!isCurrentFile) {
                        String toPath = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH");
                        if (file != null && !file.isEmpty() &&
                                fromUri != null && !fromUri.isEmpty() &&
                                toPath != null && !toPath.isEmpty()) {
                            Intent updaterIntent = new Intent(
                                    "com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheUpdater.class);
                            if (intent != null) {
                                // The original extras, including AUTOPLAY and AUTOPLAY_INTENT, are
                                // copied first, and the three puts below then set the file, key
                                // and path.
                                updaterIntent.putExtras(intent.getExtras());
                            }
                            updaterIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUDIO_CACHE_FILENAME",
                                    file);
                            updaterIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PATH", toPath);

                            // ContextCompat uses startForegroundService on API 26 and later and
                            // startService on earlier versions.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloading(fromUri)) {
                        long progress = intent.getLongExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.PROGRESS_BYTES", 0);
                        long total = intent.getLongExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TOTAL_BYTES", 0);
                        String toPath = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH");
                        // The notification shows only the last path segment. For example,
                        // "/data/cache/a1.mp3" has its last '/' at index 11, so "a1.mp3" is shown.
                        // A path with no '/' or '\\' is shown whole.
                        String filename = "";
                        if (toPath != null) {
                            filename = toPath;
                            int separatorIndex = filename.lastIndexOf('/');
                            if (separatorIndex < 0) {
                                separatorIndex = filename.lastIndexOf('\\');
                            }
                            if (separatorIndex >= 0) {
                                filename = filename.substring(separatorIndex+1);
                            }
                        }

                        // The shared builder is reused, so text and progress persist between
                        // updates. When the byte counts are missing, both default to 0.
                        Notification notification = getNotificationBuilder()
                                .setContentText(filename)
                                .setProgress((int)total, (int)progress, false)
                                .build();
                        // This uses the same id as startForeground, so it updates the foreground
                        // notification in place instead of adding a new one.
                        notificationManager.notify(R.id.audio_download_notification, notification);
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setItemState(fromUri, CacheItem.State.CANCELLED);
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            } else if ("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (isCurrentFile || cacheMap.isDownloading(fromUri)) {
                        cacheMap.setItemState(fromUri, CacheItem.State.ERROR);
                        String errorMessage = intent.getStringExtra(
                                "com.prirovio.mustafaraadalazzawiquranaudio.extra.ERROR_MESSAGE"
                        );
                        // As in broadcastErrorMessage, the message goes in ERROR_MESSAGE and the
                        // URI in FILE.
                        if (errorMessage != null && errorMessage.length() > 0) {
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.ERROR");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.ERROR_MESSAGE", errorMessage);
                            errorIntent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILE", fromUri);
                            localBroadcastManager.sendBroadcast(errorIntent);
                        } else {
                            // Without a message, the error goes out with an empty FILE extra, so
                            // receivers cannot tell which URI failed.
                            broadcastError();
                        }
                        if (isCurrentFile || isPendingDownload(fromUri)) {
                            if (pendingDownloads != null) {
                                pendingDownloads.remove(fromUri);
                                if (pendingDownloads.isEmpty()) {
                                    pendingDownloads = null;
                                }
                            }
                            activeDownloads--;
                            if (activeDownloads <= 0) {
                                activeDownloads = 0;
                                saveIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                }
            }
        }
    }

    // constants
    static int defaultCacheSize() {
        // Used as the first constructor argument for every AudioCacheMap this service creates.
        return DEFAULT_CACHE_SIZE;
    }

    // members
    private final static int DEFAULT_CACHE_SIZE = 1 * 1024;

    // the active cache map
    AudioCacheMap cacheMap;

    // the name of the file whose items are in our map
    String currentFile = "";

    // foreground notification properties
    private int activeDownloads;
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    // receivers will send BROADCAST messages to local receivers
    LocalBroadcastManager localBroadcastManager;

    // cache maps stored by file name while the app is running
    private static Map<String, AudioCacheMap> cacheMaps;
    /**
     * Set on every status change and on merge or plain loads. Compared with lastSavedTime to
     * decide whether a save is needed.
     */
    private long lastActivityTime;
    private long lastSavedTime;
    /**
     * The start time of the save in flight, copied to lastSavedTime only when that save reports
     * SAVED.
     */
    private long pendingSaveTime;

    // listen to events from other things
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;
    private FileDownloaderReceiver downloaderReceiver;

    // used to manage file loading and saving
    private String loadingFilename;
    /**
     * Name of the save in flight. A second save of the same name is refused until a result for it
     * arrives.
     */
    private String pendingSaveFile;
    private String queuedFilename = "";

    // list of file URIs that are currently downloading
    private Set<String> pendingDownloads;

    // external listener
    private CacheListener.StatusListener externalListener;

    // callbacks
    private AudioCacheMap.DeleteCallback deleteCallback =
            new AudioCacheMap.DeleteCallback() {
        @Override
        public void onDelete(String key, String path, boolean deleted) {
            if (deleted) {
                broadcastDeleted(key, path);
            } else {
                broadcastErrorMessage(key,
                        getString(R.string.unable_to_delete_file, path)
                );
            }
        }
    };

    /**
     * Any item status change counts as activity, which makes the map unsaved. The change is
     * broadcast with the enum constant's name, and external listeners are notified after the
     * broadcast.
     */
    private CacheListener.StatusListener statusCallback = new CacheListener.StatusListener() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.State status) {
            lastActivityTime = System.currentTimeMillis();
            // send status change broadcast message
            Intent intent = new Intent();
            intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.STATUS_CHANGE");
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.STATUS", status.name());
            intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILE", fromUri);
            localBroadcastManager.sendBroadcast(intent);

            if (externalListener != null) {
                externalListener.onStatusChanged(fromUri, status);
            }
        }
    };

    // initial cache map
    {
        // Field initializers run in textual order, so deleteCallback is already assigned here;
        // this block must stay below that field, or the map would get null. statusCallback is
        // attached later, in onCreate.
        cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
    }

    // private methods
    private void addPendingDownload(String fromUri) {
        // Created on first use because the result handlers set it back to null once it is empty.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(fromUri);
    }

    /**
     * Sent when download finds the item already cached and its file still present on disk.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDeleted(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloaded(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", fromUri);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * An empty FILE extra is always present, so receivers that read it never get null.
     */
    void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILE", "");
        localBroadcastManager.sendBroadcast(intent);
    }
    /**
     * Uses the same extras as the FileDownloader ERROR path: the message in ERROR_MESSAGE and the
     * URI in FILE.
     */
    void broadcastErrorMessage(String fromUri, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILE", fromUri);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME", filename);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Both times start at 0, so nothing counts as changed until a status change or a load records
     * activity. lastSavedTime moves only on a SAVED result, to the time that save started.
     */
    private boolean hasChangedSinceSave() {
        return lastActivityTime > lastSavedTime;
    }

    /**
     * Safe to call with a null URI or a dropped set; both give false.
     */
    boolean isPendingDownload(String fromUri) {
        return pendingDownloads != null &&
                fromUri != null &&
                pendingDownloads.contains(fromUri);
    }

    /**
     * Built once and reused by both the foreground start and the progress updates. The
     * "audio_cache" channel id must match the channel created in onCreate, and setOnlyAlertOnce
     * keeps frequent progress updates from alerting again.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(),
                    "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves under currentFile. Because startSaverService ignores empty names, nothing is written
     * before a file has been selected.
     */
    private void saveIfChanged() {
        if (hasChangedSinceSave()) {
            startSaverService(currentFile, cacheMap);
        }
    }

    /**
     * Each call raises the counter by one. Calling startForeground again with the same id only
     * replaces the notification, so one notification covers all running downloads.
     */
    private void showForeground(Notification notification) {
        activeDownloads++;
        startForeground(R.id.audio_download_notification, notification);
    }
    /**
     * Loads are deduplicated by name only. For example, while "a" is loading, another request for
     * "a" returns, but a request for "b" starts and overwrites loadingFilename. After that,
     * CANCELLED and ERROR results for "a" no longer match and are dropped.
     */
    void startLoaderService(String filename) {
        if (filename == null || filename.length() <= 0) return;

        if (filename.equals(loadingFilename)) return;

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheLoader.class);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME", filename);
        loadingFilename = filename;
        startService(intent);
        if (filename.equals(queuedFilename)) {
            queuedFilename = "";
        }
    }
    /**
     * Refuses an empty name, a null map, or a name whose save is still pending. The map is
     * registered in cacheMaps under the name before the saver service starts.
     */
    private void startSaverService(String filename, AudioCacheMap map) {
        if (filename == null || filename.length() <= 0 ||
                map == null ||
                filename.equals(pendingSaveFile)) return;

        final Intent intent = new Intent(AudioCacheService.this, AudioCacheSaver.class);
        putCacheMap(filename, map);
        intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME", filename);
        // Set before the service starts, so a save request arriving before the result is refused.
        pendingSaveFile = filename;
        // A change made while the save runs is newer than this, so it still counts as unsaved.
        pendingSaveTime = System.currentTimeMillis();
        ContextCompat.startForegroundService(AudioCacheService.this, intent);
    }

    /**
     * Always saves the active map, even when the name given is not currentFile.
     */
    final void saveCacheFile(String filename) {
        startSaverService(filename, cacheMap);
    }
    /**
     * These setters forward to the active map and do nothing when it is null, for example after
     * onDestroy.
     */
    public final void setItemIndex(String fromUri, int index) {
        if (cacheMap != null) {
            cacheMap.setItemIndex(fromUri, index);
        }
    }
    public final void setItemState(String fromUri, CacheItem.State value) {
        if (cacheMap != null) {
            cacheMap.setItemState(fromUri, value);
        }
    }
    public final void setItemStateAt(String fromUri, int index, CacheItem.State value) {
        if (cacheMap != null) {
            cacheMap.setItemStateAt(fromUri, index, value);
        }
    }

    /**
     * Reads a per-file flag stored under "notfound_" plus the name in the "AudioCacheService"
     * preferences; an empty name gives false.
     */
    static boolean isNotFound(Context context, String file) {
        if (file.length() <= 0) return false;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            String key = "notfound_".concat(file);
            return prefs.getBoolean(key, false);
        }
        return false;
    }
    /**
     * apply() writes the flag asynchronously, and a read after apply still sees the new value.
     */
    private static void markNotFound(Context context, String file) {
        if (file == null || file.length() <= 0) return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                String key = "notfound_".concat(file);
                editor.putBoolean(key, true);
                editor.apply();
            }
        }
    }

    /**
     * Returns null for an empty name or before any map has been stored.
     */
    public static AudioCacheMap getCacheMap(String file) {
        if (file != null && file.length() > 0 && cacheMaps != null) {
            return cacheMaps.get(file);
        }
        return null;
    }
    /**
     * Passing a null map removes the entry, because the ConcurrentHashMap would reject a null
     * value.
     */
    public static void putCacheMap(String file, AudioCacheMap cacheMap) {
        if (file == null || file.length() <= 0) return;
        if (cacheMaps == null) {
            cacheMaps = new ConcurrentHashMap();
        }
        if (cacheMaps != null) {
            if (cacheMap != null) {
                cacheMaps.put(file, cacheMap);
            } else {
                cacheMaps.remove(file);
            }
        }
    }
    /**
     * When the name has no map yet, a fresh empty map becomes active at once and a load is started
     * to fill it. When a map exists, it gets this service's callbacks and becomes active, with the
     * previous active map merged into it if merge is true. In both cases currentFile is then set
     * to the name.
     */
    final void selectCache(String file, boolean merge) {
        AudioCacheMap map = getCacheMap(file);
        if (map == null) {
            // does not exist - start loading it
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
            cacheMap.statusCallback = statusCallback;
            putCacheMap(file, cacheMap);

            startLoaderService(file);
        } else {
            map.deleteCallback = deleteCallback;
            map.statusCallback = statusCallback;

            // The previous active map is the argument to mergeFrom, so the found map receives its
            // items; merging a map into itself is skipped.
            if (merge && cacheMap != null && map != cacheMap) {
                map.mergeFrom(cacheMap);
            }
            cacheMap = map;
        }
        currentFile = file;
    }

    // public methods
    public final boolean downloadItem(String fromUri) {
        return download(fromUri, false, false, null);
    }
    /**
     * Returns true when the URI is already downloading, is already cached with its file on disk,
     * or a new download was started. Returns false for a null or empty URI, a null map, or no
     * network. For example, a cached item whose file was deleted falls through and is downloaded
     * again.
     */
    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        if (isPendingDownload(fromUri)) {
            // the download is in progress
            return true;
        }

        // check if it is already cached
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            if (!overwrite && cacheMap.isCached(fromUri)) {
                String toPath = cacheMap.getItemPath(fromUri);
                File toFile = new File(toPath);
                if (toFile.exists()) {
                    // A cached item found on disk is reported through ALREADY_IN_CACHE and does
                    // not touch the download counter.
                    cacheMap.setItemState(fromUri, CacheItem.State.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    return true;
                }
            }
            // check if connected to network
            boolean isConnected = ConnectivityChecker.isConnected();
            if (isConnected) {
                cacheMap.setItemState(fromUri, CacheItem.State.QUEUED);

                File cacheDir = new File(cacheMap.getDirectory());
                // The mkdirs result is not checked. The item's path is switched to a fresh temp
                // path, and the downloader writes there.
                cacheDir.mkdirs();
                String tempPath = cacheMap.createTempPath(fromUri);
                cacheMap.setItemPath(fromUri, tempPath);

                // The foreground notification is shown and activeDownloads raised only for a
                // download that starts, so its result lowers the count again.
                Notification notification = getNotificationBuilder()
                        .setContentText("")
                        .build();
                showForeground(notification);

                // start the downloader service
                Intent intent = new Intent(AudioCacheService.this, FileDownloader.class);
                intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI", fromUri);
                // Read back from the map, so this is the temp path set just above.
                intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TO_PATH", cacheMap.getItemPath(fromUri));
                intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.ACCEPT_HEADER", "audio/*");
                intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY", autoplay);
                // Lets FileDownloaderReceiver tell later whether the download still belongs to the
                // active file.
                intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUDIO_CACHE_FILENAME", currentFile);
                intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.TIMESTAMP", System.currentTimeMillis());
                if (autoplayIntent != null) {
                    intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY_INTENT", autoplayIntent);
                }
                // The overwrite argument only decides whether the cache check above runs; the
                // downloader is always told false.
                intent.putExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.OVERWRITE", false);

                // mime types that are not acceptable for the download
                final ArrayList<String> unacceptableMimeTypes = new ArrayList<String>();
                // This list is passed to the downloader under UNACCEPTABLE_MIME_TYPES, with
                // text/html as its only entry.
                unacceptableMimeTypes.add("text/html");
                intent.putStringArrayListExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.UNACCEPTABLE_MIME_TYPES",
                        unacceptableMimeTypes);

                startService(intent);

                // startService only queues the start, so the URI is marked pending here before any
                // downloader event can arrive.
                addPendingDownload(fromUri);
                return true;
            }
        }
        return false;
    }

    /**
     * Unpinning lets the map treat the item like any other; pinning is also set when a download
     * finishes.
     */
    public final void setItemPinned(String fromUri, boolean pin) {
        if (cacheMap != null) {
            cacheMap.setPinned(fromUri, pin);
        }
    }
    /**
     * Returns true whenever the network is connected and the item is cached, even if the path is
     * empty or the later delete fails. The real outcome arrives later as a DELETED or ERROR
     * broadcast. For example, with no network it returns false and nothing changes.
     */
    public final boolean deleteCacheItem(String fromUri) {
        boolean itemDeleted = false;
        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {
            boolean isConnected = ConnectivityChecker.isConnected();
            if (isConnected && cacheMap.isCached(fromUri)) {
                final String toPath = cacheMap.getItemPath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    // check if the file exists
                    File toFile = new File(toPath);
                    if (toFile.exists()) {
                        // run the delete in a background thread
                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteResultListener() {
                            @Override
                            public void onResult(boolean deleted) {
                                if (deleted) {
                                    // Runs when the background delete finishes and uses whatever
                                    // cacheMap holds at that time.
                                    cacheMap.setPinned(fromUri, false);
                                    cacheMap.setItemState(fromUri, CacheItem.State.READY);
                                    // send the deleted broadcast
                                    broadcastDeleted(fromUri, toPath);
                                } else {
                                    broadcastErrorMessage(fromUri,
                                            getString(R.string.unable_to_delete_file, toPath)
                                    );
                                }
                            }
                        });
                        deleteTask.execute(new String[]{
                                toPath
                        });
                    } else {
                        // The file is already gone, so the item is reset quietly, without a
                        // DELETED broadcast.
                        cacheMap.setPinned(fromUri, false);
                        cacheMap.setItemState(fromUri, CacheItem.State.READY);
                    }
                }
                itemDeleted = true;
            }
        }
        return itemDeleted;
    }

    /**
     * Falls back to CacheItem.empty() so callers never get null from a missing map.
     */
    public final CacheItem getItem(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItem(fromUri);
        } else {
            return CacheItem.empty();
        }
    }
    public final boolean isItemDownloading(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isDownloading(fromUri);
        }
        return false;
    }
    public final boolean isItemCached(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.isCached(fromUri);
        }
        return false;
    }
    public final String getItemPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getItemPath(fromUri);
        }
        return "";
    }
    public final String getItemTempPath(String fromUri) {
        if (cacheMap != null) {
            return cacheMap.getTempPath(fromUri);
        }
        return "";
    }
    public final String getCacheDirectory() {
        if (cacheMap != null) {
            return cacheMap.getDirectory();
        }
        return "";
    }

    // override methods
    @Override
    public IBinder onBind(Intent intent) {
        // Each bind returns a new binder that wraps this service instance.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered, and
        // ConnectivityChecker needs its context before any download checks the network.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        ConnectivityChecker.setContext(this);

        // create the notification channel if necessary
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only on API 26 and later. The channel is low importance,
        // hidden on the lock screen, and has no badge, lights or vibration.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "audio_cache",
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }

        // The instance initializer already created a map, so this only replaces a null map or the
        // shared EMPTY sentinel before attaching the status callback.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(defaultCacheSize(), deleteCallback);
        }
        cacheMap.statusCallback = statusCallback;

        // Each receiver is created and registered once, guarded by its null check. Each filter
        // includes CATEGORY_DEFAULT, and every broadcast this file sends adds that category.
        if (downloaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
            }
        }

        if (saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Starts with no save in flight, which replaces the initial null.
                pendingSaveFile = "";
            }
        }

        if (loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Starts with no load in flight, which replaces the initial null.
                loadingFilename = "";
            }
        }

        if (updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.prirovio.mustafaraadalazzawiquranaudio.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first so no late result touches the map after it is cleared.
        // As a result, the outcome of the save started below never reaches this instance.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            pendingSaveFile = "";
        }
        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Runs after pendingSaveFile was cleared above, so an earlier unfinished save cannot block
        // this final one, and it runs while cacheMap is still set.
        saveIfChanged();

        // The map may stay in the static cacheMaps table after the service ends, so its callbacks
        // are detached from this instance.
        if (cacheMap != null) {
            cacheMap.statusCallback = null;
            cacheMap.deleteCallback = null;
        }
        cacheMap = null;

        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    /**
     * Dispatches on the intent action. START and SET_ITEM do nothing beyond starting the service.
     * START_NOT_STICKY means the system does not recreate the service after killing it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final String action = intent.getAction();
        if (action.equals("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.START")) {
            // nothing to do here
        } else if (action.equals("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.SAVE_CACHE")) {
            // A missing or empty FILENAME falls back to currentFile. If both are empty, the save
            // is silently skipped.
            String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }

            boolean onlyIfChanged = intent.getBooleanExtra(
                    "com.prirovio.mustafaraadalazzawiquranaudio.extra.ONLY_IF_CHANGED", false
            );
            // For example, with ONLY_IF_CHANGED set and no status change since the last SAVED,
            // lastActivityTime does not exceed lastSavedTime and nothing is saved.
            boolean doSave = onlyIfChanged ? hasChangedSinceSave() : true;
            if (doSave) {
                saveCacheFile(filename);
            }
        } else if (action.equals("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.LOAD_CACHE")) {
            // Uses the same fallback to currentFile, and startLoaderService ignores an empty
            // result.
            String filename = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FILENAME");
            if (filename == null || filename.length() == 0) {
                if (currentFile != null && currentFile.length() > 0) {
                    filename = currentFile;
                }
            }
            startLoaderService(filename);
        } else if (action.equals("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.SET_ITEM")) {
            // nothing to do here
        } else if (action.equals("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI");

            boolean overwrite = intent.getBooleanExtra(
                    "com.prirovio.mustafaraadalazzawiquranaudio.extra.OVERWRITE",
                    false
            );
            boolean autoplay = intent.getBooleanExtra(
                    "com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY",
                    false
            );
            PendingIntent autoplayIntent = intent.getParcelableExtra(
                    "com.prirovio.mustafaraadalazzawiquranaudio.extra.AUTOPLAY_INTENT");

            // The boolean result is not used here; the outcome is reported through the broadcasts
            // sent during the download.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if (action.equals("com.prirovio.mustafaraadalazzawiquranaudio.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.prirovio.mustafaraadalazzawiquranaudio.extra.FROM_URI");
            // As with DOWNLOAD, only the broadcasts tell the sender whether the delete happened.
            deleteCacheItem(fromUri);
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    /**
     * Returning true makes the system call onRebind for later binds instead of onBind.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // we return true so onRebind will be called the next time
        return true;
    }
}
