package com.ixlevan.usaeasylistening;

final class Radio112762ShowTrackInfoRunnable implements Runnable {
	final Radio112762 radio;
	final AudioItem item;

	Radio112762ShowTrackInfoRunnable(Radio112762 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void run() {
		radio.removeDialog(3);

		radio.resetTrackInfo();
		// Saved right after clearing, before title and description are filled in.
		radio.prepareTrackInfoDialog();
		radio.trackInfoTitle = item.title;
		// No track details are available on this path, so only title and description are shown.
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
