/*
 * Handles a track info result by closing dialog 3, resetting the radio's track fields and filling
 * them from the item and the result, then refreshing the views and showing dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class TrackInfoLoadCallback implements TrackInfoCallback {
	private final Radio112744 radio;
	private final AudioItem item;

	TrackInfoLoadCallback(final Radio112744 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// A null result leaves artist, album and year as empty strings, so no values from an
		// earlier track remain.
		if (null != trackInfo) {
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
