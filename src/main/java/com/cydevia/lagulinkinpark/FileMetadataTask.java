package com.cydevia.lagulinkinpark;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/** Reads the tags of a remote file from its URL; TrackMetadata.empty() when it has none. */
class FileMetadataTask extends MetadataTask<String> {
    FileMetadataTask(Listener listener) { super(listener); }

    @Override
    protected TrackMetadata doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            release(retriever);
        }
    }

    /** Artist, album and year; empty() when none of the three is there. */
    static TrackMetadata readTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        if (artist == null && album == null && year == null) return TrackMetadata.empty();
        TrackMetadata metadata = new TrackMetadata();
        metadata.artist = artist != null ? artist : "";
        metadata.album = album != null ? album : "";
        metadata.year = year != null ? year : "";
        return metadata;
    }

    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ignored) {
            // release() declares IOException from API 29 on
        }
    }
}
