/*
 * Shows the track-info dialog for one item using only the item's title and description, with
 * artist, album, year and Shoutcast left empty.
 */
package com.ixlevan.usaeasylistening;

final class Radio112743ShowTrackInfoRunnable implements Runnable {
    final Radio112743 radio;
    final AudioItem item;

    Radio112743ShowTrackInfoRunnable(Radio112743 radio112743, AudioItem audioItem) {
        this.radio = radio112743;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are set, unlike in
        // Radio112743TrackInfoCallback, where it runs after updateTrackInfoViews.
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
