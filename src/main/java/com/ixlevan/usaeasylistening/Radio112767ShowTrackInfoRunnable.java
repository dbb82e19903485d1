/*
 * Opens Radio112767's track info dialog with only the AudioItem's title and description, and every
 * other track field blank.
 */
package com.ixlevan.usaeasylistening;

final class Radio112767ShowTrackInfoRunnable implements Runnable {
	Radio112767ShowTrackInfoRunnable(final Radio112767 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio112767 radio;
	final AudioItem item;

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// prepareTrackInfoDialog runs before the field assignments, while the callback path runs
		// it after them.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// item.description should get copied into trackInfoDescription below.
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}
}
