/*
 * Fills the Radio112759 track info fields from one AudioItem alone and opens dialog 2. Title and
 * description come from the item, and artist, album, year and shoutcast are blank strings.
 */
package com.ixlevan.usaeasylistening;

final class Radio112759ShowTrackInfoRunnable
    implements Runnable
{

    final Radio112759 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // On this path prepareTrackInfoDialog runs before the fields are assigned, while the
        // callback path assigns them first.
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

    Radio112759ShowTrackInfoRunnable(Radio112759 radio112759, AudioItem audioItem)
    {
        radio = radio112759;
        item = audioItem;
    }
}
