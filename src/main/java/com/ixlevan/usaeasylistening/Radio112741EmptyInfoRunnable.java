/*
 * Fills the owner's track-info fields from the audio item alone, blanking artist, album, year and
 * shoutcast, then removes dialog 3 and shows dialog 2 once the views are refreshed.
 */
package com.ixlevan.usaeasylistening;

final class Radio112741EmptyInfoRunnable
	implements Runnable
{
	final Radio112741 owner;
	final AudioItem item;

	Radio112741EmptyInfoRunnable(Radio112741 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
