/*
 * Fills Radio112768's track info fields from a lookup result and the AudioItem, then updates the
 * views and opens dialog 2 in place of dialog 3.
 */
package com.ixlevan.usaeasylistening;

final class Radio112768TrackInfoCallback implements TrackInfoCallback {
	
	final Radio112768 radio;
	final AudioItem item;
	
	
	Radio112768TrackInfoCallback(Radio112768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {

		// Close the progress dialog
		radio.removeDialog(3);

		radio.resetTrackInfo();
		
		// Create the track info dialog
		radio.trackInfoTitle = item.title;
		// A null trackInfo does not stop the dialog. Artist, album and year become "", and the
		// item still supplies title and description.
		if(trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
			radio.trackInfoAlbum = trackInfo.album;
			radio.trackInfoYear = trackInfo.year;
		}
		else{
			radio.trackInfoArtist = "";
			radio.trackInfoAlbum = "";
			radio.trackInfoYear = "";
		}
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;

		// Show the dialog
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}
}
