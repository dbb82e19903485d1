/*
 * Shows dialog 2 with only the item's title and description and blanks the other track-info
 * fields; unlike the callback, it calls prepareTrackInfoDialog before setting the fields.
 */
package com.ixlevan.usaeasylistening;

/**
 * TrackInfo Runnable when info
 */
final class Radio112755TrackInfoRunnable implements Runnable 
{
	final AudioItem item;
	final Radio112755 outer;
	
	Radio112755TrackInfoRunnable(Radio112755 outer, AudioItem item) 
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void run()
	{
		outer.removeDialog(3);
		outer.resetTrackInfo();
		outer.prepareTrackInfoDialog();

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		outer.updateTrackInfoViews();
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
