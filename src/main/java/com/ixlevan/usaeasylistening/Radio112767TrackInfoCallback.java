/*
 * Copies a track lookup result into Radio112767's track info fields, refreshes the views and swaps
 * dialog 3 for dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112767TrackInfoCallback implements TrackInfoCallback {
	Radio112767TrackInfoCallback(final Radio112767 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio112767 radio;
	final AudioItem item;

	@Override
	public final void onTrackInfo(final TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// When info is non-null, its artist, album and year are used as given. When it is null,
		// all three become "".
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
		} else {
			// item.description should get copied into trackInfoDescription below.
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// The dialog is prepared only once all fields are final.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
