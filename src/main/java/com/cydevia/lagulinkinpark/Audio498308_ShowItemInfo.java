package com.cydevia.lagulinkinpark;

/**
 * Shows the track info dialog with only the item's title and description; every other field is
 * blanked.
 */
final class Audio498308_ShowItemInfo implements Runnable {
	final Audio498308 activity;
	final AudioItem item;

	Audio498308_ShowItemInfo(final Audio498308 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void run()
	{
		activity.removeDialog(Audio498308.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.pendingItem = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(Audio498308.DIALOG_TRACK_INFO);
	}
}
