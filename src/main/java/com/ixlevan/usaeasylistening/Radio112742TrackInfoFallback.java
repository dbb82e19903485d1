/*
 * Runnable that removes dialog 3, resets and prepares the track-info dialog, fills only the title
 * and description from the item, blanks the other fields, refreshes the views, marks track info as
 * showing and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112742TrackInfoFallback implements Runnable {
	final Radio112742 radio;
	final AudioItem item;

	Radio112742TrackInfoFallback(final Radio112742 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public final void run() {

		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		// fill title and description, leave the rest blank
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
