/*
 * Removes dialog 3 from the Radio112755 activity and shows a long toast saying track info could
 * not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

/**
 * TrackInfo Error Runnable when error occurs.
 */
final class Radio112755ErrorRunnable implements Runnable 
{
	final Radio112755 outer;
	Radio112755ErrorRunnable(Radio112755 outer) 
	{ 
		super(); 
		this.outer = outer;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
