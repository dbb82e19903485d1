/*
 * Copies the result of a track info lookup for one item into a Radio112737 activity and then shows
 * it. It removes dialog 3 and resets the activity's track info. It then fills title and
 * description from the item and artist, album and year from the result, refreshes the views and
 * shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112737TrackInfoCallback implements TrackInfoCallback {
    final Radio112737 outer;
    final AudioItem item;

    Radio112737TrackInfoCallback(Radio112737 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo track) {
        outer.removeDialog(3); // "getting track info" dialog
        outer.resetTrackInfo();

        outer.trackInfoTitle = item.title;

        // A null result still opens the dialog, with artist, album and year set to empty strings
        // so the dialog hides those sections.
        if (track != null) {
            outer.trackInfoArtist = track.artist;
            outer.trackInfoAlbum = track.album;
            outer.trackInfoYear = track.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.prepareTrackInfoDialog();
        outer.showDialog(2); // track info dialog
    }
}
