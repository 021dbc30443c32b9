/*
 * Tests the playlist manager service by starting it with save, load, cancel and expand intents and
 * checking the broadcast each one answers with. The helper status reduces that broadcast to a
 * short action name plus its status extra. The current playlist is shared static state: tests set
 * it with setCurrentPlaylist and read it back with getCurrentPlaylist. start notes how many
 * broadcasts exist before starting, so await returns the first new one. Expansion needs port 8000
 * because the track data names it, and on8000 retries while the port is busy.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.AudioHost;

import static com.prirovio.mustafaraadalazzawiquranaudio.Audio295632_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    private static final String FILE = "Audio295632_playlist.json";
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = AndroidHost.recordBroadcasts(BROADCAST_ERROR, BROADCAST_PLAYLIST_LOADED,
            BROADCAST_PLAYLIST_NOT_LOADED, BROADCAST_PLAYLIST_SAVED, BROADCAST_PLAYLIST_EXPANDED);

    private Intent intent(String action, String file) {
        return new Intent(action, null, app, Audio295632_PlaylistManager.class).putExtra(EXTRA_FILENAME, file);
    }

    /** Starts the manager with intent and returns the broadcast it answers with. */
    private Intent start(Intent intent) {
        // Because the count is taken before startService, the broadcast at that index is this
        // intent's answer. Earlier broadcasts from the same test are skipped.
        int count = broadcasts.size();
        app.startService(intent);
        return await(count);
    }

    private Intent await(int index) {
        AndroidHost.runUntil(() -> broadcasts.size() > index, 15000);
        return broadcasts.get(index);
    }

    private static String status(Intent broadcast) {
        // For example, PLAYLIST_NOT_LOADED with status NOT_FOUND gives "PLAYLIST_NOT_LOADED
        // NOT_FOUND". A missing status prints as "null", as in "PLAYLIST_SAVED null".
        return broadcast.getAction().replace(ACTION_PREFIX + "broadcast.", "") + " " + broadcast.getStringExtra(EXTRA_STATUS);
    }

    private Intent expandIntent() {
        // The base set as the current playlist has only the key and no tracks. The expansion fills
        // it from the four track resource arrays and then saves it to FILE.
        Playlist.PlaylistExpander base = new Playlist.PlaylistExpander(app);
        base.key = "Audio295632/playlist_0";
        setCurrentPlaylist(base.build());
        return intent(ACTION_EXPAND, FILE).putExtra(EXTRA_SAVE_AFTER_EXPANDING, true)
                .putExtra(EXTRA_FILES_RES_ID, R.array.Audio295632_track_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.Audio295632_track_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.Audio295632_track_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.Audio295632_track_types);
    }

    /** Binds port 8000, which the track data names, waiting while another run holds it. */
    private static <T> T on8000(Callable<T> bind) throws Exception {
        // This tries at most 121 times with 500 ms between tries, about a minute in all, and then
        // rethrows the last BindException. Any other exception ends the loop at once.
        for (int attempt = 0; ; attempt++) {
            try {
                return bind.call();
            } catch (BindException e) {
                if (attempt == 120) {
                    throw e;
                }
                Thread.sleep(500);
            }
        }
    }

    private void write(String file, String content) throws IOException {
        // Mode 0 is Context.MODE_PRIVATE, which replaces any earlier content of the file.
        try (OutputStream out = app.openFileOutput(file, 0)) {
            out.write(content.getBytes("UTF-8"));
        }
    }

    @Test
    public void savesAndLoadsThePlaylist() {
        Playlist playlist = PlaylistTest.fromTrackData(app);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        // This creates a shuffled state with current index 2, and all of it must survive the round
        // trip through the file.
        playlist.reshuffle();
        setCurrentPlaylist(playlist);
        assertEquals("PLAYLIST_SAVED null", status(start(intent(ACTION_SAVE, FILE))));
        // Clearing the current playlist means whatever is read afterwards can only come from the
        // file.
        setCurrentPlaylist(null);

        Intent loaded = start(intent(ACTION_LOAD, FILE));
        assertEquals("PLAYLIST_LOADED null", status(loaded));
        // After a successful load, the stored status is expected to read FRESH.
        assertEquals(PlaylistManagerStatus.FRESH, getStoredStatus(app));
        Playlist read = getCurrentPlaylist();
        assertEquals(playlist.id, loaded.getStringExtra(EXTRA_PLAYLIST_ID));
        assertTrue(read.matches(playlist));
        assertEquals(playlist.items, read.items);
        assertEquals(playlist.originalItems, read.originalItems);
        assertEquals(2, read.getCurrentIndex());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, read.shuffleMode);
    }

    @Test
    public void loadReportsMissingUnreadableAndStaleFiles() throws IOException {
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND", status(start(intent(ACTION_LOAD, "missing.json"))));
        write("bad.json", "not a playlist");
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING", status(start(intent(ACTION_LOAD, "bad.json"))));
        // The timestamp is 2 × 86400000 ms, which is 48 hours, in the past. ACTION_LOAD refuses it
        // as STALE.
        write("old.json", "{\"timestamp\":" + (System.currentTimeMillis() - 2 * 86400000L) + "}");
        assertEquals("PLAYLIST_NOT_LOADED STALE", status(start(intent(ACTION_LOAD, "old.json"))));
        // The load intent the screen gives the player has no age limit.
        assertEquals("PLAYLIST_LOADED null", status(start(createLoadIntent(app, "old.json"))));
    }

    @Test
    public void cancelStopsALoad() throws Exception {
        File fifo = app.getFileStreamPath("slow.json");
        // mkfifo makes a named pipe. The loader's read of it blocks until something is written,
        // which holds the load open long enough to cancel it.
        new ProcessBuilder("mkfifo", fifo.getPath()).start().waitFor();
        int count = broadcasts.size();
        app.startService(intent(ACTION_LOAD, "slow.json"));
        AndroidHost.settle();
        try (FileOutputStream out = new FileOutputStream(fifo)) { // opens once the loader reads
            // The cancel arrives while the loader is blocked. The write that follows lets the read
            // return so the loader can answer with the cancellation.
            app.startService(new Intent(ACTION_CANCEL, null, app, Audio295632_PlaylistManager.class));
            AndroidHost.settle();
            out.write("{\"timestamp\":0}".getBytes("UTF-8"));
        }
        assertEquals("ERROR CANCELLED_LOADING", status(await(count)));
    }

    @Test
    public void expandsThePlaylistEntryAndSavesTheResult() throws Exception {
        // The stub host must serve on 8000, because the URLs in the track data name that port.
        AudioHost host = on8000(() -> {
            AudioHost started = new AudioHost(new File("stubs/audiohost/audio-host"), 8000);
            started.start();
            return started;
        });
        try {
            int count = broadcasts.size();
            Intent expanded = start(expandIntent());
            assertEquals("PLAYLIST_EXPANDED null", status(expanded));
            assertEquals("Audio295632/playlist_0", expanded.getStringExtra(EXTRA_PLAYLIST_ID));
            Playlist playlist = getCurrentPlaylist();
            // The arrays give six items and the result has seven. The entry at index 5 is replaced
            // by the two tracks it lists, track4 and track5.
            assertEquals(7, playlist.getSize());
            assertEquals("Opening", playlist.getItem(4).title);
            AudioItem entry = playlist.getItem(5);
            assertEquals("track4", entry.title);
            assertEquals("http://localhost:8000/playlist/track4.wav", entry.url);
            assertEquals(AudioItem.StreamType.ON_DEMAND, entry.streamType);
            assertEquals("track5", playlist.getItem(6).title);
            // Because of EXTRA_SAVE_AFTER_EXPANDING, the save broadcast comes straight after the
            // expansion broadcast, at count + 1.
            assertEquals("PLAYLIST_SAVED null", status(await(count + 1)));
        } finally {
            host.stop();
        }
    }

    @Test
    public void expansionFailsOnAFailedFetchAndStopsOnCancel() throws Exception {
        List<Socket> accepted = new CopyOnWriteArrayList<>();
        try (ServerSocket server = on8000(() -> new ServerSocket(8000, 50, InetAddress.getLoopbackAddress()))) {
            new Thread(() -> {
                try {
                    // The stub answers the first expansion's fetch with 404. Every later
                    // connection is accepted and never answered, so that fetch hangs until it is
                    // cancelled.
                    Socket first = server.accept(); // answers 404, then holds every later request
                    BufferedReader request = new BufferedReader(new InputStreamReader(first.getInputStream()));
                    // This reads lines up to the blank line that ends the HTTP request headers.
                    while (!request.readLine().isEmpty()) {
                        // read the request headers
                    }
                    first.getOutputStream().write("HTTP/1.1 404 Not Found\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes("UTF-8"));
                    first.close();
                    // The loop ends when server.close makes accept throw.
                    while (true) {
                        accepted.add(server.accept());
                    }
                } catch (IOException e) {
                    // server closed
                }
            }).start();
            // A 404 on the fetch makes the expansion fail with ERROR_EXPANDING.
            assertEquals("ERROR ERROR_EXPANDING", status(start(expandIntent())));

            int count = broadcasts.size();
            app.startService(expandIntent());
            // The test waits for a connection first, so the cancel lands while the fetch is
            // blocked.
            AndroidHost.runUntil(() -> !accepted.isEmpty(), 15000);
            app.startService(new Intent(ACTION_CANCEL, null, app, Audio295632_PlaylistManager.class));
            AndroidHost.settle();
            // Closing the server and the held sockets frees the blocked fetch so the manager can
            // report the cancellation.
            server.close();
            for (Socket socket : accepted) {
                socket.close();
            }
            assertEquals("ERROR CANCELLED_EXPANDING", status(await(count)));
        }
    }
}
