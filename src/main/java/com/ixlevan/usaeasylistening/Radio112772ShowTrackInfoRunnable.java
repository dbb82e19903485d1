/*
 * Opens the track info dialog on the Radio112772 screen with the item's title and description
 * only; the tag and shoutcast fields are set to empty strings before the views are updated.
 */
package com.ixlevan.usaeasylistening;

final class Radio112772ShowTrackInfoRunnable
  implements Runnable
{
  final Radio112772 radio;
  final AudioItem item;

  Radio112772ShowTrackInfoRunnable(Radio112772 radio1, AudioItem audioitem)
  {
    radio = radio1;
    item = audioitem;
  }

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
