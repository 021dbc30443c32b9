/*
 * Runs on IntentService's worker thread, one request at a time. It builds a fresh map sized by
 * defaultCacheSize and fills it from the file. Only a successful, uncancelled load is published
 * for other code to find through AudioCacheService.getCacheMap.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map file FILENAME (in the app's files directory), registers the map under that
 * name with AudioCacheService.putCacheMap and broadcasts LOADED; else FILE_NOT_FOUND, ERROR, or
 * CANCELLED when the service is destroyed before the map is registered. The answer carries
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    private static final String PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.";

    /**
     * Written by onDestroy on the main thread and read by the worker, so it is volatile.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String filename = intent.getStringExtra(PREFIX + "extra.FILENAME");
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.defaultCacheSize(), null);
        String result;
        try {
            map.load(this, filename);
            result = "LOADED";
        } catch (FileNotFoundException e) {
            result = "FILE_NOT_FOUND";
        } catch (IOException | IllegalArgumentException e) {
            // Covers, among others, a stored state name that CacheItem.State.valueOf rejects.
            result = "ERROR";
        }
        // Checked after the load, so a map read while the service was being destroyed is dropped
        // instead of registered.
        if (destroyed) {
            result = "CANCELLED";
        } else if (result.equals("LOADED")) {
            AudioCacheService.putCacheMap(filename, map);
        }
        // For example, a load that found no file sends the action PREFIX +
        // "AudioCacheLoader.broadcast.FILE_NOT_FOUND".
        Intent reply = new Intent(PREFIX + "AudioCacheLoader.broadcast." + result);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(PREFIX + "extra.FILENAME", filename);
        // The flag is only echoed, with a default of false; acting on it is up to the receiver.
        reply.putExtra(PREFIX + "extra.MERGE_AND_DELETE", intent.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }
}
