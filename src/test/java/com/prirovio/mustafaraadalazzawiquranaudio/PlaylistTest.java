/*
 * Tests a Playlist built from the app's track resource arrays: the fields of its items, its index
 * bounds, a parcel round trip, and how advance and previous move the current index under each
 * repeat and shuffle mode. fromTrackData is package-level so PlaylistManagerTest can build the
 * same playlist.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.Context;
import android.content.res.Resources;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashSet;

import static com.prirovio.mustafaraadalazzawiquranaudio.Playlist.TrackAdvance.AUTOMATIC;
import static com.prirovio.mustafaraadalazzawiquranaudio.Playlist.TrackAdvance.MANUAL;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** The playlist as Audio295632.onCreate builds it from the track arrays. */
    static Playlist fromTrackData(Context context) {
        Resources res = context.getResources();
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(context);
        // The key is split at the slash: the part before becomes folder ("Audio295632") and the
        // part after becomes playlistId ("playlist_0").
        expander.key = "Audio295632/playlist_0";
        expander.setTracks(res.getStringArray(R.array.Audio295632_track_files), res.getStringArray(R.array.Audio295632_track_titles),
                res.getStringArray(R.array.Audio295632_track_descriptions), res.getStringArray(R.array.Audio295632_track_types));
        expander.source = Playlist.PlaylistSource.AUTOMATIC;
        return expander.build();
    }

    @Test
    public void buildsThePlaylistFromTheTrackArrays() {
        Playlist playlist = fromTrackData(context);
        assertTrue(Playlist.isExpandable(context));
        assertEquals(6, playlist.getSize());
        assertEquals("Audio295632", playlist.folder);
        assertEquals("playlist_0", playlist.playlistId);
        AudioItem asset = playlist.getItem(4);
        assertEquals("Opening", asset.title);
        assertEquals("intro.wav", asset.url);
        assertEquals("A short opening shipped with the app", asset.description);
        assertEquals(AudioItem.StreamType.ASSET, asset.streamType);
        assertEquals(AudioItem.StreamType.LIVE_STREAM, playlist.getItem(3).streamType);
        // A new playlist has no current track, so its index is -1. getItem(6) returns null because
        // it is one past the last of the six items.
        assertEquals(-1, playlist.getCurrentIndex());
        assertNull(playlist.getItem(6));
        // Two separate builds from the same data must match, and nothing matches null.
        assertTrue(playlist.matches(fromTrackData(context)));
        assertFalse(playlist.matches(null));

        playlist.setCurrentIndex(1);
        assertEquals("http://localhost:8000/audio/track2.wav", playlist.getUrl(1));
        assertTrue(playlist.canSelect(1));
        assertFalse(playlist.canSelect(2));

        Parcel parcel = Parcel.obtain();
        asset.writeToParcel(parcel, 0);
        // Rewinding to 0 makes the read start at the bytes just written. The rebuilt item must
        // equal the original.
        parcel.setDataPosition(0);
        assertEquals(asset, AudioItem.CREATOR.createFromParcel(parcel));
    }

    @Test
    public void advanceAndPreviousFollowTheRepeatMode() {
        Playlist playlist = fromTrackData(context);
        // From index -1, a manual advance goes to 0. At 0, previous returns false and there is
        // nothing before it.
        assertTrue(playlist.advance(MANUAL));
        assertEquals(0, playlist.getCurrentIndex());
        assertFalse(playlist.previous());

        playlist.setCurrentIndex(5);
        // With repeat off, an automatic advance at the last index, 5, returns false and leaves the
        // index at 5.
        assertFalse(playlist.advance(AUTOMATIC));
        assertEquals(5, playlist.getCurrentIndex());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK repeats index 5 on an automatic advance, but a manual advance from the last
        // track still returns false.
        assertTrue(playlist.advance(AUTOMATIC));
        assertEquals(5, playlist.getCurrentIndex());
        assertFalse(playlist.advance(MANUAL));
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // ALL_TRACKS wraps both ways: advancing from 5 goes to 0, and previous from 0 goes to 5.
        assertTrue(playlist.advance(AUTOMATIC));
        assertEquals(0, playlist.getCurrentIndex());
        assertTrue(playlist.previous());
        assertEquals(5, playlist.getCurrentIndex());
    }

    @Test
    public void shufflePlaysTheShuffledOrderAndKeepsTheList() {
        Playlist playlist = fromTrackData(context);
        playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        playlist.setCurrentIndex(2);
        playlist.reshuffle();
        // Reshuffling leaves items in list order. The shuffled order goes into originalItems, with
        // the same items and the current item, index 2, placed first.
        assertEquals(fromTrackData(context).items, playlist.items);
        assertEquals(6, playlist.originalItems.size());
        assertEquals(new HashSet<>(playlist.items), new HashSet<>(playlist.originalItems));
        assertSame(playlist.getItem(2), playlist.originalItems.get(0));
        for (int i = 1; i < 6; i++) {
            // Each manual advance walks originalItems from position 1 to 5. After the last one an
            // automatic advance returns false, because repeat is off.
            assertTrue(playlist.advance(MANUAL));
            assertSame(playlist.originalItems.get(i), playlist.getCurrentItem());
        }
        assertFalse(playlist.advance(AUTOMATIC));

        // Set to SHUFFLE with no shuffled order yet, it draws one on the first advance.
        Playlist unshuffled = fromTrackData(context);
        unshuffled.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        assertTrue(unshuffled.advance(MANUAL));
        assertSame(unshuffled.originalItems.get(0), unshuffled.getCurrentItem());
    }
}
