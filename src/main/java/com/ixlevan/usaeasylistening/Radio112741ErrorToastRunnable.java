/*
 * Removes the owner's dialog 3 and shows a long toast saying the track info could not be fetched.
 */
package com.ixlevan.usaeasylistening;

import android.widget.Toast;

final class Radio112741ErrorToastRunnable
	implements Runnable
{
	final Radio112741 owner;

	Radio112741ErrorToastRunnable(Radio112741 owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG)
				.show();
	}

}
