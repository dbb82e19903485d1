/*
 * Turns a track-info lookup for one item into the radio's track-info fields and shows dialog 2,
 * after removing dialog 3 and resetting the old values. Title and description come from the item;
 * artist, album and year come from the TrackInfo when there is one.
 */
package com.ixlevan.usaeasylistening;

// Anonymous class with access to outer class.
final class Radio112746TrackInfoCallback implements TrackInfoCallback {

    Radio112746TrackInfoCallback(Radio112746 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;

    }

    private final Radio112746 radio;
    private final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        radio.removeDialog(3);
        radio.resetTrackInfo();

        radio.trackInfoTitle = item.title;
        // With a null TrackInfo the three fields become empty strings, and Shoutcast is emptied in
        // both cases.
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
        // Here prepareTrackInfoDialog runs after the fields are filled. Radio112746ShowTrackInfoRunnable calls it before.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

}
