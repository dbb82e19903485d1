/*
 * Handles a track-info result for one AudioItem on Radio112758. It closes dialog 3, then resets
 * and refills the track-info fields from the item and the optional TrackInfo. Finally it refreshes
 * the views, marks track info as showing and opens dialog 2.
 */
package com.ixlevan.usaeasylistening;

// Referenced classes of package com.ixlevan.usaeasylistening:
//            Radio112758, TrackInfoCallback, TrackInfo, AudioItem

final class Radio112758TrackInfoCallback
    implements TrackInfoCallback
{

    final Radio112758 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        radio.removeDialog(3);
        radio.resetTrackInfo();
        radio.trackInfoTitle = item.title;
        // With no TrackInfo, artist, album and year become empty strings rather than null; the
        // shoutcast field is blanked in both cases.
        if(ti != null)
        {
            radio.trackInfoArtist = ti.artist;
            radio.trackInfoAlbum = ti.album;
            radio.trackInfoYear = ti.year;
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
        // Unlike Radio112758ShowTrackInfoRunnable, prepareTrackInfoDialog runs after showingTrackInfo is set to true.
        radio.prepareTrackInfoDialog();
        radio.showDialog(2);
    }

    Radio112758TrackInfoCallback(Radio112758 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
