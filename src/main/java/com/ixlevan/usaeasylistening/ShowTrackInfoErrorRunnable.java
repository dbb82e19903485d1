/*
 * Removes dialog 3 from the owner activity and shows a long toast saying track info could not be
 * fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class ShowTrackInfoErrorRunnable implements Runnable {

	final Radio112739 owner;

	ShowTrackInfoErrorRunnable(Radio112739 radio112739) {
		owner = radio112739;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, 1).show();
	}
}
