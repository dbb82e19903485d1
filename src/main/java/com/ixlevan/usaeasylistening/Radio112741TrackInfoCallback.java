/*
 * Takes the fetched track info for one item, fills the owner's fields with its artist, album and
 * year, or with empty strings when none arrived, refreshes the views, and then shows dialog 2
 * after removing dialog 3.
 */
package com.ixlevan.usaeasylistening;

final class Radio112741TrackInfoCallback
	implements TrackInfoCallback
{
	final Radio112741 owner;
	final AudioItem item;

	Radio112741TrackInfoCallback(Radio112741 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackInfoTitle = item.title;

		if(trackInfo != null)
		{
			owner.trackInfoArtist = trackInfo.artist;
			owner.trackInfoAlbum = trackInfo.album;
			owner.trackInfoYear = trackInfo.year;
		}
		else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}

		// Shoutcast is always blank here, and the description always comes from the item rather
		// than from trackInfo.
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
