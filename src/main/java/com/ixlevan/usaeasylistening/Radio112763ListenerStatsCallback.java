/*
 * Connects a listener-stats load to Radio112763. A loaded result is passed with the stored
 * AudioItem to showTrackInfo, and certain errors save the reported string.
 */
package com.ixlevan.usaeasylistening;

final class Radio112763ListenerStatsCallback implements ListenerStatsTask.LoadCallback
{

    @Override
    public final void onLoaded(ListenerStats result)
    {
        outer.showTrackInfo( item, result);
    }

    @Override
    public final void onError(String url, int error)
    {
        // The parameter named url is stored in lastBadHtml only for ERROR_NOT_A_STATUS_PAGE and
        // ERROR_NOT_FETCHED. Other codes fall out of the switch with no effect.
        switch (error)
            {
            case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE: // fall through
            case ListenerStatsTask.ERROR_NOT_FETCHED:
                outer.lastBadHtml = url;
                break;
            }
    }

    final AudioItem item;
    final Radio112763 outer;

    Radio112763ListenerStatsCallback(Radio112763 radio112763, AudioItem audioitem)
    {
        outer = radio112763;
        item = audioitem;

    }
}
