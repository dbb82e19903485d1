/*
 * Fills the Radio112771 screen's track info from the tags fetched for an item, plus its title and
 * description, and shows the track info dialog after dropping dialog 3.
 */
package com.ixlevan.usaeasylistening;

final class Radio112771TrackInfoCallback implements TrackInfoCallback {
	final Radio112771 outer;
	final AudioItem item;
	Radio112771TrackInfoCallback(Radio112771 outer, AudioItem item) {
	    this.outer = outer;
	    this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo) {
     outer.removeDialog(3);
     outer.resetTrackInfo();
     outer.trackInfoTitle = this.item.title;
     if (trackInfo != null) {
         outer.trackInfoArtist = trackInfo.artist;
         outer.trackInfoAlbum = trackInfo.album;
         outer.trackInfoYear = trackInfo.year;
     }
     else {
         outer.trackInfoArtist = "";
         outer.trackInfoAlbum = "";
         outer.trackInfoYear = "";
     }
     outer.trackInfoShoutcast = "";
     outer.trackInfoDescription = this.item.description;
     outer.updateTrackInfoViews();
     outer.showingTrackInfo = true;
     outer.prepareTrackInfoDialog();
     outer.showDialog(2);
}

}
