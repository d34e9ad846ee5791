/*
 * Fills the screen's shared track info fields from the tags read for one item, then opens the
 * track info dialog. Title and description always come from the item. A null info blanks artist,
 * album and year.
 */
package com.cydevia.lagulinkinpark;

final class Audio498308_TrackInfoListener implements TrackInfoListener {
	final Audio498308 activity;
	final AudioItem item;

	Audio498308_TrackInfoListener(final Audio498308 activity, final AudioItem audioItem)
	{
		this.activity = activity;
		this.item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// The progress dialog is removed before the fields are filled and the track info is shown.
		activity.removeDialog(Audio498308.DIALOG_GETTING_TRACK_INFO);
		activity.metadataTask = null;
		activity.trackInfoTitle = item.title;
		// Without this blanking, a null info would leave the previous track's artist, album and
		// year in the shared fields.
		if (info != null) {
			activity.trackInfoArtist = info.artist;
			activity.trackInfoAlbum = info.album;
			activity.trackInfoYear = info.year;
		}
		else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		// pendingItem and metadataTask are both cleared before the dialog opens.
		activity.pendingItem = null;
		activity.showDialog(Audio498308.DIALOG_TRACK_INFO);
	}
}
