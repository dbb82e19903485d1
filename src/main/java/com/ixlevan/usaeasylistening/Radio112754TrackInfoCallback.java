/*
 * Handles looked-up track info for an audio item by closing dialog 3, setting the radio activity's
 * track fields from the item and the info, and showing dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112754TrackInfoCallback implements TrackInfoCallback {
  final Radio112754 radio;
  final AudioItem item;

  Radio112754TrackInfoCallback(Radio112754 r, AudioItem i) {
    radio = r;
    item = i;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    radio.removeDialog(3);
    radio.resetTrackInfo();
    radio.trackInfoTitle = item.title;
    // A null info leaves artist, album and year as empty strings rather than null.
    if (info != null) {
      radio.trackInfoArtist = info.artist;
      radio.trackInfoAlbum = info.album;
      radio.trackInfoYear = info.year;
    }
    else {
      radio.trackInfoArtist = "";
      radio.trackInfoAlbum = "";
      radio.trackInfoYear = "";
    }
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    radio.updateTrackInfoViews();
    radio.showingTrackInfo = true;
    radio.prepareTrackInfoDialog();
    radio.showDialog(2);
  }
}
