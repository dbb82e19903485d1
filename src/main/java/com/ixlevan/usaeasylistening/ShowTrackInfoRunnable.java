/*
 * Swaps dialog 3 for dialog 2 on the owner, showing only the item's title and description and
 * clearing artist, album, year and shoutcast. The info is reset and the dialog prepared before the
 * fields are filled and the views updated.
 */
package com.ixlevan.usaeasylistening;

/**
 * Shows the track info dialog with only the audio item's title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {

	final AudioItem	item;

	final Radio112739 owner;

	ShowTrackInfoRunnable(Radio112739 radio112739, AudioItem aitem) {
		item = aitem;
		owner = radio112739;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackTitle = item.title;
		owner.trackArtist = "";
		owner.trackAlbum = "";
		owner.trackYear = "";
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
