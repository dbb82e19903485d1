/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast when a Radio112767 track info
 * fetch fails.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112767ErrorRunnable implements Runnable {
	Radio112767ErrorRunnable(final Radio112767 radio) {
		this.radio = radio;
	}

	final Radio112767 radio;

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
