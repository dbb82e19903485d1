/*
 * Receives the listener-stats load result for one AudioItem and hands the item and result to the
 * stored Radio112745's onGotTrackInfo; on some errors it keeps the returned text.
 */
package com.ixlevan.usaeasylistening;

final class Radio112745ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
    Radio112745ListenerStatsCallback(Radio112745 radio112745, com.ixlevan.usaeasylistening.AudioItem audioItem) {
        radio = radio112745;
        item = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats loadResult) {
        radio.onGotTrackInfo(item, loadResult);
    }

    @Override
    public final void onError(String s, int i) {
        // Only error codes -3 and -1 record the text. All other codes are ignored.
        if (i != ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE && i != ListenerStatsTask.ERROR_NOT_FETCHED)
            return;
        radio.lastBadHtml = s;
    }

    /**
     * Both fields are fixed at construction, so one instance serves a single item.
     */
    final Radio112745 radio;
    final com.ixlevan.usaeasylistening.AudioItem item;
}
