/*
 * Hands a track info result for one AudioItem to Radio112751. It closes dialog 3 and resets the
 * lookup state. It then takes title and description from the item, and artist, album and year from
 * the TrackInfo, using empty strings when the result is null. Shoutcast is cleared, and dialog 2
 * opens after showingTrackInfo is set.
 */
package com.ixlevan.usaeasylistening;

final class Radio112751TrackInfoCallback implements TrackInfoCallback
{
    final Radio112751 radio;
    final AudioItem item;

    Radio112751TrackInfoCallback(Radio112751 radio2, AudioItem audioItem) 
    {
        this.radio = radio2;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) 
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackInfo != null) 
        {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } 
        else 
        {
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
