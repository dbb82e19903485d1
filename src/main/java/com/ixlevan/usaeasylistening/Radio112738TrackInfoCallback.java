/*
 * TrackInfo callback that removes dialog 3 and rebuilds the activity's track-info fields from the
 * stored AudioItem and the received TrackInfo. It then refreshes the views, prepares the dialog
 * and shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112738TrackInfoCallback implements TrackInfoCallback {
    private final Radio112738 owner;
    private final AudioItem item;
    Radio112738TrackInfoCallback(final Radio112738 radio, final AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo)
    {
        owner.removeDialog(3);
        owner.resetTrackInfo();
        owner.trackInfoTitle = item.title;
        // A null TrackInfo still leads to the dialog, with artist, album and year set to empty
        // strings.
        if (trackInfo != null)
        {
            owner.trackInfoArtist = trackInfo.artist;
            owner.trackInfoAlbum  = trackInfo.album;
            owner.trackInfoYear   = trackInfo.year;
        }
        else
        {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum  = "";
            owner.trackInfoYear   = "";
        }//end if info null.

        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription = item.description;
        owner.updateTrackInfoViews();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
