/*
 * Opens dialog 2 for an item using only its title and description, blanking the artist, album,
 * year and shoutcast fields. The fields are set before updateTrackInfoViews, and showingTrackInfo
 * is set before showDialog.
 */
package com.ixlevan.usaeasylistening;

final class Radio112740ShowTrackInfoRunnable
	implements Runnable
{
	final Radio112740 radio;
	final AudioItem item;

	Radio112740ShowTrackInfoRunnable(Radio112740 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run()
	{
		radio.removeDialog(3);
		radio.resetTrackInfo();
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
}
