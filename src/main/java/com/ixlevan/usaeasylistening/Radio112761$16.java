package com.ixlevan.usaeasylistening;

final class Radio112761$16 implements TrackInfoCallback {
	Radio112761 this$0;
	private final AudioItem val$item;

	Radio112761$16(Radio112761 radio112761, AudioItem audioitem) {
		this$0 = radio112761;
		val$item = audioitem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackinfo) {
		// Dialog 3 is removed before dialog 2 is shown.
		this$0.removeDialog(3);
		this$0.resetTrackInfo();
		this$0.trackInfoTitle = val$item.title;
		// A null trackinfo blanks artist, album and year, so values from an earlier track are not
		// shown.
		if (trackinfo != null) {
			this$0.trackInfoArtist = trackinfo.artist;
			this$0.trackInfoAlbum = trackinfo.album;
			this$0.trackInfoYear = trackinfo.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		// Cleared on every call whether or not trackinfo is present.
		this$0.trackInfoShoutcast = "";
		// Title and description always come from the item, not from trackinfo.
		this$0.trackInfoDescription = val$item.description;
		this$0.updateTrackInfoViews();
		this$0.showingTrackInfo = true;
		this$0.prepareTrackInfoDialog();
		this$0.showDialog(2);
	}
}
