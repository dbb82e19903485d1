/*
 * Callback for a track-info lookup on one AudioItem. It closes dialog 3 and copies the item's
 * title and description, plus any returned artist, album and year, into the holder's fields. It
 * then refreshes the views and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112757TrackInfoCallback implements TrackInfoCallback
{
    final Radio112757  radio;
    final AudioItem item;
    
    Radio112757TrackInfoCallback(Radio112757 s, AudioItem item) {
        super();
        this.radio = s;
        this.item  = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result leaves artist, album and year as empty strings, so the dialog still opens
        // with just the title and description.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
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
