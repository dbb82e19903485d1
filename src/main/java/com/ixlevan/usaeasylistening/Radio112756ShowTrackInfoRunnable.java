/*
 * Runnable that shows the track-info dialog for one item using only the item's title and
 * description, with artist, album, year and shoutcast set to empty strings; the dialog is prepared
 * before the fields are filled and shown last.
 */
package com.ixlevan.usaeasylistening;

final class Radio112756ShowTrackInfoRunnable implements Runnable {
    private final AudioItem item;
    final Radio112756 radio;

    Radio112756ShowTrackInfoRunnable(Radio112756 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void run() {
        this.radio.removeDialog(3);
        this.radio.resetTrackInfo();
        this.radio.prepareTrackInfoDialog();
        this.radio.trackInfoTitle = this.item.title;
        this.radio.trackInfoArtist = "";
        this.radio.trackInfoAlbum = "";
        this.radio.trackInfoYear = "";
        this.radio.trackInfoShoutcast = "";
        this.radio.trackInfoDescription = this.item.description;
        this.radio.updateTrackInfoViews();
        // Marked as showing before showDialog is called.
        this.radio.showingTrackInfo = true;
        this.radio.showDialog(2);
    }
}
