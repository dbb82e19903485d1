/*
 * Applies a track lookup result to Radio112763's trackTitle-style fields, updates the views and
 * replaces dialog 3 with dialog 2.
 */
package com.ixlevan.usaeasylistening;

// show track info
final class Radio112763TrackInfoCallback implements com.ixlevan.usaeasylistening.TrackInfoCallback
{
    final Radio112763 outer;
    final AudioItem item;

    Radio112763TrackInfoCallback(Radio112763 radio112763, AudioItem audioitem)
    {
        outer = radio112763;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo info)
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        outer.trackTitle = item.title;
        // When info is null, artist, album and year are blanked rather than left as they were, and
        // the dialog is still shown.
        if (info != null)
        {
            outer.trackArtist = info.artist;
            outer.trackAlbum = info.album;
            outer.trackYear = info.year;
        } else
        {
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
        }
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        // The dialog is prepared after showingTrackInfo is set and all fields hold their new
        // values.
        outer.prepareTrackInfoDialog();
        outer.showDialog(2);
    }
}
