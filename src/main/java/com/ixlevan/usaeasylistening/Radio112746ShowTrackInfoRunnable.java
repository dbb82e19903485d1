/*
 * Shows track info for one item without any lookup result: dialog 3 is removed, title and
 * description come from the item, the other fields are blanked, and dialog 2 opens.
 */
package com.ixlevan.usaeasylistening;

final class Radio112746ShowTrackInfoRunnable implements Runnable {

    Radio112746ShowTrackInfoRunnable(Radio112746 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;

    }

    private final Radio112746 radio;
    private final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // Called before the fields are assigned.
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

}
