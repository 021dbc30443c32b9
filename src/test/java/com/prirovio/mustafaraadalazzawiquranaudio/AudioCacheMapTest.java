/*
 * Exercises AudioCacheMap on its own. It covers status callbacks on state changes, eviction once
 * the map holds more items than its first constructor argument allows, and merging a newer map
 * into an older one.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheMapTest {
    private final List<String> told = new ArrayList<>();

    @Test
    public void stateChangesAndPositionsAreKept() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.statusCallback = (key, state) -> told.add(key + " " + state);
        map.setItemStateAt("a", 700, CacheItem.State.PLAYING);
        // Setting the state an item already has tells nothing, and setItemIndex tells nothing
        // either, so only two changes are told.
        map.setItemState("a", CacheItem.State.PLAYING);
        map.setItemIndex("a", 900);
        map.setItemState("a", CacheItem.State.PAUSED);
        assertEquals(Arrays.asList("a PLAYING", "a PAUSED"), told);
        assertEquals(900, map.getItem("a").index);
        // A paused item counts as downloading, not as cached.
        assertTrue(map.isDownloading("a"));
        assertFalse(map.isCached("a"));
        assertFalse(map.isDownloading("b"));
        // An unknown key gives the shared empty item rather than null.
        assertSame(CacheItem.empty(), map.getItem("b"));
    }

    @Test
    public void pastItsSizeTheMapDropsTheOldestUnpinnedItemAndItsFile() throws Exception {
        File file = File.createTempFile("track", ".wav");
        // The listener receives the key, the file path and whether the file was deleted.
        AudioCacheMap map = new AudioCacheMap(2, (key, path, deleted) -> told.add(key + " " + path + " " + deleted));
        map.setItemPath("a", file.getPath());
        map.setItemState("a", CacheItem.State.DOWNLOADED);
        map.setPinned("b", true);
        map.setItemState("c", CacheItem.State.DOWNLOADING);
        map.setItemIndex("d", 1);
        // Only a, the downloaded and unpinned item, is dropped; pinned b, downloading c and d all
        // stay.
        assertEquals(Arrays.asList("a " + file.getPath() + " true"), told);
        assertFalse(file.exists());
        assertSame(CacheItem.empty(), map.getItem("a"));
        assertTrue(map.isCached("b"));
        assertEquals(CacheItem.State.DOWNLOADING, map.getState("c"));
        assertEquals(1, map.getItem("d").index);
    }

    @Test
    public void mergedItemsReplaceOlderOnesButKeepTheirFile() {
        AudioCacheMap map = new AudioCacheMap(10, null);
        map.setItemPath("a", "/cache/a.wav");
        map.setPinned("a", true);
        map.setItemState("a", CacheItem.State.DOWNLOADED);
        map.setItemIndex("b", 5);
        AudioCacheMap newer = new AudioCacheMap(10, null);
        newer.setItemStateAt("a", 300, CacheItem.State.PAUSED);
        newer.setItemPath("b", "/cache/b.wav");
        map.mergeFrom(newer);
        CacheItem a = map.getItem("a");
        // The state and index come from the newer map, while a keeps its pin and its path.
        assertEquals(CacheItem.State.PAUSED, a.state);
        assertEquals(300, a.index);
        assertTrue(a.pinned);
        assertEquals("/cache/a.wav", a.path);
        assertEquals("/cache/b.wav", map.getItemPath("b"));
        // b takes the newer path and the newer map's index of 0, so its earlier index of 5 is
        // gone.
        assertEquals(0, map.getItem("b").index);
    }
}
