/*
 * Listener stats callback bound to one activity and one audio item, so a loaded result is matched
 * to the item that asked. Success passes the stats to showTrackInfo; only some errors touch the
 * activity.
 */
package com.ixlevan.usaeasylistening;

final class Radio112771ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
	final Radio112771 outer;
	final AudioItem item;
    Radio112771ListenerStatsCallback(Radio112771 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
	}
	
    @Override
    public final void onLoaded(ListenerStats loadInfo) {
        outer.showTrackInfo(item, loadInfo);
    }

    @Override
    public final void onError(final String html, final int loadResult) {
        // Only results -3 and -1 keep the page HTML in lastBadHtml. Other codes leave it
        // unchanged.
        if (loadResult == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE || loadResult == ListenerStatsTask.ERROR_NOT_FETCHED) {
            outer.lastBadHtml = html;
        }
    }

}
