/*
 * Checks that SetRingtoneService makes an audio item the default ringtone, alarm or notification
 * sound. Each test starts an AudioHost on a free port and registers a local receiver for the
 * service's success and error actions. set starts the service as the screen does, waits until one
 * of those broadcasts arrives and returns its action. assertDefault follows RingtoneManager's
 * default URI into MediaStore and checks the stored file's folder, its type flag and its bytes.
 * The last part of the second test installs a cache map under AudioService.CACHE_FILE, so a pinned
 * cached file is used in place of a failing download.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Port 0 lets the system choose a free port, which host.port() reports once the host has
     * started, so these tests do not collide with ScreenDriver's host on 8000.
     */
    private final stubs.AudioHost host = new stubs.AudioHost(new File("stubs/audiohost/audio-host"), 0);
    /**
     * Holds the last broadcast received; set() clears it first, so an earlier call's broadcast is
     * never taken for the new one.
     */
    private Intent broadcast;

    @Before
    public void start() throws Exception {
        host.start();
        IntentFilter filter = new IntentFilter(SetRingtoneService.ACTION_RINGTONE_SET);
        filter.addAction(SetRingtoneService.ACTION_ERROR);
        // An intent matches a filter only if the filter lists all of the intent's categories, so
        // adding CATEGORY_DEFAULT also admits broadcasts that carry it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcast = intent;
            }
        }, filter);
    }

    @After
    public void stop() {
        host.stop();
    }

    /** Starts the service as the screen does and waits for its broadcast. */
    private String set(AudioItem item, int type) {
        broadcast = null;
        app.startService(new Intent(app, SetRingtoneService.class)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_ITEM, item)
                .putExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER, "Audio295632")
                .putExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, type));
        // The wait ends on either action, so a failed copy comes back as ACTION_ERROR instead of
        // running out the wait.
        AndroidHost.runUntil(() -> broadcast != null, 10000);
        return broadcast.getAction();
    }

    /** Reads the default sound of the type back through MediaStore: its folder, type flag and bytes. */
    private void assertDefault(int type, String folder, String flag, byte[] audio) throws Exception {
        // Reads the default that the service wrote; it is null for a type that was never set, as
        // the failed notification case checks.
        Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        // Column 0 is the file path and column 1 the type flag, which must be 1.
        try (Cursor record = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null)) {
            assertTrue(record.moveToFirst());
            // The file must sit in a folder named for the type, for example Ringtones for
            // TYPE_RINGTONE.
            assertTrue(record.getString(0).contains("/" + folder + "/"));
            assertEquals(1, record.getInt(1));
        }
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(audio, in.readAllBytes());
        }
    }

    @Test
    public void assetBecomesTheRingtone() throws Exception {
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET,
                set(new AudioItem("Intro", "intro.wav", "", AudioItem.StreamType.ASSET), RingtoneManager.TYPE_RINGTONE));
        // The expected bytes come from Audio295632/intro.wav, which is the folder passed as
        // EXTRA_AUDIO_FOLDER joined with the item's url.
        try (InputStream asset = app.getAssets().open("Audio295632/intro.wav")) {
            assertDefault(RingtoneManager.TYPE_RINGTONE, "Ringtones", MediaStore.Audio.Media.IS_RINGTONE, asset.readAllBytes());
        }
    }

    @Test
    public void urlBecomesTheAlarmAndAFailedCopyIsAnError() throws Exception {
        // The host serves the files under its folder, so the stored bytes are compared with
        // track1.wav read from disk.
        String url = "http://127.0.0.1:" + host.port() + "/audio/track1.wav";
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET,
                set(new AudioItem("One", url, "", AudioItem.StreamType.ON_DEMAND), RingtoneManager.TYPE_ALARM));
        assertDefault(RingtoneManager.TYPE_ALARM, "Alarms", MediaStore.Audio.Media.IS_ALARM,
                Files.readAllBytes(new File("stubs/audiohost/audio-host/audio/track1.wav").toPath()));

        // No gone.wav exists under the host's folder, so the host answers 404 and the service's
        // error message names the file.
        AudioItem gone = new AudioItem("Gone", url.replace("track1", "gone"), "", AudioItem.StreamType.ON_DEMAND);
        assertEquals(SetRingtoneService.ACTION_ERROR, set(gone, RingtoneManager.TYPE_NOTIFICATION));
        assertTrue(broadcast.getStringExtra(SetRingtoneService.EXTRA_ERROR_MESSAGE).contains("gone.wav"));
        // A failed copy leaves the notification sound unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION));

        // once the cache holds its download, it is copied from that file
        AudioCacheMap cache = new AudioCacheMap(10, null);
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, cache);
        File file = new File(app.getFilesDir(), "gone.wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        cache.setItemPath(gone.url, file.getPath());
        cache.setPinned(gone.url, true);
        assertEquals(SetRingtoneService.ACTION_RINGTONE_SET, set(gone, RingtoneManager.TYPE_NOTIFICATION));
        assertDefault(RingtoneManager.TYPE_NOTIFICATION, "Notifications", MediaStore.Audio.Media.IS_NOTIFICATION, new byte[] {1, 2, 3});
        // Resets the static cache map so this map does not reach later tests; an assertion failing
        // above skips the reset.
        AudioCacheService.putCacheMap(AudioService.CACHE_FILE, null);
    }
}
