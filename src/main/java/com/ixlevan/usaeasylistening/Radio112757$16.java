package com.ixlevan.usaeasylistening;

/**
 * Fills the track info fields for one item from the lookup result, then shows dialog 2.
 */
final class Radio112757$16 implements TrackInfoCallback
{
    final Radio112757  s$0;
    final AudioItem item;
    
    Radio112757$16(Radio112757 s, AudioItem item) {
        super();
        this.s$0 = s;
        this.item  = item;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        s$0.removeDialog(3);
        s$0.resetTrackInfo();
        s$0.trackInfoTitle = item.title;
        // A null result blanks artist, album and year, so values from an earlier track are not
        // shown.
        if (trackInfo != null) {
            s$0.trackInfoArtist = trackInfo.artist;
            s$0.trackInfoAlbum = trackInfo.album;
            s$0.trackInfoYear = trackInfo.year;
        } else {
            s$0.trackInfoArtist = "";
            s$0.trackInfoAlbum = "";
            s$0.trackInfoYear = "";
        }
        s$0.trackInfoShoutcast = "";
        s$0.trackInfoDescription = item.description;
        // All fields must be set before updateTrackInfo and showDialog(2) read them.
        s$0.updateTrackInfoViews();
        s$0.showingTrackInfo = true;
        s$0.prepareTrackInfoDialog();
        s$0.showDialog(2);
    }
}
