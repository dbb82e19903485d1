/*
 * When run, shows Radio112752's details dialog for an AudioItem that has no looked-up metadata.
 * Dialog 3 closes, the lookup state is reset and the dialog prepared, and title and description
 * come from the item. Artist, album, year and shoutcast are emptied, then showingTrackInfo is set
 * and dialog 2 opens.
 */
package com.ixlevan.usaeasylistening;

final class Radio112752ShowTrackInfoRunnable implements Runnable {
  
  final Radio112752  outer;
  final AudioItem   item;
  
  Radio112752ShowTrackInfoRunnable(Radio112752 radio112752, AudioItem audioItem) {
    super();
    outer = radio112752;
    item = audioItem;
  }
  
  @Override
  public final void run() {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.prepareTrackInfoDialog();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
