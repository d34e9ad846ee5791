package com.cydevia.lagulinkinpark;

import android.widget.Toast;

final class Audio498308$19 implements Runnable {
	/*synthetic*/ final Audio498308 this$0;

	Audio498308$19(/*synthetic*/ final Audio498308 this$0)
	{
		super();
		this.this$0 = this$0;
	}

	@Override
	public final void run()
	{
		this$0.removeDialog(3);
		// Dialog 3 is closed first. A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this$0, R.string.unable_to_get_track_info, 1).show();
	}
}
