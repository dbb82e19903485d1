/*
 * Removes dialog 3 from the activity, then shows a long toast saying that the track info could not
 * be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112766ErrorRunnable implements Runnable {
	final Radio112766 radio;
	
	Radio112766ErrorRunnable(Radio112766 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		// A duration of 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
