/*
 * Reacts to a failed track info fetch by removing the DIALOG_TRACK_INFO_PROGRESS dialog and
 * showing a long toast with unable_to_get_track_info.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112761ErrorRunnable implements Runnable {
	Radio112761 radio;

	Radio112761ErrorRunnable(Radio112761 radio112761) {
		radio = radio112761;
	}

	@Override
	public final void run() {
		radio.removeDialog(Radio112761.DIALOG_TRACK_INFO_PROGRESS);
		android.widget.Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
