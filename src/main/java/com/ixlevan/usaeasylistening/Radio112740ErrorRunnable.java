/*
 * Removes dialog 3 from the Radio112740 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112740ErrorRunnable
	implements Runnable
{
	final Radio112740 radio;

	Radio112740ErrorRunnable(Radio112740 radio)
	{
		this.radio = radio;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
