package com.ixlevan.usaeasylistening;

final class Radio112761ShowTrackInfoRunnable implements Runnable {

	final private Radio112761 radio;
	private final AudioItem item;

	Radio112761ShowTrackInfoRunnable(Radio112761 radio112761, AudioItem audioitem) {
		this.radio = radio112761;
		item = audioitem;
	}

	@Override
	public final void run() {
		// This is the same as the no-info path of Radio112761TrackInfoCallback, except that here the dialog is
		// prepared before the fields are set.
		radio.removeDialog(Radio112761.DIALOG_TRACK_INFO_PROGRESS);
		radio.resetTrackInfo();
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		radio.trackInfoArtist = "";
		radio.trackInfoAlbum = "";
		radio.trackInfoYear = "";
		// All lookup fields are blanked, so only the item's title and description remain.
		radio.trackInfoShoutcast = "";
		radio.trackInfoDescription = item.description;
		radio.updateTrackInfoViews();
		radio.showingTrackInfo = true;
		radio.showDialog(Radio112761.DIALOG_TRACK_INFO);
	}
}
