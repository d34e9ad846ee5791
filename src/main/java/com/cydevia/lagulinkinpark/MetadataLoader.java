/*
 * Holds only the listener interface for metadata loads; never instantiated.
 */
package com.cydevia.lagulinkinpark;

final class MetadataLoader {
    private MetadataLoader() {}

    interface Listener {
        void onMetadataLoaded(TrackMetadata trackMetadata);

        void onError(String html, int errorCode);
    }
}
