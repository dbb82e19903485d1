/*
 * Handles a track-info lookup for one AudioItem. After removing dialog 3 and resetting the
 * Radio112740 fields, it takes the title and description from the item and the artist, album and
 * year from the TrackInfo, then refreshes the views and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112740TrackInfoCallback
	implements TrackInfoCallback
{
    final Radio112740 radio;
    final AudioItem item;

    Radio112740TrackInfoCallback(Radio112740 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
    	radio.removeDialog(3);
    	radio.resetTrackInfo();
    	radio.trackInfoTitle = item.title;
    	// A null TrackInfo still opens the dialog, with artist, album and year set to empty
    	// strings.
    	if (info!=null) {
        	radio.trackInfoArtist = info.artist;
        	radio.trackInfoAlbum = info.album;
        	radio.trackInfoYear = info.year;
    	}
    	else {
        	radio.trackInfoArtist = "";
        	radio.trackInfoAlbum = "";
        	radio.trackInfoYear = "";
    	}
    	radio.trackInfoShoutcast = "";
    	radio.trackInfoDescription = item.description;
    	radio.updateTrackInfoViews();
    	radio.showingTrackInfo = true;
    	radio.prepareTrackInfoDialog();
   		radio.showDialog(2);
    }
}
