/*
 * Copies the result of a track info lookup for one AudioItem into the Radio112750 activity's track
 * info fields and then opens the details dialog. Dialog 3 is removed and the lookup state is reset
 * first. Title and description come from the item; artist, album and year come from the TrackInfo,
 * or are empty strings when it is null. Shoutcast is blanked before showingTrackInfo is set and
 * dialog 2 is shown.
 */
package com.ixlevan.usaeasylistening;

/*
 * Class com.ixlevan.usaeasylistening.Radio112750...
 *
 * Nested class 16.
 */
final class Radio112750TrackInfoCallback implements TrackInfoCallback {

    final Radio112750 radio;

    final AudioItem item;

    Radio112750TrackInfoCallback(Radio112750 radio, AudioItem audioitem) {
        this.radio = radio;
        this.item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo) {

        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        if (trackinfo != null) {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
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
