/*
 * Writes a track lookup result plus the AudioItem's title and description into Radio112765's track
 * info fields. It then updates the views, sets showingTrackInfo, and prepares and shows dialog 2
 * after removing dialog 3.
 */
package com.ixlevan.usaeasylistening;

final class Radio112765TrackInfoCallback
   implements TrackInfoCallback
{
      final Radio112765 radio;
      final AudioItem item;
      
      Radio112765TrackInfoCallback(Radio112765 radio1, AudioItem audioitem)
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
          // A null trackinfo is not an error here. The dialog still opens, with artist, album and
          // year set to "".
          if(trackinfo != null)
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
          // Preparation runs last, after every field and showingTrackInfo hold their new values.
          radio.prepareTrackInfoDialog();
          radio.showDialog(2);
      }
}
