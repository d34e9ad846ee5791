package com.cydevia.lagulinkinpark;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Fetches FROM_URI to TO_PATH, one request at a time on the worker thread, and reports each step
 * as a local broadcast that carries the request's extras: DOWNLOADING, PROGRESS, then DOWNLOADED,
 * CANCELLED or ERROR. CANCEL is acted on in onStartCommand, on the main thread, so it reaches a
 * download under way as well as requests still queued.
 */
public class FileDownloader extends IntentService {

    private static final String PREFIX = "com.cydevia.lagulinkinpark.FileDownloader.";
    static final String ACTION_CANCEL = PREFIX + "action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    private static final String EXTRA = "com.cydevia.lagulinkinpark.extra.";
    static final String EXTRA_FROM_URI = EXTRA + "FROM_URI";
    static final String EXTRA_TO_PATH = EXTRA + "TO_PATH";
    static final String EXTRA_ACCEPT_HEADER = EXTRA + "ACCEPT_HEADER";
    static final String EXTRA_TIMESTAMP = EXTRA + "TIMESTAMP";
    static final String EXTRA_OVERWRITE = EXTRA + "OVERWRITE";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = EXTRA + "UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = EXTRA + "PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = EXTRA + "TOTAL_BYTES";
    static final String EXTRA_ERROR_MESSAGE = EXTRA + "ERROR_MESSAGE";

    /** Least time between two PROGRESS broadcasts. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Uri to the TIMESTAMP of its latest CANCEL. A request of that uri made at or before then is
     * cancelled; a later request of it downloads again.
     */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() { super("FileDownloader"); }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra(EXTRA_FROM_URI);
            if (uri != null) {
                cancelTimes.put(uri,
                        intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis()));
            }
        }
        // The CANCEL is queued as well, where it does nothing, so the service stops as usual
        // once the queue is empty.
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(String uri, long timestamp) {
        Long cancelTime = cancelTimes.get(uri);
        return cancelTime != null && timestamp <= cancelTime;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null || ACTION_CANCEL.equals(intent.getAction())) return;
        String uri = intent.getStringExtra(EXTRA_FROM_URI);
        String path = intent.getStringExtra(EXTRA_TO_PATH);
        long timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        if (isCancelled(uri, timestamp)) {
            send(result(BROADCAST_CANCELLED, intent));
            return;
        }
        File target = new File(path);
        // Downloads are written to a ".part" file first, so a file at TO_PATH is always whole.
        if (!intent.getBooleanExtra(EXTRA_OVERWRITE, false) && target.exists()) {
            send(result(BROADCAST_DOWNLOADED, intent));
            return;
        }
        send(result(BROADCAST_DOWNLOADING, intent));

        File part = new File(path + ".part");
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) connection.setRequestProperty("Accept", accept);

            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                sendError(intent, uri, code + " " + connection.getResponseMessage());
                return;
            }
            // "text/html; charset=utf-8" is checked as "text/html"
            String type = connection.getContentType();
            String mimeType = (type == null) ? "" : type.split(";")[0].trim().toLowerCase(Locale.US);
            ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, uri, mimeType);
                return;
            }

            long total = connection.getContentLength();
            long progress = 0;
            long progressTime = 0;
            boolean cancelled = false;
            File dir = target.getParentFile();
            if (dir != null) dir.mkdirs();
            try (InputStream in = connection.getInputStream();
                 OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                for (int count; (count = in.read(buffer)) > 0; ) {
                    if (isCancelled(uri, timestamp)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, count);
                    progress += count;
                    long now = System.currentTimeMillis();
                    if (now - progressTime >= PROGRESS_INTERVAL_MILLIS) {
                        progressTime = now;
                        send(result(BROADCAST_PROGRESS, intent)
                                .putExtra(EXTRA_PROGRESS_BYTES, progress)
                                .putExtra(EXTRA_TOTAL_BYTES, total));
                    }
                }
            }
            if (cancelled) {
                part.delete();
                send(result(BROADCAST_CANCELLED, intent));
                return;
            }
            if (target.exists()) target.delete();
            if (!part.renameTo(target)) throw new IOException("unable to write " + path);
            send(result(BROADCAST_DOWNLOADED, intent));
        } catch (IOException e) {
            part.delete();
            sendError(intent, uri, e.getMessage() != null ? e.getMessage() : e.toString());
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /** A broadcast of the action with the request's extras, in the category the receivers need. */
    private static Intent result(String action, Intent request) {
        Intent intent = new Intent(action);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void sendError(Intent request, String uri, String reason) {
        send(result(BROADCAST_ERROR, request)
                .putExtra(EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download, uri, reason)));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
