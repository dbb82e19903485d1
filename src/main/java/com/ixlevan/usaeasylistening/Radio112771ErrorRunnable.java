/*
 * Drops dialog 3 and tells the user, in a long toast, that the track info could not be had.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112771ErrorRunnable implements Runnable {
	final Radio112771 outer;
	
    Radio112771ErrorRunnable(Radio112771 outer) {
	    this.outer = outer;
    }


    @Override
    public final void run() {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}

}
