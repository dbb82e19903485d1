/*
 * Receives the fetched tags for an item and shows them, with the item's title and description, in
 * the track info dialog after dropping dialog 3.
 */
package com.ixlevan.usaeasylistening;

final class Radio112770TrackInfoCallback implements TrackInfoCallback {
	final Radio112770 radio;
	final AudioItem item;

	Radio112770TrackInfoCallback(Radio112770 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		if (info != null) {
			radio.trackInfoArtist = info.artist;
			radio.trackInfoAlbum = info.album;
			radio.trackInfoYear = info.year;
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
