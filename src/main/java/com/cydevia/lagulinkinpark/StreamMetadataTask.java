package com.cydevia.lagulinkinpark;

import android.text.Html;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's server status page "7.html" (a Shoutcast server's) on the stream's host and
 * port. Its body holds seven comma-separated fields: current listeners, stream status, peak
 * listeners, max listeners, unique listeners, bitrate and song title. A page that can't be had or
 * read gives TrackMetadata.empty().
 */
class StreamMetadataTask extends MetadataTask<String> {
    private static final int TIMEOUT_MS = 10000;
    // Shoutcast servers answer the status page only to a browser.
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0 Mobile Safari/537.36";

    StreamMetadataTask(Listener listener) { super(listener); }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            URL streamUrl = new URL(urls[0]);
            URL statusUrl = new URL(streamUrl.getProtocol(), streamUrl.getHost(), streamUrl.getPort(), "/7.html");
            connection = (HttpURLConnection) statusUrl.openConnection();
            connection.setConnectTimeout(TIMEOUT_MS);
            connection.setReadTimeout(TIMEOUT_MS);
            connection.setRequestProperty("User-Agent", USER_AGENT);
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1 && !isCancelled()) {
                body.write(buffer, 0, count);
            }
            in.close();
            return parse(body.toString("UTF-8"));
        } catch (IOException | RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    /**
     * Example: "<html><body>1,1,5,100,3,128,Artist - Song, live</body></html>". The markup and its
     * entities are dropped; the song title is the rest of the line, commas and all.
     */
    @SuppressWarnings("deprecation")
    private static TrackMetadata parse(String page) {
        String[] fields = Html.fromHtml(page).toString().trim().split(",", 7);
        if (fields.length < 7) return TrackMetadata.empty();
        TrackMetadata metadata = new TrackMetadata();
        metadata.currentListeners = Integer.parseInt(fields[0].trim());
        metadata.status = Integer.parseInt(fields[1].trim());
        metadata.peakListeners = Integer.parseInt(fields[2].trim());
        metadata.maxListeners = Integer.parseInt(fields[3].trim());
        metadata.uniqueListeners = Integer.parseInt(fields[4].trim());
        metadata.bitrate = Integer.parseInt(fields[5].trim());
        metadata.songTitle = fields[6].trim();
        return metadata;
    }
}
