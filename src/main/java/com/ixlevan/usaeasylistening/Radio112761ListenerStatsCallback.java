/*
 * Bridges a listener-stats load to Radio112761. Loaded stats go to showTrackInfo with the captured
 * AudioItem, and some errors keep the reported text.
 */
package com.ixlevan.usaeasylistening;

final class Radio112761ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	Radio112761 radio;
	private final AudioItem item;

	Radio112761ListenerStatsCallback(Radio112761 radio112761, AudioItem audioitem) {
		radio = radio112761;
		item = audioitem;
	}

	@Override
	public final void onLoaded(ListenerStats liststats) {
		radio.showTrackInfo(item, liststats);
	}

	@Override
	public final void onError(String s, int i) {
		// ERROR_NOT_FETCHED and ERROR_NOT_A_STATUS_PAGE both overwrite lastBadHtml with s. Every
		// other code does nothing.
		switch (i) {
		case ListenerStatsTask.ERROR_NOT_FETCHED: 
		case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE: 
			radio.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
