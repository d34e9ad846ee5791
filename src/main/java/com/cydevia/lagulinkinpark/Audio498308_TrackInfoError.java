/*
 * Closes the track-info progress dialog and shows a long toast saying the track info could not be
 * fetched; the activity's other track-info fields are left as they are.
 */
package com.cydevia.lagulinkinpark;

import android.widget.Toast;

final class Audio498308_TrackInfoError implements Runnable {
	final Audio498308 activity;

	Audio498308_TrackInfoError(final Audio498308 activity)
	{
		this.activity = activity;
	}

	@Override
	public final void run()
	{
		// The progress dialog is closed first.
		activity.removeDialog(Audio498308.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
