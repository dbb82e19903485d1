/*
 * Receives a track info lookup result for one AudioItem on behalf of Radio112752. Dialog 3 is
 * removed and the lookup state reset. The item supplies title and description, and the TrackInfo
 * supplies artist, album and year, with empty strings when it is null. Shoutcast is cleared, and
 * dialog 2 opens once showingTrackInfo is set.
 */
package com.ixlevan.usaeasylistening;

final class Radio112752TrackInfoCallback implements TrackInfoCallback {

  final Radio112752  outer;
  final AudioItem   item;
  
  Radio112752TrackInfoCallback(Radio112752 radio112752, AudioItem audioItem) {
    super();
    outer = radio112752;
    item = audioItem;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo result) {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (result != null) {
      outer.trackInfoArtist = result.artist;
      outer.trackInfoAlbum = result.album;
      outer.trackInfoYear = result.year;
    } else {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.updateTrackInfoViews();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfoDialog();
    outer.showDialog(2);
  }
}
