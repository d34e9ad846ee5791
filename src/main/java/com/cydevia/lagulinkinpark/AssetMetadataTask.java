package com.cydevia.lagulinkinpark;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/** Reads the tags of a bundled asset; TrackMetadata.empty() when it has none. */
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) { super(listener); }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) {
        AssetFileDescriptor file = files[0];
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            retriever.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
            return FileMetadataTask.readTags(retriever);
        } catch (RuntimeException e) {
            return TrackMetadata.empty();
        } finally {
            FileMetadataTask.release(retriever);
            // The descriptor was opened for this task alone.
            try {
                file.close();
            } catch (IOException ignored) {
            }
        }
    }
}
