/*
 * Responds to a failed track info fetch for Radio112764 by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112764ErrorRunnable implements Runnable {
	final Radio112764 radio;

	Radio112764ErrorRunnable(Radio112764 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);  // if displayed
		Toast.makeText(
			radio,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG)
		.show(); 
	}
}
