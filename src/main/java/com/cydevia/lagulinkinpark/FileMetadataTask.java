package com.cydevia.lagulinkinpark;

// SKELETON: to be written
class FileMetadataTask extends MetadataTask<String> {
    FileMetadataTask(Listener listener) { super(listener); }

    @Override
    protected TrackMetadata doInBackground(String... urls) { return TrackMetadata.empty(); }
}
