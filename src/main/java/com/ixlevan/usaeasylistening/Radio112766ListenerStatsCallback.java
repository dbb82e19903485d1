/*
 * Receives a listener stats load for one audio item. On success it hands the stats and this item
 * to the activity's showTrackInfo; on error it may keep the returned message in lastBadHtml.
 */
package com.ixlevan.usaeasylistening;

final class Radio112766ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	final Radio112766 radio;
	final AudioItem item;
	
	Radio112766ListenerStatsCallback(Radio112766 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats stats) {
		this.radio.showTrackInfo(this.item, stats);
	}

	@Override
	public final void onError(String message, int code) {
		// Only codes -3 and -1 record the message. Any other error code is ignored.
		if (code == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE || code == ListenerStatsTask.ERROR_NOT_FETCHED) {
			this.radio.lastBadHtml = message;
		}
	}
}
