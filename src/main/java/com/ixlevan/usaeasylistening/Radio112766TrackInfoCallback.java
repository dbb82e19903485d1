/*
 * Handles a track info lookup for one audio item by filling the activity's track info fields.
 * Artist, album and year come from the result, or are empty strings when it is null. Title and
 * description come from the item.
 */
package com.ixlevan.usaeasylistening;

final class Radio112766TrackInfoCallback implements TrackInfoCallback {
	final Radio112766 radio;
	final AudioItem item;
	
	Radio112766TrackInfoCallback(Radio112766 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		// Dialog 3 is removed before the fields are reset and dialog 2 is shown.
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		this.radio.trackInfoTitle = this.item.title;
		if (info != null) {
			this.radio.trackInfoArtist = info.artist;
			this.radio.trackInfoAlbum = info.album;
			this.radio.trackInfoYear = info.year;
		} else {
			this.radio.trackInfoArtist = "";
			this.radio.trackInfoAlbum = "";
			this.radio.trackInfoYear = "";
		}

		// Cleared whatever the result holds, so no Shoutcast text from an earlier display is
		// shown.
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.prepareTrackInfoDialog();
		this.radio.showDialog(2);
	}
}
