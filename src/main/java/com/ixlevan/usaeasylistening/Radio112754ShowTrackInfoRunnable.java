/*
 * Closes dialog 3, fills the radio activity's track-info fields from the audio item alone, leaving
 * artist, album, year and shoutcast blank, then shows dialog 2.
 */
package com.ixlevan.usaeasylistening;

final class Radio112754ShowTrackInfoRunnable implements Runnable {
  final Radio112754 radio;
  final AudioItem item;

  Radio112754ShowTrackInfoRunnable(Radio112754 r, AudioItem i) {
    radio = r;
    item = i;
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
