/*
 * Opens the track info dialog for an item using only its title and description, after removing
 * dialog 3 and resetting the screen's track info state.
 */
package com.ixlevan.usaeasylistening;

final class Radio112770ShowTrackInfoRunnable implements Runnable {
	final Radio112770 radio;
	final AudioItem item;

	Radio112770ShowTrackInfoRunnable(Radio112770 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// The dialog is prepared here, before the fields are filled, whereas the callback variant
		// prepares it after updating the views.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Dialog 2 is shown last, once every field and view has been filled.
		radio.showDialog(2);
	}
}
