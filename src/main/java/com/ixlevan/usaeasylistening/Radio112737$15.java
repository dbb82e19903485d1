package com.ixlevan.usaeasylistening;

/**
 * Receives the result of looking up track info for an audio item.
 */
final class Radio112737$15 implements StreamInfoTask2.LoadCallback {
    final Radio112737 outer;
    final AudioItem item;

    Radio112737$15(Radio112737 this$0, AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void onLoaded(ListenerStats result) {
        outer.showTrackInfo(item, result);
    }

    @Override
    public final void onError(String status, int error) {
        // Only error codes -3 and -1 keep the status text in lastBadHtml; all other errors are
        // dropped.
        if (error == -3 || error == -1) {
            // pass on to the activity
            outer.lastBadHtml = status;
        }
    }
}
