/*
 * Applies a track lookup result for an AudioItem to Radio112761. It removes the progress dialog,
 * fills the track info fields, refreshes the views, and then prepares and shows DIALOG_TRACK_INFO.
 */
package com.ixlevan.usaeasylistening;

final class Radio112761TrackInfoCallback implements TrackInfoCallback {
	Radio112761 radio;
	private final AudioItem item;

	Radio112761TrackInfoCallback(Radio112761 radio112761, AudioItem audioitem) {
		radio = radio112761;
		item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		radio.removeDialog(Radio112761.DIALOG_TRACK_INFO_PROGRESS);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// With a null trackinfo the three lookup fields fall back to "". The title, description
		// and empty shoutcast are the same on both branches.
		if (trackinfo != null) {
			radio.trackInfoArtist = trackinfo.artist;
			radio.trackInfoAlbum = trackinfo.album;
			radio.trackInfoYear = trackinfo.year;
		} else {
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		// Preparation happens only after all fields and views are updated.
		radio.prepareTrackInfoDialog();
		radio.showDialog(Radio112761.DIALOG_TRACK_INFO);
	}
}
