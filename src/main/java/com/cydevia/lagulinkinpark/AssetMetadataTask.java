package com.cydevia.lagulinkinpark;

import android.content.res.AssetFileDescriptor;

// SKELETON: to be written
class AssetMetadataTask extends MetadataTask<AssetFileDescriptor> {
    AssetMetadataTask(Listener listener) { super(listener); }

    @Override
    protected TrackMetadata doInBackground(AssetFileDescriptor... files) { return TrackMetadata.empty(); }
}
