/*
 * Receives listener-stats results for one AudioItem. A successful load hands the item and the
 * stats to the owner's showTrackInfo.
 */
package com.ixlevan.usaeasylistening;

final class Radio112757ListenerStatsCallback implements ListenerStatsTask.LoadCallback
{
    final Radio112757  		owner;
	final AudioItem 		item;
    
    Radio112757ListenerStatsCallback(Radio112757 s, AudioItem item) {
        this.owner = s;
        this.item=item;
    }
    
    @Override
    public final void onLoaded(ListenerStats stats) {
    	owner.showTrackInfo(item, stats);
    }
    
    @Override
    public final void onError(String html, int errorCode) {
        // Only the not-fetched and not-a-status-page codes store the returned html in lastBadHtml;
        // any other error code is ignored.
        switch (errorCode) {
        case ListenerStatsTask.ERROR_NOT_FETCHED:
        case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
            owner.lastBadHtml = html;
            break;
        }
    }
}
