package com.cydevia.lagulinkinpark;

final class Audio498308$17 implements TrackInfoListener {
	/*synthetic*/ final Audio498308 this$0;
	/*synthetic*/ final AudioItem val$item;

	Audio498308$17(/*synthetic*/ final Audio498308 this$0, /*synthetic*/ final AudioItem audioItem)
	{
		super();
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// Dialog 3 is removed before the fields are filled and dialog 2 is shown.
		this$0.removeDialog(3);
		Audio498308.access$5300(this$0);
		this$0.trackInfoTitle = val$item.title;
		// Missing info leaves empty strings, never nulls, for the dialog.
		if (info != null) {
			this$0.trackInfoArtist = info.artist;
			this$0.trackInfoAlbum = info.album;
			this$0.trackInfoYear = info.year;
		}
		else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// The Shoutcast field is always cleared for items.
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio498308.access$5100(this$0);
		this$0.showingTrackInfo = true;
		Audio498308.access$5500(this$0);
		this$0.showDialog(2);
	}
}
