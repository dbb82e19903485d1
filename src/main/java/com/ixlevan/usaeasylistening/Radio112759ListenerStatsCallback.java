/*
 * Forwards the result of a listener-stats load to a Radio112759. A successful load is shown
 * through showTrackInfo for the stored item, and some errors record the reported text.
 */
package com.ixlevan.usaeasylistening;

final class Radio112759ListenerStatsCallback
    implements ListenerStatsTask.LoadCallback
{

    final Radio112759 radio;
    final AudioItem item;

    @Override
    public final void onLoaded(ListenerStats loadresult)
    {
        radio.showTrackInfo( item, loadresult);
    }

    @Override
    public final void onError(String s, int i)
    {
        switch (i)
        {
        default:
            return;

        // Only these two codes store s in lastBadHtml. Any other code returns through default and
        // leaves the previous value untouched.
        case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
        case ListenerStatsTask.ERROR_NOT_FETCHED:
            radio.lastBadHtml = s;
            return;
        }
    }

    Radio112759ListenerStatsCallback(Radio112759 radio112759, AudioItem audioItem)
    {
        radio = radio112759;
        item = audioItem;
    }
}
