package com.ixlevan.usaeasylistening;

// Update the Now Playing info and dialog fields with the track information that was found
final class TrackInfoReadyCallback implements TrackInfoCallback {
	
	// The parent activity
	final Radio112760 radio;
	
	// The AudioItem whose track info was looked up
	final AudioItem item;
	
	TrackInfoReadyCallback(Radio112760 parameter1, AudioItem item2) {
		radio = parameter1;
		item = item2;
	}

	@Override
	public void onTrackInfo(TrackInfo trackInfo) {
		
		// Remove the progress dialog (id 3)
		radio.removeDialog(3);
		// The progress dialog is removed before the fields are filled, so it never covers the
		// Track Info dialog.
		radio.resetTrackInfo();
		
    	// Fill in the fields for the Track Info panel
		radio.trackInfoTitle = item.title;
	    if (trackInfo != null) {
			radio.trackInfoArtist = trackInfo.artist;
		    radio.trackInfoAlbum = trackInfo.album;
		    radio.trackInfoYear = trackInfo.year;
	    } else {
			// Without track info, artist, album and year are blank; the title and description
			// still come from the item.
			radio.trackInfoArtist = radio.trackInfoAlbum
					= radio.trackInfoYear = "";
	    }
	    radio.trackInfoShoutcast = "";			// Nothing from Shoutcast
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		
	    // The flag is set before the visibility update runs, then dialog 2 is shown.
	    radio.showingTrackInfo = true;
    	radio.prepareTrackInfoDialog();
    	// Show the track info dialog (id 2)
    	radio.showDialog(2);
	}

}
