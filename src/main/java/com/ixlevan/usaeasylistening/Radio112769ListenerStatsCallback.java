/*
 * Sends loaded listener stats for an AudioItem to Radio112769.showTrackInfo, and saves the status
 * string for two error codes.
 */
package com.ixlevan.usaeasylistening;

final class Radio112769ListenerStatsCallback
	implements ListenerStatsTask.LoadCallback {
	
    Radio112769ListenerStatsCallback(Radio112769 p1, AudioItem p2) {
    	radio = p1;
    	item = p2;
    }

	@Override
	public final void onError(String status, int what) {
		// Only these two codes set lastBadHtml. Every other value of what falls through with no
		// effect.
		switch (what) {
		case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
		case ListenerStatsTask.ERROR_NOT_FETCHED:
			radio.lastBadHtml = status;
			break;
		}
	}
	
    @Override
	public final void onLoaded(ListenerStats stats) {
		radio.showTrackInfo(item, stats);
	}

	final AudioItem item;
	final Radio112769 radio;
}
