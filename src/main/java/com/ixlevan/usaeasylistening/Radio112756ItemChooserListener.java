/*
 * Callback for a listener-statistics fetch about one audio item: on success it passes the item and
 * stats to the activity to show track info, and on two error codes it keeps the returned HTML in
 * the activity's lastBadHtml.
 */
package com.ixlevan.usaeasylistening;

final class Radio112756ItemChooserListener implements ListenerStatsTask.LoadCallback {
    private final AudioItem item;
    final Radio112756 radio;

    Radio112756ItemChooserListener(Radio112756 activity, AudioItem item) {
        this.radio = activity;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats result) {
        this.radio.showTrackInfo(this.item, result);
    }

    @Override
    public final void onError(String html, int errorCode) {
        switch (errorCode) {
            case ListenerStatsTask.ERROR_NOT_FETCHED:
            case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
                // Any other error code is ignored, and lastBadHtml keeps its earlier value.
                this.radio.lastBadHtml = html;
            }
    }
}
