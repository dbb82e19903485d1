/*
 * Callback that fills the activity's track-info fields from a fetched TrackInfo and then shows the
 * dialog. Title and description always come from the item; artist, album and year come from
 * trackInfo, or are empty strings when it is null. Unlike the runnable, this one prepares the
 * dialog after the fields and views are updated.
 */
package com.ixlevan.usaeasylistening;

final class Radio112756TrackInfoLoadCallback implements TrackInfoCallback {
    private final AudioItem item;
    final Radio112756 radio;

    Radio112756TrackInfoLoadCallback(Radio112756 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        if (trackInfo != null) {
            this.radio.trackInfoArtist = trackInfo.artist;
            this.radio.trackInfoAlbum = trackInfo.album;
            this.radio.trackInfoYear = trackInfo.year;
        } else {
            this.radio.trackInfoArtist = "";
            this.radio.trackInfoAlbum = "";
            this.radio.trackInfoYear = "";
        }
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.prepareTrackInfoDialog();
        this.radio.showDialog(2);
    }
}
