/*
 * Writes a track lookup result for an AudioItem into Radio112762. It then updates the views and
 * switches from dialog 3 to dialog 2, preparing the dialog only after all fields are set.
 */
package com.ixlevan.usaeasylistening;

final class Radio112762TrackInfoCallback implements TrackInfoCallback {
	final Radio112762 radio;
	final AudioItem item;

	Radio112762TrackInfoCallback(Radio112762 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);

		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null trackInfo yields "" for artist, album and year, so the dialog still opens with
		// the item title and description.
		if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;

		radio.updateTrackInfoViews();

		radio.showingTrackInfo = true;
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);

	}
}
