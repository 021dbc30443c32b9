/*
 * Drives Audio295632 from end to end through ScreenDriver. Before each test the screen is launched
 * with an empty Intent and the AudioService is fetched, so each test can check both the views and
 * the player's state. Tests click views, pick menu items and advance the main looper, then wait
 * for the service to reach a state before they check text, visibility, color filters, drawables,
 * shared preferences, toasts and started intents. The h1200dp qualifier makes the window tall
 * enough to lay out all seven rows; rowText and tapRow need this because they index the list's
 * children directly.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.ColorFilter;
import android.media.AudioManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.util.function.BooleanSupplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen's jobs, driven as a user does, against the audio host stand-in on port 8000. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp") // tall enough to show every row
public class ScreenTest extends ScreenDriver {
    private AudioService service;

    @Before
    public void launch() {
        launch(new Intent());
        // Fetched right after the launch; the tests read the player's state, position and modes
        // from it.
        service = AndroidHost.service(AudioService.class);
    }

    @Test
    public void opensWithTheTrackDataAndNoTrack() {
        assertEquals(screen.getString(R.string.Audio295632_activity_title), screen.getSupportActionBar().getTitle());
        String[] titles = screen.getResources().getStringArray(R.array.Audio295632_track_titles);
        String[] rows = {titles[0], titles[1], titles[2], titles[3], titles[4], "track4", "track5"};
        for (int i = 0; i < rows.length; i++) {
            assertEquals(rows[i], rowText(i, R.id.row_title));
        }
        // With nothing played yet, play shows, pause is gone, the title reads No track and both
        // times are 0:00.
        assertControls(false, "No track", "0:00");
        assertEquals("0:00", text(R.id.time_total));
    }

    @Test
    public void playsATappedRowAndFollowsTheButtonsAndSeekBar() {
        tapRow(2); // Recitation Three, 3 s
        assertControls(true, "Recitation Three", "0:00");
        assertEquals("0:03", text(R.id.time_total));
        assertEquals("Playing", rowText(2, R.id.row_play_state));
        idle(1000);
        SeekBar bar = screen.findViewById(R.id.seekbar);
        // After 1000 ms of looper time, the progress (track milliseconds, as the 2500 seek below
        // shows) is at least 1000 and the clock reads 0:01.
        assertTrue(bar.getProgress() >= 1000);
        assertEquals("0:01", text(R.id.time_current));
        // Calls the listener as a user's drag would, with fromUser true; 2500 puts the player at
        // 2500 ms, and the clock drops the half second and shows 0:02.
        shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, 2500, true);
        idle(0); // the player completes the seek
        assertEquals(2500, service.getPosition());
        assertEquals("0:02", text(R.id.time_current));

        // Pausing keeps the position, so play shows again and the clock stays at 0:02.
        click(R.id.pause, service::isPaused);
        assertControls(false, "Recitation Three", "0:02");
        View time = screen.findViewById(R.id.time_current);
        // While paused, the current time blinks: it is invisible after 500 ms and visible again
        // 500 ms later.
        idle(500);
        assertEquals(View.INVISIBLE, time.getVisibility());
        idle(500);
        assertEquals(View.VISIBLE, time.getVisibility());
        click(R.id.play, service::isPlaying);
        assertTrue(service.getPosition() >= 2500); // resumed where it paused

        // Each click waits until the service is playing again and the title has changed, first to
        // the next track and then back to Recitation Three.
        click(R.id.next, () -> service.isPlaying() && text(R.id.track_title).equals("Live Recitation Radio"));
        click(R.id.prev, () -> service.isPlaying() && text(R.id.track_title).equals("Recitation Three"));
        click(R.id.stop, () -> service.getPlayerState() == AudioService.PlayerState.Stopped);
        // After stop the title is the empty string, unlike the No track shown before anything was
        // played.
        assertControls(false, "", "0:00");
    }

    @Test
    public void shuffleAndRepeatFromIndicatorsAndMenu() {
        // The modes live in preferences named after AudioActivity, not Audio295632; these reads
        // see the screen's writes only while that name matches.
        SharedPreferences prefs = screen.getSharedPreferences("com.prirovio.mustafaraadalazzawiquranaudio.AudioActivity", Context.MODE_PRIVATE);
        ImageView shuffle = screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = screen.findViewById(R.id.indicator_repeat);
        // The play button's color filter marks an indicator as on: an indicator that is on carries
        // an equal filter, and one that is off carries a different filter.
        ColorFilter on = ((ImageView) screen.findViewById(R.id.play)).getColorFilter();
        assertNotEquals(on, shuffle.getColorFilter());

        // The indicator click and the menu item are two routes to the same mode; each route is
        // checked in the preferences, in the service and on the indicator.
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SHUFFLE, service.getShuffleMode());
        assertEquals(on, shuffle.getColorFilter());
        assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
        select(R.id.shuffle_mode_off);
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(Playlist.ShuffleMode.SEQUENTIAL, service.getShuffleMode());
        assertNotEquals(on, shuffle.getColorFilter());

        // From OFF, one click gives ONE_TRACK and switches the icon to the repeat-one drawable.
        repeat.performClick();
        assertEquals("ONE_TRACK", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        assertEquals(on, repeat.getColorFilter());
        select(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, service.getRepeatMode());
        assertEquals(R.drawable.ic_repeat_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
        select(R.id.repeat_mode_off);
        assertEquals("OFF", prefs.getString("REPEAT_MODE", null));
        assertEquals(Playlist.RepeatMode.OFF, service.getRepeatMode());
        assertNotEquals(on, repeat.getColorFilter());
    }

    @Test
    public void sharesFromMenuAndRowContextMenu() {
        // Row 1 is played first so the options menu's share has a current track; its shared text
        // ends with the track's URL on port 8000.
        tapRow(1);
        select(R.id.share);
        assertShared("Listening to Recitation Two http://localhost:8000/audio/track2.wav");
        // Group id 4 is the share entry of a row's menu; the text names that row's track, Opening,
        // not Recitation Two, which is playing.
        selectInRow(4, 4); // Opening, an asset: no URL
        assertShared("Listening to Opening");
    }

    @Test
    public void goesToCurrentTrackStopsAndTakesVolumeKeys() {
        // Before anything has played, going to the current track only raises a toast.
        select(R.id.goto_current_track);
        assertEquals("No current track", ShadowToast.getTextOfLatestToast());
        tapRow(0);
        // Selects the options-menu item with the stop id, not the stop button.
        select(R.id.stop);
        AndroidHost.runUntil(() -> service.getPlayerState() == AudioService.PlayerState.Stopped, 5000);
        assertControls(false, "", "0:00");
        // Robolectric does not pass volume keys on to the AudioManager: the stream is checked
        assertEquals(AudioManager.STREAM_MUSIC, screen.getVolumeControlStream());
    }

    private void tapRow(int row) {
        // Clicks the row's own view; the child index equals the adapter position only because
        // every row is laid out from the top.
        list.getChildAt(row).performClick();
        AndroidHost.runUntil(service::isPlaying, 10000);
    }

    private void click(int button, BooleanSupplier done) {
        screen.findViewById(button).performClick();
        AndroidHost.runUntil(done, 10000);
    }

    private void assertShared(String text) {
        // getNextStartedActivity takes the earliest intent not yet taken, so each share is checked
        // once and in order.
        Intent sent = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, sent.getAction());
        assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Pause shows instead of play while playing; the title and current time as given. */
    private void assertControls(boolean playing, String title, String time) {
        assertEquals(playing ? View.GONE : View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
        assertEquals(playing ? View.VISIBLE : View.GONE, screen.findViewById(R.id.pause).getVisibility());
        assertEquals(title, text(R.id.track_title));
        assertEquals(time, text(R.id.time_current));
    }

    private String rowText(int row, int id) {
        return ((TextView) list.getChildAt(row).findViewById(id)).getText().toString();
    }
}
