/*
 * Runs a started service whose onStartCommand queues one Download task per request on a single
 * worker thread, tracking them in a map keyed by source URI and guarded by that map's lock. Each
 * task fetches the URI over HttpURLConnection into the target file and sends local broadcasts
 * carrying the request's extras. It then removes its own entry and stops the service once the map
 * is empty. Cancelling sets a volatile flag, which the copy loop checks before each read;
 * onDestroy sets it on every known download.
 */
package com.prirovio.mustafaraadalazzawiquranaudio;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request after another on its own thread, and
 * broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the
 * request's extras. The action CANCEL with FROM_URI stops that download and deletes its file.
 * It stops itself when no download is left.
 */
public class FileDownloader extends Service {
    /**
     * Prefix shared by the actions, broadcasts and extra keys this service reads and sends.
     */
    private static final String PREFIX = "com.prirovio.mustafaraadalazzawiquranaudio.";

    /**
     * One thread, so downloads run one at a time in the order they were started.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // the downloads queued or running, by FROM_URI
    private final Map<String, Download> downloads = new HashMap<>();
    /**
     * The newest start id; stopSelf(int) is ignored unless it is the most recent id, so a start
     * arriving after the check keeps the service alive.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null makes the service start-only; it cannot be bound.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String fromUri = intent.getStringExtra(PREFIX + "extra.FROM_URI");
        // Shares the map's lock with the cleanup in run, so adding a download and the empty-map
        // stop check cannot interleave.
        synchronized (downloads) {
            lastStartId = startId;
            Download download = downloads.get(fromUri);
            if ((PREFIX + "FileDownloader.action.CANCEL").equals(intent.getAction())) {
                if (download != null) {
                    // Only sets the flag: a queued task then skips the network, and a running one
                    // stops at its next read and deletes its file.
                    download.cancelled = true;
                } else if (downloads.isEmpty()) {
                    // Nothing is pending, so this start is ended here; otherwise no finishing task
                    // would call stopSelf for it.
                    stopSelf(startId);
                }
            } else {
                // A second request for the same URI replaces the map entry; both tasks still run,
                // the older first.
                download = new Download(intent);
                downloads.put(fromUri, download);
                executor.execute(download);
            }
        }
        // After the process is killed the service is not restarted with a null intent.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        synchronized (downloads) {
            for (Download download : downloads.values()) {
                download.cancelled = true;
            }
        }
        // shutdown still runs queued tasks; each sees cancelled, skips the network and sends only
        // CANCELLED.
        executor.shutdown();
        super.onDestroy();
    }

    /** One request: fetches the file and tells how it went. */
    private final class Download implements Runnable {
        private final Intent request;
        private final String fromUri;
        volatile boolean cancelled;

        Download(Intent request) {
            this.request = request;
            fromUri = request.getStringExtra(PREFIX + "extra.FROM_URI");
        }

        @Override
        public void run() {
            File toFile = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
            String error = null;
            // Set before the task started: no DOWNLOADING broadcast and no connection are made.
            if (!cancelled) {
                send(reply("DOWNLOADING"));
                try {
                    error = fetch(toFile);
                } catch (IOException e) {
                    error = e.toString();
                }
            }
            // A cancelled or failed download leaves no partial file behind.
            if (cancelled || error != null) {
                toFile.delete();
            }
            if (cancelled) {
                send(reply("CANCELLED"));
            } else if (error != null) {
                send(reply("ERROR").putExtra(PREFIX + "extra.ERROR_MESSAGE",
                        getString(R.string.unable_to_download, fromUri, error)));
            } else {
                send(reply("DOWNLOADED"));
            }
            synchronized (downloads) {
                // Identity check: when an older task for a URI finishes, it must not remove the
                // entry of the newer task that replaced it.
                if (downloads.get(fromUri) == this) {
                    downloads.remove(fromUri);
                }
                if (downloads.isEmpty()) {
                    stopSelf(lastStartId);
                }
            }
        }

        /**
         * Copies the response into toFile until it ends or the download is cancelled. Returns why
         * the server's answer is refused (its status or an unacceptable type), or null.
         */
        private String fetch(File toFile) throws IOException {
            HttpURLConnection connection = (HttpURLConnection) new URL(fromUri).openConnection();
            try {
                String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                int code = connection.getResponseCode();
                // Integer division groups by hundreds: 204 gives 2 and is accepted, while 404
                // gives 4 and returns, for example, "404 Not Found".
                if (code / 100 != 2) {
                    return code + " " + connection.getResponseMessage();
                }
                String type = connection.getContentType();
                // Keeps only the media type, lower-cased: "Text/HTML; charset=utf-8" becomes
                // "text/html" before the list is checked.
                type = type != null ? type.split(";")[0].trim().toLowerCase(Locale.US) : "";
                ArrayList<String> unacceptable = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
                if (unacceptable != null && unacceptable.contains(type)) {
                    return type;
                }
                // 0 when the size is unknown
                long total = Math.max(connection.getContentLength(), 0);
                long progress = 0;
                // -1 matches no computed step, so the first read always sends a PROGRESS
                // broadcast.
                long step = -1;
                byte[] buffer = new byte[8192];
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
                    int count;
                    // The flag is checked before every read, so a cancel takes effect within one
                    // 8192-byte buffer.
                    while (!cancelled && (count = in.read(buffer)) != -1) {
                        out.write(buffer, 0, count);
                        progress += count;
                        // a progress broadcast for each percent, or each 64 KB when the size is unknown
                        long nextStep = total > 0 ? progress * 100 / total : progress >> 16;
                        if (nextStep != step) {
                            step = nextStep;
                            send(reply("PROGRESS").putExtra(PREFIX + "extra.PROGRESS_BYTES", progress)
                                    .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                        }
                    }
                }
                return null;
            } finally {
                connection.disconnect();
            }
        }

        /** A broadcast of the action with the request's extras. */
        private Intent reply(String action) {
            Intent intent = new Intent(PREFIX + "FileDownloader.broadcast." + action);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // Copies every request extra, so receivers can tell downloads apart by FROM_URI or
            // TO_PATH.
            intent.putExtras(request);
            return intent;
        }

        private void send(Intent intent) {
            // Local broadcasts reach only receivers registered in this process.
            LocalBroadcastManager.getInstance(FileDownloader.this).sendBroadcast(intent);
        }
    }
}
