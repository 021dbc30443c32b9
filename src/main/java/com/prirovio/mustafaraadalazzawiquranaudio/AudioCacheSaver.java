/*
 * Writes a map that AudioCacheService already holds to its file, on IntentService's worker thread,
 * and reports the outcome by local broadcast. It never reads the file or registers a map.
 * savingNotification is shared with AudioCacheUpdater, so both show the same foreground notice.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.IntentService;
import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under FILENAME (AudioCacheService.getCacheMap) to that file in
 * the app's files directory and broadcasts SAVED; CANCELLED when no map is registered under the
 * name or the service is destroyed first, ERROR when the write fails. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService {
    private static final String PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.";

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    /** The foreground notification of the map file writers. */
    static Notification savingNotification(Context context) {
        // Built fresh for each start; audio_cache is the notification channel id it is posted on.
        return new NotificationCompat.Builder(context, "audio_cache")
                .setContentTitle(context.getString(R.string.status_saving_downloads))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .setCategory(NotificationCompat.CATEGORY_SERVICE)
                .build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs for every start command, before super queues the intent, so the service is in the
        // foreground while the write is pending.
        startForeground(R.id.audio_cache_saver_notification, savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        // Starts as CANCELLED, so a missing map or a destroyed service both report CANCELLED
        // without touching the file.
        String result = "CANCELLED";
        if (map != null && !destroyed) {
            try {
                map.save(this, filename);
                result = "SAVED";
            } catch (IOException | IllegalArgumentException e) {
                result = "ERROR";
            }
        }
        Intent reply = new Intent(PREFIX + "AudioCacheSaver.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        // Set on the main thread; the worker reads it before writing, so a save still queued when
        // the service is destroyed reports CANCELLED.
        destroyed = true;
        super.onDestroy();
    }
}
