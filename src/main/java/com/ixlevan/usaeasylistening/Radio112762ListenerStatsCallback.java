/*
 * Hands a finished listener-stats load for one AudioItem to Radio112762.loadTrackInfo. On failure
 * it keeps the reported message for two error codes.
 */
package com.ixlevan.usaeasylistening;

final class Radio112762ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	final Radio112762 radio;
	final AudioItem item;

	Radio112762ListenerStatsCallback(Radio112762 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats loadResult) {
		// Here success goes to loadTrackInfo, not to showTrackInfo as in the other stats
		// callbacks.
		radio.loadTrackInfo(item, loadResult);
	}

	@Override
	public final void onError(String message, int code) {
		// With no default case, any other code leaves lastBadHtml unchanged.
		switch (code) {
		case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
		case ListenerStatsTask.ERROR_NOT_FETCHED:
			radio.lastBadHtml = message;
			break;
		}
	}
}
