package com.ixlevan.usaeasylistening;

/**
 * Receives the result of looking up track info for an audio item.
 */
final class Radio112737ListenerStatsCallback implements ListenerStatsTask.LoadCallback {
    final Radio112737 outer;
    final AudioItem item;

    Radio112737ListenerStatsCallback(Radio112737 radio, AudioItem item) {
        this.outer = radio;
        this.item = item;
    }

    @Override
    public final void onLoaded(ListenerStats result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String status, int error) {
        // Only error codes -3 and -1 keep the status text in lastBadHtml; all other errors are
        // dropped.
        if (error == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE || error == ListenerStatsTask.ERROR_NOT_FETCHED) {
            // pass on to the activity
            outer.lastBadHtml = status;
        }
    }
}
