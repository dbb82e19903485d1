/*
 * Fills Radio112769's track info dialog with an AudioItem's title and description only, leaving
 * the other fields blank, and shows it.
 */
package com.ixlevan.usaeasylistening;

final class Radio112769ShowTrackInfoRunnable
	implements Runnable {

	@Override
	public final void run() {
		// Dialog 3 is the progress dialog, dialog 2 shows the track info.
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// The dialog is prepared before the field writes that follow.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(2);
	}

    Radio112769ShowTrackInfoRunnable(Radio112769 p1, AudioItem p2) {
    	radio = p1;
    	item = p2;
    }

	final AudioItem item;
	final Radio112769 radio;
}
