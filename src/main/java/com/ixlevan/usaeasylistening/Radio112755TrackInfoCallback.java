/*
 * Fills the activity's track-info fields from the item and a looked-up TrackInfo, refreshes the
 * views, then swaps dialog 3 for dialog 2.
 */
package com.ixlevan.usaeasylistening;

/**
 * TrackInfo callback when user presses Track Info Button.
 */
final class Radio112755TrackInfoCallback implements TrackInfoCallback
{
	final AudioItem item;
	final Radio112755 outer;
	
	Radio112755TrackInfoCallback(Radio112755 outer, AudioItem item) 
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) 
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.trackInfoTitle = item.title;
		// A null info blanks artist, album and year so values from an earlier lookup are not
		// shown; title and description always come from the item.
		if(info != null) 
		{
			outer.trackInfoArtist = info.artist;
			outer.trackInfoAlbum = info.album;
			outer.trackInfoYear = info.year;
		} 	
		else 
		{	
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.prepareTrackInfoDialog();
		outer.showDialog(2);
	}
}
