/*
 * Passes loaded listener stats for an AudioItem to Radio112770.showTrackInfo, and keeps the error
 * message for two codes.
 */
package com.ixlevan.usaeasylistening;

final class Radio112770ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	final Radio112770 radio;
	final AudioItem item;

	Radio112770ListenerStatsCallback(Radio112770 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	@Override
	public final void onError(String message, int httpStatus) {
		// The parameter named httpStatus is compared with ListenerStatsTask error codes. Only
		// those two codes store message, and others are ignored.
		if (httpStatus == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE || httpStatus == ListenerStatsTask.ERROR_NOT_FETCHED) radio.lastBadHtml = message;
	}
}
