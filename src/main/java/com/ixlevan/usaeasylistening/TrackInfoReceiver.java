/*
 * Fills the owner's track info from a callback result and swaps dialog 3 for dialog 2. Title and
 * description always come from the audio item; artist, album and year come from the result, or are
 * empty when it is null. The dialog is prepared after the views are updated.
 */
package com.ixlevan.usaeasylistening;

/**
 * Receives the track info of an audio item and shows it in the track info dialog.
 */
final class TrackInfoReceiver implements TrackInfoCallback {

	final AudioItem	item;

	final Radio112739 owner;

	TrackInfoReceiver(Radio112739 radio112739, AudioItem aitem) {
		item = aitem;
		owner = radio112739;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		owner.removeDialog(3);
		owner.resetTrackInfo();
		owner.trackTitle = item.title;
		if (trackinfo != null) {
			owner.trackArtist = trackinfo.artist;
			owner.trackAlbum = trackinfo.album;
			owner.trackYear = trackinfo.year;
		} else {
			owner.trackArtist = "";
			owner.trackAlbum = "";
			owner.trackYear = "";
		}
		owner.trackShoutcast = "";
		owner.trackDescription = item.description;
		owner.updateTrackInfoViews();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
