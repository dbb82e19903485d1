/*
 * Opens the track info dialog on the Radio112771 screen for an item with only its title and
 * description, leaving artist, album, year and the shoutcast field blank.
 */
package com.ixlevan.usaeasylistening;

final class Radio112771ShowTrackInfoRunnable implements Runnable {
	final Radio112771 outer;
	final AudioItem item;
    Radio112771ShowTrackInfoRunnable(Radio112771 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
    }


    @Override
    public final void run() {
     outer.removeDialog(3);
     outer.resetTrackInfo();
     outer.prepareTrackInfoDialog();
     outer.trackInfoTitle = this.item.title;
     outer.trackInfoArtist = "";
     outer.trackInfoAlbum = "";
     outer.trackInfoYear = "";
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = this.item.description;
     outer.updateTrackInfoViews();
     outer.showingTrackInfo = true;
     // Shown last, after the fields, views and flag are set.
     outer.showDialog(2);
}

}
