/*
 * Passes a listener-stats result for one AudioItem to Radio112767.showTrackInfo, and keeps failing
 * text for two error codes.
 */
package com.ixlevan.usaeasylistening;

final class Radio112767ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	Radio112767ListenerStatsCallback(final Radio112767 radio, final AudioItem audioItem) {
		this.radio = radio;
		this.item = audioItem;
	}

	final Radio112767 radio;
	final AudioItem item;

	@Override
	public final void onLoaded(final ListenerStats result) {
		radio.showTrackInfo(item, result);
	}

	@Override
	public final void onError(final String html, final int tag) {
		// Only ERROR_NOT_A_STATUS_PAGE and ERROR_NOT_FETCHED write lastBadHtml. Any other tag has
		// no case and changes nothing.
		switch (tag) {
		case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE: // Fall through
		case ListenerStatsTask.ERROR_NOT_FETCHED:
			radio.lastBadHtml = html;
			break;
		}
	}
}
