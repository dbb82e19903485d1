/*
 * Forwards a Radio112764 listener-stats load. Success reaches showTrackInfo with the stored item,
 * and two error codes keep the returned text.
 */
package com.ixlevan.usaeasylistening;

final class Radio112764ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	final Radio112764 radio;
	final AudioItem item;
	
    Radio112764ListenerStatsCallback(Radio112764 radio, AudioItem item) {
    	this.radio = radio;
    	this.item = item;
    }

	@Override
	public final void onLoaded(ListenerStats result) {
		radio.showTrackInfo(item, result);   
	}

	@Override
	public final void onError(String lastLoadedHtml, int statusCode) {
		// Either ERROR_NOT_A_STATUS_PAGE or ERROR_NOT_FETCHED saves lastLoadedHtml. Any other
		// statusCode is ignored.
		if (statusCode == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE ||
			statusCode == ListenerStatsTask.ERROR_NOT_FETCHED) {
			radio.lastBadHtml = lastLoadedHtml;
		}
	}
}
