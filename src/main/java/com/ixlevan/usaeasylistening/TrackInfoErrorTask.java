/*
 * Runnable that clears the waiting indicator and shows a long toast saying that the track info
 * could not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class TrackInfoErrorTask implements Runnable
{
	final Radio112747 radio;
	
	
	TrackInfoErrorTask(Radio112747 radio)
	{
		this.radio = radio;
	}
	

	@Override
	public final void run()
	{
		// Remove the waiting indicator
		this.radio.removeDialog(3);
		
		// Notify the user
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
