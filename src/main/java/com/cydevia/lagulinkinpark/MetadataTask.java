package com.cydevia.lagulinkinpark;

import android.os.AsyncTask;

/** Fetches a track's metadata in the background and hands it to its listener, unless cancelled. */
public abstract class MetadataTask<Params> extends AsyncTask<Params, Void, TrackMetadata> {

    public interface Listener {
        void onMetadataReady(TrackMetadata metadata);
    }

    private final Listener listener;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected void onPostExecute(TrackMetadata metadata) {
        if (listener != null) listener.onMetadataReady(metadata != null ? metadata : TrackMetadata.empty());
    }
}
