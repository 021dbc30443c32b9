/*
 * Drives AudioService under Robolectric against a local audio host process and checks the
 * broadcasts it sends as it plays, pauses, seeks, moves between tracks and stops. Before each test
 * the host starts and the service is bound, and the binder's serviceReference yields the instance
 * the tests call directly. After each test the service is unbound and the host stopped. Commands
 * go in as start intents built by send. The recorded broadcasts are read back through sent, one
 * action and one extra at a time. The main looper's clock is moved by hand, so playFor is what
 * lets a track reach its end.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Application;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Looper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.AudioHost;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    private static final String PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new instance for every test, so this list starts fresh for each test and
     * holds only the broadcasts that test caused.
     */
    private final List<Intent> broadcasts = AndroidHost.recordBroadcasts(PREFIX + "broadcast.STATE_CHANGED", PREFIX + "broadcast.POSITION_CHANGED",
            PREFIX + "broadcast.NOW_PLAYING_TEXT_CHANGED", PREFIX + "broadcast.TRACK_CHANGED", PREFIX + "broadcast.ERROR");
    /**
     * The URLs in playlist are built from host.port(), so they follow whatever port the host ends
     * up on.
     */
    private final AudioHost host = new AudioHost(new File("stubs/audiohost/audio-host"), 0);
    private AudioService service;
    private final ServiceConnection connection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // This assumes the binder is a ServiceBinder whose serviceReference holds the
            // AudioService. Setting service here is what ends the wait in bind.
            service = (AudioService) ((ServiceBinder<?>) binder).serviceReference.get();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
        }
    };

    @Before
    public void bind() throws IOException {
        host.start();
        // bindService returns before the connection callback runs, so the next line waits up to
        // 5000 ms for service to be set. Every test depends on that field.
        app.bindService(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class), connection, Context.BIND_AUTO_CREATE);
        AndroidHost.runUntil(() -> service != null, 5000);
    }

    @After
    public void unbind() {
        app.unbindService(connection);
        host.stop();
    }

    /** Two files on the audio host (1 s and 2 s) and the shipped asset, or a missing one. */
    private Playlist playlist(String asset) {
        // Tracks 0 and 1 stream over HTTP from the host, which the tests expect to last 1000 ms
        // and 2000 ms. Track 2 is the asset named by the argument, so passing "missing.wav"
        // produces the error case.
        String audio = "http://localhost:" + host.port() + "/audio/";
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander("Audio295632/playlist_0", "Recitations");
        // The four arrays are parallel, so entry i of each describes track i. The type "asset" on
        // track 2 is what the tests see as isStreaming() being false.
        expander.setTracks(new String[] {audio + "track1.wav", audio + "track2.wav", asset}, new String[] {"One", "Two", "Opening"},
                new String[] {"", "", ""}, new String[] {"audio", "audio", "asset"});
        return expander.build();
    }

    private void send(String action, int index) {
        // Every command carries TRACK_INDEX. Commands that do not pick a track pass 0.
        app.startService(new Intent(action, null, app, AudioService.class).putExtra(PREFIX + "extra.TRACK_INDEX", index));
    }

    private void playFor(long millis) {
        // idleFor runs the main looper's delayed work up to the given time, so a 1000 ms track can
        // finish without waiting in real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void awaitPlaying(int index) {
        // Checking the index as well as isPlaying matters: during a track change isPlaying can
        // still be true for the old track. The settle call lets pending work run before any
        // assertion reads state.
        AndroidHost.runUntil(() -> service.isPlaying() && service.getPlaylist().getCurrentIndex() == index, 10000);
        AndroidHost.settle();
    }

    /** The values of extra in the broadcasts of action so far. */
    private List<Object> sent(String action, String extra) {
        List<Object> values = new ArrayList<>();
        for (Intent broadcast : broadcasts) {
            if (broadcast.getAction().equals(PREFIX + "broadcast." + action)) {
                // A matching broadcast without extras still adds null, so the size of the list
                // counts broadcasts even when the extra is absent.
                values.add(broadcast.getExtras() != null ? broadcast.getExtras().get(PREFIX + "extra." + extra) : null);
            }
        }
        return values;
    }

    @Test
    public void playsPausesSeeksAndMovesThroughThePlaylist() {
        Playlist playlist = playlist("intro.wav");
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 0);
        awaitPlaying(0);
        assertEquals("One", service.getTitle());
        assertEquals(1000, service.getDuration());
        assertTrue(service.isStreaming());
        // The first play must produce exactly two state broadcasts, Preparing then Playing, and
        // both carry PLAYER_TYPE 0.
        assertEquals(Arrays.asList("Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));
        assertEquals(Arrays.asList(0, 0), sent("STATE_CHANGED", "PLAYER_TYPE"));
        assertEquals(Arrays.asList("One"), sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
        // Only the number of TRACK_CHANGED broadcasts is checked here, not their STATE value.
        assertEquals(1, sent("TRACK_CHANGED", "STATE").size());
        assertEquals(AudioService.PlayerState.Playing, playlist.playerState);

        send(service.getPauseAction(), 0);
        AndroidHost.runUntil(service::isPaused, 5000);
        assertFalse(service.isActive());
        // The seek happens while paused. It must be broadcast once as POSITION_CHANGED with 400
        // and still hold when play resumes.
        service.seekTo(400);
        send(service.getPlayAction(), 0);
        awaitPlaying(0);
        assertEquals(Arrays.asList(400), sent("POSITION_CHANGED", "SEEK_POSITION"));
        assertEquals(400, service.getPosition());
        assertEquals(Arrays.asList("Preparing", "Playing", "Paused", "Playing"), sent("STATE_CHANGED", "STATE"));

        // Starting from 400 ms, another 700 ms reaches 1100 ms. That passes the 1000 ms end of
        // track 0, so playback moves to track 1 on its own.
        playFor(700);
        awaitPlaying(1);
        assertEquals("Two", service.getTitle());
        send(service.getNextAction(), 0);
        awaitPlaying(2);
        assertFalse(service.isStreaming());
        send(service.getPrevAction(), 0);
        awaitPlaying(1);
        // An expansion of this playlist hands over its base, which holds none of the tracks.
        AudioService.onPlaylistExpanded(new Playlist.PlaylistExpander(playlist.id, playlist.name).build());
        // The test expects next to still reach track 2. An empty base handed over by an expansion
        // must therefore not replace the list being played.
        send(service.getNextAction(), 0);
        awaitPlaying(2);

        send(service.getStopAction(), 0);
        AndroidHost.runUntil(() -> service.getPlayerState() == AudioService.PlayerState.Stopped, 5000);
        // Once stopped, there is no current track, and position and duration both read -1.
        assertFalse(service.hasTrack());
        assertEquals(-1, service.getPosition());
        assertEquals(-1, service.getDuration());
    }

    @Test
    public void atATracksEndRepeatsStopsOrReportsAnError() {
        Playlist playlist = playlist("intro.wav");
        // With ONE_TRACK, running past the end of track 2 replays it. That shows up as a second
        // Preparing and Playing pair.
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        service.setPlaylist(playlist);
        send(service.getPlayAction(), 2);
        awaitPlaying(2);
        // Adding 100 ms to the duration makes sure the end of the track is passed.
        playFor(service.getDuration() + 100);
        awaitPlaying(2);
        assertEquals(Arrays.asList("Preparing", "Playing", "Preparing", "Playing"), sent("STATE_CHANGED", "STATE"));

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        playFor(service.getDuration() + 100);
        AndroidHost.runUntil(() -> service.getPlayerState() == AudioService.PlayerState.Stopped, 5000);
        // With repeat OFF, the end of the last track stops playback and leaves the index at 2.
        assertEquals(2, playlist.getCurrentIndex());

        service.setPlaylist(playlist("missing.wav"));
        send(service.getPlayAction(), 2);
        AndroidHost.runUntil(() -> !sent("ERROR", "ERROR_MESSAGE").isEmpty(), 5000);
        // The error message names the failing track by its title, and the player ends up Stopped.
        assertEquals(Arrays.asList("Unable to play Opening"), sent("ERROR", "ERROR_MESSAGE"));
        assertEquals(AudioService.PlayerState.Stopped, service.getPlayerState());
    }

    @Test
    public void playForAPlaylistItDoesNotHoldLoadsItFirst() throws IOException {
        // This test never calls setPlaylist. To play, the service has to run the PendingIntent it
        // is given, which loads the saved file, and then start track 1.
        Playlist saved = playlist("intro.wav");
        new Playlist.PlaylistLoader(saved).save(app, "Audio295632_playlist.json");
        Intent load = Audio295632_PlaylistManager.createLoadIntent(app, "Audio295632_playlist.json");
        Intent play = new Intent(service.getPlayAction(), null, app, AudioService.class)
                .putExtra(PREFIX + "extra.TRACK_INDEX", 1)
                .putExtra(PREFIX + "extra.PLAYLIST_ID", saved.playlistId)
                .putExtra(PREFIX + "extra.TITLE", "Two")
                .putExtra(PREFIX + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1, load, PendingIntent.FLAG_IMMUTABLE));
        app.startService(play);
        awaitPlaying(1);
        assertTrue(service.getPlaylist().matches(saved));
        // The TITLE extra "Two" is the first now-playing text sent, ahead of any change that
        // follows the load.
        assertEquals("Two", sent("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT").get(0));
    }
}
