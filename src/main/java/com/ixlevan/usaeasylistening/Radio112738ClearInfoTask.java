/*
 * Runnable bound to a Radio112738 activity and an AudioItem. It removes dialog 3, resets the track
 * info, and fills in only the item's title and description with the other fields blank. It then
 * refreshes the views and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112738ClearInfoTask implements Runnable {
    private final Radio112738 owner;
    private final AudioItem item;
    Radio112738ClearInfoTask(final Radio112738 radio,final AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }
    @Override
    public final void run()
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
