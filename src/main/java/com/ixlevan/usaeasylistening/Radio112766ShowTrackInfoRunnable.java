/*
 * Shows Radio112766's track info dialog based only on an AudioItem. Title and description come
 * from the item, and artist, album, year and shoutcast are blank.
 */
package com.ixlevan.usaeasylistening;

final class Radio112766ShowTrackInfoRunnable implements Runnable {
	final Radio112766 radio;
	final AudioItem item;
	
	Radio112766ShowTrackInfoRunnable(Radio112766 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		this.radio.removeDialog(3);
		this.radio.resetTrackInfo();
		// On this path the dialog is prepared before the fields are written.
		this.radio.prepareTrackInfoDialog();
		this.radio.trackInfoTitle = this.item.title;
		this.radio.trackInfoArtist = "";
		this.radio.trackInfoAlbum = "";
		this.radio.trackInfoYear = "";
		this.radio.trackInfoShoutcast = "";
		this.radio.trackInfoDescription = this.item.description;
		this.radio.updateTrackInfoViews();
		this.radio.showingTrackInfo = true;
		this.radio.showDialog(2);
	}
}
