/*
 * Marks one download as finished in the cache map and writes the map out, on IntentService's
 * worker thread. When a map is registered under the name, it changes that map in place, so holders
 * of the map see the change. Otherwise it works on a private copy read from the file, which is
 * never registered.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * SET_DOWNLOADED: records KEY as downloaded to PATH (pinned, DOWNLOADED) in the cache map of
 * AUDIO_CACHE_FILENAME, the registered one or else the one in that file, and writes it to the file.
 * It broadcasts SAVED, CANCELLED when the service is destroyed first, or ERROR, echoing the
 * request's extras. It is started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService {
    private static final String PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.";

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(R.id.audio_cache_updater_notification, AudioCacheSaver.savingNotification(this));
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(PREFIX + "extra.KEY");
        AudioCacheMap map = AudioCacheService.getCacheMap(filename);
        String result = "CANCELLED";
        try {
            if (map == null) {
                map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
                // Checking first means a missing file starts an empty map instead of failing with
                // FileNotFoundException.
                if (getFileStreamPath(filename).exists()) {
                    map.load(this, filename);
                }
            }
            // Checked after the possibly slow load, so a destroyed service changes nothing.
            if (!destroyed) {
                // Path and pin are set before the state, so a statusCallback hearing of DOWNLOADED
                // already finds the file recorded and pinned.
                map.setItemPath(key, intent.getStringExtra(PREFIX + "extra.PATH"));
                map.setPinned(key, true);
                map.setItemState(key, CacheItem.State.DOWNLOADED);
                map.save(this, filename);
                result = "SAVED";
            }
        } catch (IOException | IllegalArgumentException e) {
            result = "ERROR";
        }
        Intent reply = new Intent(PREFIX + "AudioCacheUpdater.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request rides along, KEY, PATH and the file name included, so the
        // receiver knows which item this answers.
        reply.putExtras(intent);
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
