/*
 * Shows Radio112768's track info dialog from the AudioItem alone. The title and description are
 * copied, the remaining fields are blanked, and the views are updated before dialog 2 opens.
 */
package com.ixlevan.usaeasylistening;

final class Radio112768ShowTrackInfoRunnable implements Runnable {
	
	final Radio112768 radio;
	final AudioItem item;
	
	
	Radio112768ShowTrackInfoRunnable(Radio112768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
	
		// Close the progress dialog
		radio.removeDialog(3);
	
		radio.resetTrackInfo();
	
		// Create the track info dialog
		radio.prepareTrackInfoDialog();
		// These assignments follow prepareTrackInfoDialog, the reverse of the order in the
		// callback.
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
	
		// Show the dialog
		radio.showDialog(2);
	}
}
