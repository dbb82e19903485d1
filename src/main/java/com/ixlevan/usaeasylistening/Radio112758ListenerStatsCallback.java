/*
 * Listener-stats callback bound to one AudioItem. On success it passes the item and the stats to
 * Radio112758.showTrackInfo.
 */
package com.ixlevan.usaeasylistening;

// Referenced classes of package com.ixlevan.usaeasylistening:
//            Radio112758, ItemChooser, LoadResult

final class Radio112758ListenerStatsCallback
    implements ListenerStatsTask.LoadCallback
{

    final Radio112758 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(ListenerStats loadResult)
    {
        radio.showTrackInfo( item, loadResult);
    }

    @Override
    public final void onError(String htmlFound, int exceptionId)
    {
        // Only the not-a-status-page and not-fetched codes keep the returned html in lastBadHtml,
        // overwriting any earlier value; other error codes do nothing.
        switch(exceptionId) {
        	case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
        	case ListenerStatsTask.ERROR_NOT_FETCHED:
		        radio.lastBadHtml = htmlFound;
            	break;        
        }
    }

    Radio112758ListenerStatsCallback(Radio112758 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
