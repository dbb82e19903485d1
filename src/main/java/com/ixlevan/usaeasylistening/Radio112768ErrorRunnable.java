/*
 * Handles a failed Radio112768 track info fetch by removing dialog 3 and showing a long
 * unable_to_get_track_info toast.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112768ErrorRunnable implements Runnable {
	
	final Radio112768 radio;
	
	
	Radio112768ErrorRunnable(Radio112768 radio) {
		this.radio = radio;
	}

	@Override
	public final void run() {
		// Dismiss the wait dialog
		radio.removeDialog(3);
	
		// Show a toast
		Toast.makeText(radio, R.string.unable_to_get_track_info, 
				Toast.LENGTH_LONG).show();
	}
}
