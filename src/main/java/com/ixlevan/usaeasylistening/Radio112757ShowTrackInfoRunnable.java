/*
 * When run, closes dialog 3 and fills the holder's track-info fields from the item's title and
 * description, with the other fields blanked. It then refreshes the views and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112757ShowTrackInfoRunnable implements Runnable
{
    final Radio112757  radio;
    final AudioItem item;
    
    Radio112757ShowTrackInfoRunnable(Radio112757 s, AudioItem item) {
        super();
        this.radio = s;
        this.item  = item;
    }
    
    @Override
    public final void run() {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // The dialog is prepared here, before the fields below are set and before showingTrackInfo
        // becomes true.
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
