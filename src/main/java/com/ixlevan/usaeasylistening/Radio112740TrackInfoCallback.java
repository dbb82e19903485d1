package com.ixlevan.usaeasylistening;

final class Radio112740TrackInfoCallback
	implements TrackInfoListener
{
    final Radio112740 radio;
    final AudioItem item;

    Radio112740TrackInfoCallback(Radio112740 radio, AudioItem item)
    {
    	this.radio = radio;
    	this.item = item;
    }

    /**
     * Replaces dialog 3 with dialog 2. When info is null, artist, album and genre are shown blank.
     */
    @Override
    public final void onTrackInfo(TrackInfo info)
    {
    	radio.removeDialog(3);
    	radio.clearTrackInfo();
    	radio.trackTitle = item.title;
    	if (info!=null) {
        	radio.trackArtist = info.artist;
        	radio.trackAlbum = info.album;
        	radio.trackGenre = info.genre;
    	}
    	else {
        	radio.trackArtist = "";
        	radio.trackAlbum = "";
        	radio.trackGenre = "";
    	}
    	radio.trackComment = "";
    	radio.trackDescription = item.description;
    	radio.updateTrackInfoViews();
    	radio.trackInfoAvailable = true;
    	radio.prepareTrackInfoDialog();
   		radio.showDialog(2);
    }
}
