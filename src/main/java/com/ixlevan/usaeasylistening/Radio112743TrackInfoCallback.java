/*
 * Fills the radio's track-info fields for one item from a looked-up TrackInfo and then shows
 * dialog 2. Title and description come from the item in both branches, while artist, album and
 * year come from the TrackInfo.
 */
package com.ixlevan.usaeasylistening;

final class Radio112743TrackInfoCallback implements TrackInfoCallback {
    final Radio112743 radio;
    final AudioItem item;

    Radio112743TrackInfoCallback(Radio112743 radio112743, AudioItem audioItem) {
        this.radio = radio112743;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.trackInfoTitle = this.item.title;
        // A null TrackInfo gives empty artist, album and year, the same field values that
        // Radio112743ShowTrackInfoRunnable sets.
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
