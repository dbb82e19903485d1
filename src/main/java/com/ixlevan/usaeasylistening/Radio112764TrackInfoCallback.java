/*
 * Fills Radio112764's track fields from a lookup result and the AudioItem, then refreshes the
 * views and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112764TrackInfoCallback implements TrackInfoCallback {
	final Radio112764 radio;
	final AudioItem item;

	Radio112764TrackInfoCallback(Radio112764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		 radio.removeDialog(3);  // if displayed
		 radio.resetTrackInfo();
		 radio.trackTitle = item.title;
		 // The null case blanks artist, album and year. Title, description and the empty shoutcast
		 // are set the same way on both branches.
		 if (trackInfo != null) {
			 radio.trackArtist = trackInfo.artist;
			 radio.trackAlbum = trackInfo.album;
			 radio.trackYear = trackInfo.year;
		 }
		 else {
			 radio.trackArtist = "";
			 radio.trackAlbum = "";
			 radio.trackYear = "";
		 }
		 radio.trackShoutcast = "";
		 radio.trackDescription = item.description;
		 radio.updateTrackInfoViews();
		 radio.showingTrackInfo = true;
		 radio.prepareTrackInfoDialog();
		 radio.showDialog(2);
	}
}
