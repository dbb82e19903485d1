/*
 * Carries one item through a listener-stats load: a loaded result goes with the item to the
 * radio's showTrackInfo, and an error may store the returned HTML.
 */
package com.ixlevan.usaeasylistening;

// Anonymous class with access to outer class.
final class Radio112746ListenerStatsCallback implements ListenerStatsTask.LoadCallback {

    Radio112746ListenerStatsCallback(Radio112746 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;

    }

    private final Radio112746 radio;
    private final AudioItem item;

    @Override
    public final void onLoaded(ListenerStats result) {
        radio.showTrackInfo( item, result);
    }

    @Override
    public final void onError(String html, int loadStatus) {
        // Only ERROR_NOT_A_STATUS_PAGE and ERROR_NOT_FETCHED store the HTML; any other code does
        // nothing.
        switch (loadStatus) {
            case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
            case ListenerStatsTask.ERROR_NOT_FETCHED:
                radio.lastBadHtml = html;
                break;
        }
    }

}
