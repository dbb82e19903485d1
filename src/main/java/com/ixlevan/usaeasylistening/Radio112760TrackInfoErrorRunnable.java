package com.ixlevan.usaeasylistening;

import android.widget.Toast;

/**
 * Remove the progress dialog and show a longer-duration Toast message to notify the user that no track information
 * could be retrieved.
 */
final class Radio112760TrackInfoErrorRunnable implements Runnable {
	
	// The parent activity
	final Radio112760 radio;
	
	Radio112760TrackInfoErrorRunnable(Radio112760 parameter1) {
		radio = parameter1;
	}

	@Override
	public void run() {
		// Remove the progress dialog (id 3)
		radio.removeDialog(3);
		
		// Dialog 3 has already been removed, so the toast is the only sign that the lookup failed.
		Toast.makeText(radio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

}
