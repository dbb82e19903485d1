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
    Radio112754.access$5200(radio);
    Radio112754.access$5400(radio);
    // Only title and description are shown; the fields a TrackInfoCallback would fill are blanked
    // before showDialog(2).
    radio.trackInfoTitle = item.title;
    radio.trackInfoArtist = "";
    radio.trackInfoAlbum = "";
    radio.trackInfoYear = "";
    radio.trackInfoShoutcast = "";
    radio.trackInfoDescription = item.description;
    Radio112754.access$5000(radio);
    radio.showingTrackInfo = true;
    radio.showDialog(2);
  }
}
