/*
 * Opens track info dialog 2 from the item's own title and description after removing progress
 * dialog 3. Artist, album, year and the Shoutcast text are blanked.
 */
package com.ixlevan.usaeasylistening;

final class Radio112737ShowTrackInfoRunnable implements Runnable {
    final Radio112737 outer;
    final AudioItem item;

    Radio112737ShowTrackInfoRunnable(Radio112737 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // "getting track info" dialog
        outer.resetTrackInfo();

        // The dialog is prepared before the fields are filled, whereas
        // Radio112737TrackInfoCallback prepares it after updating the views.
        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2); // track info dialog
    }
}
