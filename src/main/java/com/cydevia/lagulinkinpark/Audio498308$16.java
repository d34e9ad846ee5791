package com.cydevia.lagulinkinpark;

final class Audio498308$16 implements MetadataLoader.Listener {
	/*synthetic*/ final Audio498308 this$0;
	/*synthetic*/ final AudioItem item;

	Audio498308$16(/*synthetic*/ final Audio498308 this$0, /*synthetic*/ final AudioItem val$item)
	{
		this.this$0 = this$0;
		item = val$item;
	}

	@Override
	public final void onMetadataLoaded(TrackMetadata trackMetadata) {
		// On success, the item and its metadata are passed back to the activity.
		Audio498308.access$3300(this$0, item, trackMetadata);
	}

	@Override
	public final void onError(String html, int errorCode) {
		// Only errors -3 and -1 keep the HTML; other errors are dropped.
		if (errorCode == -3 || errorCode == -1) {
			this$0.lastBadHtml = html;
		}
	}
}
