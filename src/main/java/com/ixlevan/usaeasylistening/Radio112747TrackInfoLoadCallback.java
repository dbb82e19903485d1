/*
 * Callback for a track-info lookup that fills Radio112747's track-info fields from the AudioItem
 * and the TrackInfo, if any, refreshes the views, and then shows the track-info dialog.
 */
package com.ixlevan.usaeasylistening;

final class Radio112747TrackInfoLoadCallback implements TrackInfoCallback
{

	final Radio112747 radio;
	
	final AudioItem item;

	
	Radio112747TrackInfoLoadCallback(Radio112747 radio, AudioItem item)
	{
		this.radio = radio;
		
		this.item = item;
	}
	
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		// Remove the waiting indicator
		this.radio.removeDialog(3);
		
		this.radio.resetTrackInfo();
		
		this.radio.trackInfoTitle = item.title;
		
		// A null TrackInfo leaves artist, album and year as empty strings; the title and
		// description always come from the item.
		if (trackInfo != null)
		{
			this.radio.trackInfoArtist = trackInfo.artist;
			
			this.radio.trackInfoAlbum = trackInfo.album;
			
			this.radio.trackInfoYear = trackInfo.year;
		}
		else
		{
			this.radio.trackInfoArtist = "";
			
			this.radio.trackInfoAlbum = "";
			
			this.radio.trackInfoYear = "";
		}
		
		this.radio.trackInfoShoutcast = "";
		
		this.radio.trackInfoDescription = item.description;
		
		this.radio.updateTrackInfoViews();
		
		// The fields and views are filled before prepareTrackInfoDialog and showDialog run.
		this.radio.showingTrackInfo = true;
		
		this.radio.prepareTrackInfoDialog();
		
		// Show the track info dialog
		this.radio.showDialog(2);
	}
}
