package com.ixlevan.usaeasylistening;

/**
 * Shows track info for one item without a lookup. Only the item's title and description are
 * filled, and every other field is blanked.
 */
final class Radio112757$17 implements Runnable
{
    final Radio112757  s$0;
    final AudioItem item;
    
    Radio112757$17(Radio112757 s, AudioItem item) {
        super();
        this.s$0 = s;
        this.item  = item;
    }
    
    @Override
    public final void run() {
        s$0.removeDialog(3);
        s$0.resetTrackInfo();
        // Progress is hidden and then restarted for the new display.
        s$0.prepareTrackInfoDialog();
        s$0.trackInfoTitle = item.title;
        s$0.trackInfoArtist = "";
        s$0.trackInfoAlbum = "";
        s$0.trackInfoYear = "";
        s$0.trackInfoShoutcast = "";
        s$0.trackInfoDescription = item.description;
        s$0.updateTrackInfoViews();
        s$0.showingTrackInfo = true;
        s$0.showDialog(2);
    }
}
