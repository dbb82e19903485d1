package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112761$18 implements Runnable {
	Radio112761 this$0;

	Radio112761$18(Radio112761 radio112761) {
		this$0 = radio112761;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		// Toast.makeText needs a thread with a Looper, so this must run on the UI thread.
		android.widget.Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
