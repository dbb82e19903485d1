/*
 * Routes a listener-stats load result for one item back to the radio: success goes to
 * showTrackInfo, and some failures keep the returned HTML.
 */
package com.ixlevan.usaeasylistening;

final class Radio112743ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
    final Radio112743 radio;
    final AudioItem item;

    Radio112743ListenerStatsCallback(Radio112743 radio112743, AudioItem audioItem) {
        this.radio = radio112743;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats loadResult) {
        this.radio.showTrackInfo( this.item, loadResult);
    }

    @Override
    public final void onError(String htmlText, int resultCode) {
        // Other error codes are ignored, leaving any earlier lastBadHtml in place.
        if (resultCode == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE || resultCode == ListenerStatsTask.ERROR_NOT_FETCHED) {
            this.radio.lastBadHtml = htmlText;
        }
    }
}
