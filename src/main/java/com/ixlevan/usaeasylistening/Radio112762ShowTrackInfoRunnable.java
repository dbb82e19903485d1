/*
 * Opens the Radio112762 track info dialog from an AudioItem's own data when no lookup result is
 * used. It removes dialog 3, resets the fields, copies the item title and description, blanks the
 * other fields, updates the views, and then prepares and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112762ShowTrackInfoRunnable implements Runnable {
	final Radio112762 radio;
	final AudioItem item;

	Radio112762ShowTrackInfoRunnable(Radio112762 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		// Saved after all fields are set, so the saved state holds the shown values.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

	}
}
