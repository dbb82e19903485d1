/*
 * Shows the track-info dialog for one item using only the item's title and description; artist,
 * album, year and Shoutcast are set to empty strings.
 */
package com.ixlevan.usaeasylistening;

final class Radio112745ShowTrackInfoRunnable implements Runnable {
    Radio112745ShowTrackInfoRunnable(Radio112745 radio112745, com.ixlevan.usaeasylistening.AudioItem audioItem) {
        radio = radio112745;
        item = audioItem;
    }

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // The fields are set after prepareTrackInfoDialog, and showingTrackInfo becomes true just
        // before dialog 2 is shown.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    final Radio112745 radio;
    final com.ixlevan.usaeasylistening.AudioItem item;
}
