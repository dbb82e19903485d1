/*
 * Passes a listener-stats result for one captured item to the radio's showTrackInfo. A failure
 * shows nothing and at most updates lastBadHtml.
 */
package com.ixlevan.usaeasylistening;

final class Radio112751ListenerStatsCallback implements ListenerStatsTask.LoadCallback 
{
    final Radio112751 radio;
    final AudioItem item;

    Radio112751ListenerStatsCallback(Radio112751 radio2, AudioItem audioItem) 
    {
        this.radio = radio2;
        this.item = audioItem;
    }


    @Override
    public final void onLoaded(ListenerStats result)
    {
        // Passes the item captured at construction, together with the loaded stats.
        radio.showTrackInfo( item, result);
    }

    /**
     * Only result codes -3 and -1 record the path; every other code is ignored.
     */
    @Override
    public final void onError(String path, int result) 
    {
        if (result != ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE && result != ListenerStatsTask.ERROR_NOT_FETCHED) 
            return;
        radio.lastBadHtml = path;
    }
}
