/*
 * Passes one metadata load result to its activity: loaded metadata is displayed, and for error
 * codes -3 or -1 the returned HTML is stored on the activity.
 */
package com.cydevia.lagulinkinpark;

final class Audio498308_MetadataListener implements MetadataLoader.Listener {
	final Audio498308 activity;
	final AudioItem item;

	Audio498308_MetadataListener(final Audio498308 activity, final AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		activity.showTrackInfo(item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		if (errorCode == -3 || errorCode == -1) {
			activity.lastBadHtml = html;
		}
	}
}
