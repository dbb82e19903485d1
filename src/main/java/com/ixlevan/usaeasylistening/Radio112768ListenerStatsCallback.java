/*
 * Relays a listener-stats load for an AudioItem to Radio112768.showTrackInfo, and records the html
 * string for two error codes.
 */
package com.ixlevan.usaeasylistening;

final class Radio112768ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	
	final Radio112768 radio;
	final AudioItem item;

	Radio112768ListenerStatsCallback(Radio112768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats result) {
		radio.showTrackInfo( item, result);
	}

	@Override
	public final void onError(String html, int code) {
		// Codes other than ERROR_NOT_A_STATUS_PAGE and ERROR_NOT_FETCHED leave lastBadHtml
		// unchanged.
		switch(code) {
		case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
		case ListenerStatsTask.ERROR_NOT_FETCHED:
			radio.lastBadHtml = html;
			break;
		}
	}
}
