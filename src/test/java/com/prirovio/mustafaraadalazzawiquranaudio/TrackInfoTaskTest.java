/*
 * Tests the background tasks that fetch stream metadata and audio tags, against an AudioHost on a
 * free port. Every listener and callback adds what it receives to reports, and report() waits for
 * an entry and removes the oldest one, so each task run is matched with one report in order. The
 * numbers MetadataFetchTask reports are compared with the status page the host serves for its
 * stream. TrackInfoFetchTask and AssetTrackInfoTask read tags through MediaMetadataRetriever,
 * whose Robolectric shadow answers only from metadata registered for each data source.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private final stubs.AudioHost host = new stubs.AudioHost(new File("stubs/audiohost/audio-host"), 0);
    /**
     * Receives reports from all three listener kinds; only report() removes entries.
     */
    private final List<Object> reports = new ArrayList<>();
    private String base;

    private final MetadataFetchTask.ResultListener resultListener = new MetadataFetchTask.ResultListener() {
        @Override
        public void onMetadataLoaded(TrackMetadata metadata) {
            reports.add(metadata);
        }

        @Override
        public void onMetadataError(String url, int code) {
            reports.add(url + " " + code);
        }
    };
    /**
     * When the same task classes are given a TrackInfoTask.Listener, a failure or a missing tag
     * reports the shared TrackMetadata.empty() instead of an error string or "none".
     */
    private final TrackInfoTask.Listener listener = reports::add;
    /**
     * Null info, meaning no tags were found, is stored as the string none so that the wait in
     * report() still ends.
     */
    private final TrackInfoCallback callback = info -> reports.add(info == null ? "none" : info);

    @Before
    public void startHost() throws Exception {
        host.start();
        base = "http://127.0.0.1:" + host.port();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    private Object report() {
        AndroidHost.runUntil(() -> !reports.isEmpty(), 10000);
        return reports.remove(0);
    }

    @Test
    public void streamStatusPageGivesMetadata() throws Exception {
        try (InputStream stream = new URL(base + "/stream").openStream()) {
            // Reading one byte makes sure the host has handled the request and counted this
            // connection, so listeners is 1 before the task asks for the status.
            stream.read(); // one listener on air
            new MetadataFetchTask(resultListener).execute(base + "/stream");
            TrackMetadata metadata = (TrackMetadata) report();
            // The host's page reads 1,1,1,32,1,64,Live Recitation: one listener, the fixed 1, a
            // peak of 1, the maximum of 32, one unique address and 64 kbps, from 8000 samples of 8
            // bits each second; the unique count is expected in totalListeners.
            assertEquals(1, metadata.online);
            assertEquals(1, metadata.currentListeners);
            assertEquals(1, metadata.totalListeners);
            assertEquals(1, metadata.peakListeners);
            assertEquals(32, metadata.maxListeners);
            assertEquals(64, metadata.bitrate);
            assertEquals("Live Recitation", metadata.summary());
        }
    }

    @Test
    public void unreachableOrNonStatusPageIsReportedByCode() throws Exception {
        // Nothing listens on loopback port 1, so the connection fails and is reported with code
        // -1.
        String unreachable = "http://127.0.0.1:1/stream";
        new MetadataFetchTask(resultListener).execute(unreachable);
        assertEquals(unreachable + " -1", report());
        new MetadataFetchTask(listener).execute(unreachable);
        assertSame(TrackMetadata.empty(), report());

        // A second server on a free port answers every path with an ordinary HTML page that has
        // none of the comma-separated status fields.
        HttpServer other = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        other.createContext("/", exchange -> {
            byte[] page = "<html><body>Welcome</body></html>".getBytes();
            exchange.sendResponseHeaders(200, page.length);
            exchange.getResponseBody().write(page);
            exchange.close();
        });
        other.start();
        try {
            String stream = "http://127.0.0.1:" + other.getAddress().getPort() + "/live";
            new MetadataFetchTask(resultListener).execute(stream);
            // The server is reachable but its page is not a status page, which gives code -3.
            assertEquals(stream + " -3", report());
        } finally {
            other.stop(0);
        }
    }

    @Test
    public void fileAndAssetTagsReachTheCallback() throws Exception {
        String url = base + "/audio/track1.wav";
        // The shadow answers only for a data source that matches exactly, so the registered url
        // must be the same string the task is given.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(url), MediaMetadataRetriever.METADATA_KEY_YEAR, "2019");
        new TrackInfoFetchTask(callback).execute(url);
        TrackInfo info = (TrackInfo) report();
        assertEquals("Reciter", info.artist);
        // No album was registered for this url, so it stays null.
        assertNull(info.album);
        assertEquals("2019", info.year);

        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio295632/intro.wav");
        // An asset source is identified by its descriptor, offset and length together, so all
        // three come from the same AssetFileDescriptor that is passed to the task.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                MediaMetadataRetriever.METADATA_KEY_ALBUM, "Introduction");
        new AssetTrackInfoTask(callback).execute(asset);
        assertEquals("Introduction", ((TrackInfo) report()).album);
    }

    @Test
    public void untaggedAudioGivesNothing() {
        // No tags are registered for track2.wav, so the callback receives null.
        new TrackInfoFetchTask(callback).execute(base + "/audio/track2.wav");
        assertEquals("none", report());
        new TrackInfoFetchTask(listener).execute(base + "/audio/track2.wav");
        assertSame(TrackMetadata.empty(), report());
    }
}
