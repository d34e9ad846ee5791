package com.cydevia.lagulinkinpark;

/**
 * Shows dialog 2 with only the item's title and description; every other field is blanked.
 */
final class Audio498308$18 implements Runnable {
	/*synthetic*/ final Audio498308 this$0;
	/*synthetic*/ final AudioItem val$item;

	Audio498308$18(/*synthetic*/ final Audio498308 this$0, /*synthetic*/ final AudioItem audioItem)
	{
		super();
		this.this$0 = this$0;
		this.val$item = audioItem;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		Audio498308.access$5300(this$0);
		Audio498308.access$5500(this$0);
		this$0.trackInfoTitle = val$item.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$item.description;
		Audio498308.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
