/*
 * Resolves a stream URL to its status page, downloads and parses the page in doInBackground, and
 * sets errorCode when that fails. onPostExecute then reports to one of two listener kinds, chosen
 * by the constructor. The url and errorCode fields carry values from the background step to the
 * main-thread step.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Fetches a live stream's status page, "/7.html" on the stream's host, started with the stream
 * URL. The page's body holds one Shoutcast line: CURRENT,STATUS,PEAK,MAX,UNIQUE,BITRATE,SONGTITLE.
 */
public class MetadataFetchTask extends TrackInfoTask<String, TrackMetadata> {
    /** Error code: the status page could not be fetched. */
    static final int ERROR_NOT_FETCHED = -1;
    /** Error code: the page was not a status page. */
    static final int ERROR_NOT_STATUS_PAGE = -3;
    /**
     * Applies to both connecting and reading, so a silent server fails after at most 15 s per
     * phase.
     */
    private static final int TIMEOUT_MS = 15000;

    /** Told on the main thread of the parsed status, or of the stream URL and an error code. */
    public interface ResultListener {
        void onMetadataLoaded(TrackMetadata metadata);

        void onMetadataError(String url, int code);
    }

    /**
     * Exactly one of listener and resultListener is non-null; onPostExecute tests resultListener
     * to choose which one to call.
     */
    private final Listener listener;
    private final ResultListener resultListener;
    private final Runnable onError;
    private String url;
    private int errorCode;

    /** Reports to a plain listener, with TrackMetadata.empty() when the fetch fails. */
    public MetadataFetchTask(Listener listener) {
        this.listener = listener;
        this.resultListener = null;
        this.onError = null;
    }

    /** Reports to a result listener, with the error code when the fetch fails. */
    public MetadataFetchTask(ResultListener resultListener) {
        this(resultListener, null);
    }

    /** As above, and runs onError after the listener when the fetch fails. */
    public MetadataFetchTask(ResultListener resultListener, Runnable onError) {
        this.listener = null;
        this.resultListener = resultListener;
        this.onError = onError;
    }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        // Only the first argument is used.
        url = urls[0];
        String page;
        try {
            page = fetch(new URL(new URL(url), "/7.html"));
        } catch (IOException e) {
            errorCode = ERROR_NOT_FETCHED;
            return null;
        }
        TrackMetadata metadata = parse(page);
        if (metadata == null) {
            errorCode = ERROR_NOT_STATUS_PAGE;
        }
        return metadata;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (resultListener == null) {
            // A plain listener is never given null; a failure reaches it as TrackMetadata.empty().
            listener.onTrackInfoLoaded(metadata != null ? metadata : TrackMetadata.empty());
        } else if (metadata != null) {
            resultListener.onMetadataLoaded(metadata);
        } else {
            resultListener.onMetadataError(url, errorCode);
            if (onError != null) {
                onError.run();
            }
        }
    }

    /** The body of a page that answers 200 OK. */
    private static String fetch(URL page) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            // Shoutcast servers send the status page only to browsers, the stream to others.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            // Any other status, redirects included, becomes an IOException, which the caller
            // reports as ERROR_NOT_FETCHED.
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                body.write(buffer, 0, count);
            }
            return new String(body.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            connection.disconnect();
        }
    }

    /** The status line of a page without its tags, or null when the page holds none. */
    private static TrackMetadata parse(String page) {
        // Tags are stripped first, and the limit of 7 keeps any commas in the title:
        // "<body>5,1,9,100,4,128,A, B</body>" gives the title "A, B".
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        // Fewer than six commas means the page is not a status line.
        if (fields.length < 7) {
            return null;
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                // The first six fields must be integers; any other text makes the page count as
                // not a status page.
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        } catch (NumberFormatException e) {
            return null;
        }
        // Passes STATUS, CURRENT, UNIQUE, PEAK, MAX and BITRATE, in that order, then the title.
        return new TrackMetadata(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3], numbers[5],
                fields[6].trim());
    }
}
