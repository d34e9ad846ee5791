/*
 * Callback that receives a TrackInfo for a track.
 */
package com.cydevia.lagulinkinpark;

interface TrackInfoListener {
    void onTrackInfo(TrackInfo info);
}
