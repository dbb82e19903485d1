/*
 * Turns a track lookup result for an AudioItem into Radio112769's track info fields and shows the
 * track info dialog.
 */
package com.ixlevan.usaeasylistening;

final class Radio112769TrackInfoCallback
	implements TrackInfoCallback {
	
	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		radio.trackInfoTitle = item.title;
		// When info is null, the dialog still opens with blank artist, album and year.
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
		// prepareTrackInfoDialog runs only after every field and showingTrackInfo are updated.
		radio.prepareTrackInfoDialog();
		radio.showDialog(2);
	}

    Radio112769TrackInfoCallback(Radio112769 p1, AudioItem p2) {
    	radio = p1;
    	item = p2;
    }

	final AudioItem item;
	final Radio112769 radio;
}
