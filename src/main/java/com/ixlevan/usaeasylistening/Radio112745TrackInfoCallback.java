/*
 * Fills the stored Radio112745's track info fields for one AudioItem from a TrackInfo result, then
 * shows dialog 2. Title and description come from the item, the rest from the result.
 */
package com.ixlevan.usaeasylistening;

final class Radio112745TrackInfoCallback implements com.ixlevan.usaeasylistening.TrackInfoCallback {
    Radio112745TrackInfoCallback(Radio112745 radio112745, com.ixlevan.usaeasylistening.AudioItem audioItem) {
        radio = radio112745;
        item = audioItem;
    }

    @Override
    public final void onTrackInfo(com.ixlevan.usaeasylistening.TrackInfo trackInfo) {
        // Dismisses dialog 3 before dialog 2 is shown with the result.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result sets artist, album and year to empty strings rather than null.
        if (trackInfo != null) {
            radio.trackInfoArtist = trackInfo.artist;
            radio.trackInfoAlbum = trackInfo.album;
            radio.trackInfoYear = trackInfo.year;
        } else {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        // Always blank on this path.
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        // The flag is set first, so it is already true when prepareTrackInfoDialog and
        // showDialog(2) run.
        radio.showingTrackInfo = true;
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    final Radio112745 radio;
    final com.ixlevan.usaeasylistening.AudioItem item;
}
