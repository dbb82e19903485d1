/*
 * Shows the tags fetched for an item in the Radio112772 screen's track info dialog, beside the
 * item's title and description, after removing dialog 3 and resetting the track info.
 */
package com.ixlevan.usaeasylistening;

final class Radio112772TrackInfoCallback
  implements TrackInfoCallback
{
  final Radio112772 radio;
  final AudioItem item;

  Radio112772TrackInfoCallback(Radio112772 radio1, AudioItem audioitem)
  {
    radio = radio1;
    item = audioitem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackinfo)
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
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
    // Here the dialog is prepared after the views are updated and the flag set, just before it is
    // shown.
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
