/*
 * Displays Radio112764's track info dialog from the AudioItem alone. Every lookup-derived field is
 * blank, and the views are updated before dialog 2 replaces dialog 3.
 */
package com.ixlevan.usaeasylistening;

final class Radio112764ShowTrackInfoRunnable implements Runnable {
	final Radio112764 radio;
	final AudioItem item;

	Radio112764ShowTrackInfoRunnable(Radio112764 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		 radio.removeDialog(3);  // if displayed
		
		 // Show info, even if incomplete.
		 radio.resetTrackInfo();
		 // The dialog is prepared right after the reset and before any field below is written.
		 radio.prepareTrackInfoDialog();
		 radio.trackTitle = item.title;  // from playlist file
		 radio.trackArtist = "";
		 radio.trackAlbum = "";
		 radio.trackYear = "";
		 radio.trackShoutcast = "";
		 radio.trackDescription = item.description;  // from playlist file
		 radio.updateTrackInfoViews();
		 radio.showingTrackInfo = true;
		 radio.showDialog(2);
	}
}
