package com.ixlevan.usaeasylistening;

final class Radio112751ShowTrackInfoRunnable implements Runnable
{
    final Radio112751 radio;
    final AudioItem item;

    Radio112751ShowTrackInfoRunnable(Radio112751 radio2, AudioItem audioItem) 
    {
        this.radio = radio2;
        this.item = audioItem;
    }

    /**
     * Same fields as onTrackInfo with no track info, but prepareTrackInfoDialog runs before the fields are
     * set, not after showingTrackInfo.
     */
    @Override
    public final void run() 
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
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
