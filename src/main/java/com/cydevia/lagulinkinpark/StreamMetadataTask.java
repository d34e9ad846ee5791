package com.cydevia.lagulinkinpark;

// SKELETON: to be written
class StreamMetadataTask extends MetadataTask<String> {
    StreamMetadataTask(Listener listener) { super(listener); }

    @Override
    protected TrackMetadata doInBackground(String... urls) { return TrackMetadata.empty(); }
}
