/*
 * Removes dialog 3 and shows a long unable_to_get_track_info toast when a Radio112770 track info
 * fetch fails.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112770ErrorRunnable implements Runnable {
	final Radio112770 radio;

	Radio112770ErrorRunnable(Radio112770 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
