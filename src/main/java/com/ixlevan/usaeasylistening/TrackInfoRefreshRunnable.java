/*
 * Shows dialog 2 for the item with only its title and description filled in, after closing dialog
 * 3 and clearing all other track fields.
 */
package com.ixlevan.usaeasylistening;

final class TrackInfoRefreshRunnable implements Runnable {
	private final Radio112744 radio;
	private final AudioItem item;

	TrackInfoRefreshRunnable(final Radio112744 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Unlike TrackInfoLoadCallback, the dialog is prepared before the fields are filled.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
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
