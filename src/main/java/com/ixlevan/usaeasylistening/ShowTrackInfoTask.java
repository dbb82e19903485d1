/*
 * Runnable that shows the track-info dialog with only the item's title and description; artist,
 * album, year and shoutcast are cleared to empty strings.
 */
package com.ixlevan.usaeasylistening;

final class ShowTrackInfoTask implements Runnable
{
	final Radio112747 radio;
	
	final AudioItem item;
	
	
	ShowTrackInfoTask(Radio112747 radio, AudioItem item)
	{
		this.radio = radio;
		
		this.item = item;
	}
	

	@Override
	public final void run() 
	{
		// Remove the waiting indicator
		this.radio.removeDialog(3);
		
		this.radio.resetTrackInfo();
		
		// The dialog is prepared here before the fields are set, which is the reverse of
		// Radio112747TrackInfoLoadCallback's order.
		this.radio.prepareTrackInfoDialog();
		
		this.radio.trackInfoTitle = this.item.title;
		
		this.radio.trackInfoArtist = "";
		
		this.radio.trackInfoAlbum = "";
		
		this.radio.trackInfoYear = "";
		
		this.radio.trackInfoShoutcast = "";
		
		this.radio.trackInfoDescription = this.item.description;
		
		this.radio.updateTrackInfoViews();
		
		this.radio.showingTrackInfo = true;
		
		// Show the track info dialog
		this.radio.showDialog(2);
	}
}
