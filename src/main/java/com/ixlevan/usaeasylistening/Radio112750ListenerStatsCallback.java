/*
 * Passes a loaded listener-stats result, with the item it was made for, to the radio's
 * showTrackInfo, and on error may keep the returned HTML in lastBadHtml.
 */
package com.ixlevan.usaeasylistening;

/*
 * Class com.ixlevan.usaeasylistening.Radio112750...
 *
 * Nested class 15...
 */
final class Radio112750ListenerStatsCallback implements ListenerStatsTask.LoadCallback {

    final Radio112750 radio;

    final AudioItem item;

    Radio112750ListenerStatsCallback(Radio112750 radio1, AudioItem audioitem)
    {
        radio = radio1;
        item = audioitem;
    }

    @Override
    public final void onLoaded(ListenerStats listenerstats) {
        radio.showTrackInfo(item, listenerstats);
    }

    @Override
    public final void onError(String s, int i) {
        // The nested checks return for every code except ERROR_NOT_A_STATUS_PAGE and
        // ERROR_NOT_FETCHED, so only those two reach the assignment.
        if (i != ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE) {
            if (i != ListenerStatsTask.ERROR_NOT_FETCHED) {
                return;
            }
        }
        radio.lastBadHtml = s;
    }
}
