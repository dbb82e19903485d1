/*
 * Takes the result of a track lookup for an AudioItem and writes it into the Radio112759 track
 * info fields. It then refreshes the views and shows dialog 2 in place of dialog 3.
 */
package com.ixlevan.usaeasylistening;

final class Radio112759TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio112759 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // A null result still opens the dialog. For example, a failed lookup gives artist, album
        // and year as "" while the title and description still come from the item.
        if (trackinfo != null)
        {
            radio.trackInfoArtist = trackinfo.artist;
            radio.trackInfoAlbum = trackinfo.album;
            radio.trackInfoYear = trackinfo.year;
        } else
        {
            radio.trackInfoArtist = "";
            radio.trackInfoAlbum = "";
            radio.trackInfoYear = "";
        }
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        // Every field is set before prepareTrackInfoDialog and showDialog run.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    Radio112759TrackInfoCallback(Radio112759 radio112759, AudioItem audioItem)
    {
        radio = radio112759;
        item = audioItem;
    }
}
