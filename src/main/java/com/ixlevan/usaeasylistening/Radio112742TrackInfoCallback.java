/*
 * Fills the track-info fields of Radio112742 from a TrackInfo result plus the item's title and
 * description, then refreshes the views, marks track info as showing, and removes dialog 3 before
 * preparing and showing dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112742TrackInfoCallback implements TrackInfoCallback {
    final Radio112742 radio;

    final AudioItem item;

    Radio112742TrackInfoCallback(final Radio112742 radio, final AudioItem item) {
        this.radio = radio;
        this.item = item;
    }

    public final void onTrackInfo(TrackInfo info) {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // fill fields that TrackInfo doesn't
        radio.trackInfoTitle = item.title;
        // and those it does
        if (info != null) {
            radio.trackInfoArtist = info.artist;
            radio.trackInfoAlbum = info.album;
            radio.trackInfoYear = info.year;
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
