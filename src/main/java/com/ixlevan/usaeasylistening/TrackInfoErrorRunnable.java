/*
 * Closes dialog 3 on the given Radio112744 and shows a long toast saying the track info could not
 * be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable {
	private final Radio112744 radio;

	TrackInfoErrorRunnable(final Radio112744 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
