package com.ixlevan.usaeasylistening;

/**
 * Shows the Track Info dialog with only the item's own title and description.
 */
final class Radio112760ShowTrackInfoRunnable implements Runnable {
	
	// The parent activity
	final Radio112760 radio;
	
	// The AudioItem whose track info is shown
	final AudioItem item;
	
	Radio112760ShowTrackInfoRunnable(Radio112760 parameter1, AudioItem item2) {
		radio = parameter1;
		item = item2;
	}

	@Override
	public void run() {
		// Remove the progress dialog (id 3)
		radio.removeDialog(3);
		radio.resetTrackInfo();
		// Here the visibility is updated before showingTrackInfo is set, in the opposite order to
		// TrackInfoReadyCallback.
		radio.prepareTrackInfoDialog();
		
    	// Fill in the fields for the Track Info panel
		radio.trackInfoTitle = item.title;
		// The chained assignment blanks all three fields, because this path has no looked-up track
		// info.
		radio.trackInfoArtist = radio.trackInfoAlbum = radio.trackInfoYear = "";
		radio.trackInfoShoutcast = "";			// Nothing from Shoutcast
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		
	    radio.showingTrackInfo = true;
	    
	    // Show the track info dialog (id 2)
		radio.showDialog(2);
	}

}
