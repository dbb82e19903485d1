/*
 * Removes dialog 3 from the held Radio112762, then reports the failed track info lookup with a
 * long toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112762ErrorRunnable implements Runnable {
	final Radio112762 radio;

	Radio112762ErrorRunnable(Radio112762 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
