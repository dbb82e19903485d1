package com.ixlevan.usaeasylistening;

/*
 * Class com.ixlevan.usaeasylistening.Radio112750...
 *
 * Nested class 17...
 */
final class Radio112750ShowTrackInfoRunnable implements Runnable {

    final Radio112750 radio;

    final AudioItem item;

    Radio112750ShowTrackInfoRunnable(Radio112750 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void run() {

        // Same outcome as a null TrackInfo in Radio112750TrackInfoCallback: dialog 3 is removed, artist, album,
        // year and Shoutcast are emptied, and title and description come from the item.
        radio.removeDialog(3);

        radio.resetTrackInfo();
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        // Called after the fields are assigned so it shows the new values.
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;

        radio.showDialog(2);
    }
}
