/*
 * Removes dialog 3 from the activity and shows a long toast saying that the track info could not
 * be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112769ErrorRunnable
	implements Runnable {

	@Override
	public final void run() {
		radio.removeDialog(3);
		// A duration of 1 equals Toast.LENGTH_LONG.
		Toast.makeText(radio, R.string.unable_to_get_track_info,
						Toast.LENGTH_LONG).show();
	}

    Radio112769ErrorRunnable(Radio112769 p1)
    {
      radio = p1;
    }

	final Radio112769 radio;
}
