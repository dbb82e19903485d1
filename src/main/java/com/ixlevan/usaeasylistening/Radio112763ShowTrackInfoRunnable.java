/*
 * Shows Radio112763's track info dialog using only an AudioItem's title and description. Artist,
 * album, year and shoutcast are set to "". This class writes the trackTitle-style fields rather
 * than trackInfoTitle.
 */
package com.ixlevan.usaeasylistening;

final class Radio112763ShowTrackInfoRunnable implements Runnable
{

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        outer.resetTrackInfo();
        // prepareTrackInfoDialog is called before the fields below are written.
        outer.prepareTrackInfoDialog();
        outer.trackTitle = item.title;
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackYear = "";
        outer.trackShoutcast = "";
        outer.trackDescription = item.description;
        outer.updateTrackInfoViews();
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }

    final AudioItem item;
    final Radio112763 outer;

    Radio112763ShowTrackInfoRunnable(Radio112763 radio112763, AudioItem audioitem)
    {
        outer = radio112763;
        item = audioitem;
    }
}
