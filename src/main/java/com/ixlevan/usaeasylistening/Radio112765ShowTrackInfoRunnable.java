/*
 * Replaces dialog 3 with dialog 2 for the item captured at construction, copying its title and
 * description into the radio's shared track info fields.
 */
package com.ixlevan.usaeasylistening;

/**
 * Shows dialog 2 with only the item's title and description; artist, album, year and shoutcast are
 * left empty.
 */
final class Radio112765ShowTrackInfoRunnable
   implements Runnable
{
      final Radio112765 radio;
      final AudioItem item;
      
      Radio112765ShowTrackInfoRunnable(Radio112765 radio1, AudioItem audioitem)
      {
          radio = radio1;
          item = audioitem;
      }
      
      @Override
      public final void run()
      {
          radio.removeDialog(3);
          radio.resetTrackInfo();
          // Runs after the reset but before the fields are set and before showingTrackInfo becomes
          // true.
          radio.prepareTrackInfoDialog();
          radio.trackInfoTitle = item.title;
          radio.trackInfoArtist = "";
          radio.trackInfoAlbum = "";
          radio.trackInfoYear = "";
          radio.trackInfoShoutcast = "";
          radio.trackInfoDescription = item.description;
          // Called only once all six fields have been assigned.
          radio.updateTrackInfoViews();
          radio.showingTrackInfo = true;
          radio.showDialog(2);
      }
}
