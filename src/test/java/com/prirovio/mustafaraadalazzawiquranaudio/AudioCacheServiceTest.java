/*
 * Runs AudioCacheService, FileDownloader, AudioCacheLoader and AudioService together against an
 * AudioHost that serves the WAV files under stubs/audiohost over HTTP on localhost. Results are
 * checked through the service's getters, the saved map file, notifications and the local
 * broadcasts that the receiver collects. Each test starts bound to the service, with
 * audio_cache.dat selected and the received list empty. AndroidHost.runUntil drives the looper and
 * the started services while download threads run. The teardown unbinds, settles and stops the
 * host.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Application;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import stubs.AudioHost;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * The prefix of the app's action and extra names.
     */
    private static final String P = "com.prirovio.mustafaraadalazzawiquranaudio.";
    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioHost host = new AudioHost(new File("stubs/audiohost/audio-host"), 0);
    private final List<Intent> received = new ArrayList<>();
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            received.add(intent);
        }
    };
    private AudioCacheService service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder carries a reference to the service, so the test calls the service's
            // methods directly.
            service = (AudioCacheService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void bind() throws Exception {
        host.start();
        IntentFilter filter = new IntentFilter(P + "FileDownloader.broadcast.PROGRESS");
        for (String action : "DOWNLOADED ALREADY_IN_CACHE DELETED ERROR SAVED LOADED STATUS_CHANGE".split(" ")) {
            filter.addAction(P + "AudioCache.broadcast." + action);
        }
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
        AudioCacheService.putCacheMap("audio_cache.dat", null);
        // as Audio295632 binds the service and selects the shared map
        app.bindService(new Intent(app, AudioCacheService.class), connection, Context.BIND_AUTO_CREATE);
        // Binding completes through the main looper, so the test waits for onServiceConnected.
        AndroidHost.runUntil(() -> service != null, 5000);
        service.selectCache("audio_cache.dat", true);
        AndroidHost.runUntil(() -> got("ERROR") != null, 5000); // no map file yet
        // Clearing here leaves each test only its own broadcasts.
        received.clear();
    }

    @After
    public void unbind() {
        app.unbindService(connection);
        LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
        // Settling after unbinding lets the service and any pending intents finish before the host
        // stops.
        AndroidHost.settle();
        host.stop();
    }

    private Intent got(String action) {
        // Scans from the newest entry, so the latest broadcast of an action is returned. The
        // leading dot keeps the action from matching the end of a longer action name.
        for (int i = received.size() - 1; i >= 0; i--) {
            if (received.get(i).getAction().endsWith("." + action)) {
                return received.get(i);
            }
        }
        return null;
    }

    private String url(String path) {
        return "http://localhost:" + host.port() + path;
    }

    /**
     * A separate map read from the saved file, used to check what reached storage rather than the
     * service's copy.
     */
    private AudioCacheMap readMap(String filename) throws Exception {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.load(app, filename);
        return map;
    }

    @Test
    public void downloadFetchesPinsAndThenAnswersFromTheCache() throws Exception {
        String url = url("/audio/track2.wav");
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // downloadItem returns true and shows the notification at once, before the looper runs.
        assertTrue(service.downloadItem(url));
        assertNotNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        AndroidHost.runUntil(() -> got("DOWNLOADED") != null, 10000);
        CacheItem item = service.getItem(url);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertTrue(item.pinned);
        byte[] expected = Files.readAllBytes(new File("stubs/audiohost/audio-host/audio/track2.wav").toPath());
        assertArrayEquals(expected, Files.readAllBytes(new File(service.getItemPath(url)).toPath()));
        assertEquals(service.getItemPath(url), got("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"));
        assertTrue(service.getItemPath(url).startsWith(service.getCacheDirectory()));
        assertNotNull(got("STATUS_CHANGE"));
        Intent progress = got("PROGRESS");
        // The last PROGRESS broadcast reports the whole file as both the received and the total
        // bytes.
        assertEquals(expected.length, progress.getLongExtra(P + "extra.PROGRESS_BYTES", 0));
        assertEquals(expected.length, progress.getLongExtra(P + "extra.TOTAL_BYTES", 0));
        // the progress notification went with the download; the saved map holds the item
        assertTrue(shadowOf(service).isForegroundStopped());
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
        // The map is saved after the download, so the file read back holds the item as cached.
        AndroidHost.runUntil(() -> got("SAVED") != null, 5000);
        assertTrue(readMap("audio_cache.dat").isCached(url));

        // A second request for a cached URL still returns true, but it answers ALREADY_IN_CACHE
        // and shows no notification.
        assertTrue(service.downloadItem(url));
        AndroidHost.settle();
        assertNotNull(got("ALREADY_IN_CACHE"));
        assertNull(shadowOf(notifications).getNotification(R.id.audio_download_notification));
    }

    @Test
    public void downloadAndPlaySendsTheAutoplayIntentWhenDone() {
        PendingIntent play = PendingIntent.getActivity(app, 0, new Intent("play"), PendingIntent.FLAG_IMMUTABLE);
        // The DOWNLOAD action is sent as a start intent, with AUTOPLAY and a PendingIntent to send
        // once done; the started "play" activity shows the intent was sent.
        Intent intent = new Intent(P + "AudioCache.action.DOWNLOAD", null, app, AudioCacheService.class);
        intent.putExtra(P + "extra.FROM_URI", url("/audio/track1.wav"));
        intent.putExtra(P + "extra.AUTOPLAY", true);
        intent.putExtra(P + "extra.AUTOPLAY_INTENT", play);
        app.startService(intent);
        AndroidHost.runUntil(() -> got("DOWNLOADED") != null, 10000);
        assertEquals("play", shadowOf(app).getNextStartedActivity().getAction());
    }

    @Test
    public void aDownloadedTrackPlaysFromItsFileAndResumesWhereItWasLeft() {
        String url = url("/audio/track2.wav");
        // The first track is downloaded before playing, so the player reads the cached file.
        service.downloadItem(url);
        AndroidHost.runUntil(() -> got("DOWNLOADED") != null, 10000);
        Playlist.PlaylistExpander tracks = new Playlist.PlaylistExpander("Audio295632/playlist_0", "Recitations");
        // There are two tracks with the cached one first, so the end of track 0 advances to "One".
        tracks.setTracks(new String[] {url, url("/audio/track1.wav")}, new String[] {"Two", "One"}, new String[] {"", ""},
                new String[] {"audio", "audio"});
        app.startService(new Intent(P + "audio.action.START", null, app, AudioService.class));
        AndroidHost.runUntil(() -> AndroidHost.service(AudioService.class) != null, 5000);
        AudioService player = AndroidHost.service(AudioService.class);
        player.setPlaylist(tracks.build());
        Intent play = new Intent(player.getPlayAction(), null, app, AudioService.class).putExtra(P + "extra.TRACK_INDEX", 0);
        app.startService(play);
        AndroidHost.runUntil(player::isPlaying, 5000);
        // The cached track plays from its file, not as a stream. Its 2000 ms length comes from the
        // WAV header through AndroidHost.
        assertFalse(player.isStreaming());
        assertEquals(2000, player.getDuration());

        // paused at 700 ms and stopped, it resumes there; at its end its position is 0 again
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(700));
        app.startService(new Intent(player.getPauseAction(), null, app, AudioService.class));
        AndroidHost.runUntil(player::isPaused, 5000);
        // The pause writes the position into the cache item.
        assertEquals(700, service.getItem(url).index);
        app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
        app.startService(play);
        AndroidHost.runUntil(player::isPlaying, 5000);
        assertEquals(700, player.getPosition());
        // 700 + 1400 = 2100 ms passes the 2000 ms end, so the player moves on to "One" and the
        // finished track's index goes back to 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        AndroidHost.runUntil(() -> player.isPlaying() && player.getTitle().equals("One"), 5000);
        assertEquals(0, service.getItem(url).index);
        app.startService(new Intent(player.getStopAction(), null, app, AudioService.class));
        AndroidHost.settle();
    }

    @Test
    public void cancelStopsTheRunningDownloadAndDropsItsFile() {
        String url = url("/stream");
        service.downloadItem(url);
        File file = new File(service.getItemPath(url));
        // The wait needs both the DOWNLOADING state and bytes in the file, so the cancel meets a
        // download that is under way.
        AndroidHost.runUntil(() -> service.getItem(url).state == CacheItem.State.DOWNLOADING && file.length() > 0, 10000);
        // The cancel goes straight to FileDownloader as a start intent naming the URL.
        Intent cancel = new Intent(P + "FileDownloader.action.CANCEL", null, app, FileDownloader.class);
        cancel.putExtra(P + "extra.FROM_URI", url);
        app.startService(cancel);
        AndroidHost.runUntil(() -> service.getItem(url).state == CacheItem.State.CANCELLED, 10000);
        assertFalse(file.exists());
        // FileDownloader stops itself after the cancel and AndroidHost destroys it, so no instance
        // is left running.
        AndroidHost.runUntil(() -> AndroidHost.service(FileDownloader.class) == null, 5000);
    }

    @Test
    public void deleteRemovesTheFileOrReportsWhyNot() throws Exception {
        String url = url("/audio/track3.wav");
        File file = new File(app.getFilesDir(), "track3.wav");
        new FileOutputStream(file).close();
        service.cacheMap.setItemPath(url, file.getPath());
        service.setItemPinned(url, true);
        Intent intent = new Intent(P + "AudioCache.action.DELETE", null, app, AudioCacheService.class);
        app.startService(intent.putExtra(P + "extra.FROM_URI", url));
        AndroidHost.runUntil(() -> got("DELETED") != null, 5000);
        assertFalse(file.exists());
        assertFalse(service.isItemCached(url));
        // After the DELETE action the item is no longer cached and its state is READY.
        assertEquals(CacheItem.State.READY, service.getItem(url).state);

        File folder = new File(app.getFilesDir(), "folder");
        new File(folder, "inside").mkdirs();
        // The path now names a folder with a file inside, which the delete cannot remove.
        // deleteCacheItem still returns true, the failure arrives as ERROR, and the item stays
        // cached.
        service.cacheMap.setItemPath(url, folder.getPath());
        service.setItemPinned(url, true);
        assertTrue(service.deleteCacheItem(url));
        AndroidHost.runUntil(() -> got("ERROR") != null, 5000);
        assertEquals("Unable to delete " + folder.getPath(), got("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertTrue(service.isItemCached(url));
    }

    @Test
    public void mapFilesAreSavedLoadedAndMerged() throws Exception {
        service.setItemStateAt("a", 1500, CacheItem.State.PAUSED);
        app.startService(new Intent(P + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class));
        AndroidHost.runUntil(() -> got("SAVED") != null, 5000);
        // A paused position reaches the saved file as the item's index.
        assertEquals(1500, readMap("audio_cache.dat").getItem("a").index);

        AudioCacheMap before = service.cacheMap;
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class));
        AndroidHost.runUntil(() -> got("LOADED") != null, 5000);
        // LOAD_CACHE replaces the service's map with a new instance, which becomes the shared map
        // for that name.
        assertNotSame(before, service.cacheMap);
        assertSame(service.cacheMap, AudioCacheService.getCacheMap("audio_cache.dat"));
        assertEquals(CacheItem.State.PAUSED, service.getItem("a").state);

        // a playlist's own map file is merged in and deleted, as Audio295632 asks when bound
        AudioCacheMap other = new AudioCacheMap(10, null);
        other.setItemIndex("b", 700);
        other.save(app, "Audio295632_cache.dat");
        received.clear();
        Intent merge = new Intent(app, AudioCacheLoader.class).putExtra(P + "extra.FILENAME", "Audio295632_cache.dat");
        app.startService(merge.putExtra(P + "extra.MERGE_AND_DELETE", true));
        // The merge is done once LOADED has arrived and the playlist's file is gone; both maps'
        // indexes are then present.
        AndroidHost.runUntil(() -> got("LOADED") != null && !app.getFileStreamPath("Audio295632_cache.dat").exists(), 5000);
        assertEquals(700, service.getItem("b").index);
        assertEquals(1500, service.getItem("a").index);
        assertTrue(AudioCacheService.isNotFound(app, "Audio295632_cache.dat"));

        received.clear();
        app.startService(new Intent(P + "AudioCache.action.LOAD_CACHE", null, app, AudioCacheService.class)
                .putExtra(P + "extra.FILENAME", "missing.dat"));
        // A missing map file answers ERROR.
        AndroidHost.runUntil(() -> got("ERROR") != null, 5000);
    }

    @Test
    public void downloadOfAnotherMapFileIsRecordedByTheUpdater() throws Exception {
        String url = url("/audio/track1.wav");
        service.downloadItem(url);
        // Another map is selected while the download runs. The finished item still lands, pinned,
        // in audio_cache.dat, the map in use when the download started.
        service.selectCache("other.dat", false);
        AndroidHost.runUntil(() -> got("DOWNLOADED") != null, 10000);
        CacheItem item = readMap("audio_cache.dat").getItem(url);
        assertTrue(item.pinned);
        assertEquals(CacheItem.State.DOWNLOADED, item.state);
        assertEquals(got("DOWNLOADED").getStringExtra(P + "extra.TO_PATH"), item.path);
        assertTrue(new File(item.path).exists());
    }

    @Test
    public void refusedTypeServerErrorAndNoConnectionFailTheDownload() {
        String page = url("/7.html");
        String missing = url("/audio/none.wav");
        service.downloadItem(page);
        AndroidHost.runUntil(() -> service.getItem(page).state == CacheItem.State.ERROR, 10000);
        // An HTML page is refused by its content type and its partial file is removed. A 404 fails
        // with the status line in the message.
        assertEquals("Unable to download " + page + ": text/html", got("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));
        assertFalse(new File(service.getItemPath(page)).exists());
        received.clear();
        service.downloadItem(missing);
        AndroidHost.runUntil(() -> service.getItem(missing).state == CacheItem.State.ERROR, 10000);
        assertEquals("Unable to download " + missing + ": 404 Not Found", got("ERROR").getStringExtra(P + "extra.ERROR_MESSAGE"));

        // With no active network, downloadItem returns false and shows no notification.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(service.downloadItem(url("/audio/track1.wav")));
        assertNull(shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification));
    }
}
