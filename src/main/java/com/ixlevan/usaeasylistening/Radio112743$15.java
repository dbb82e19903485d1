package com.ixlevan.usaeasylistening;

/**
 * Each instance is bound to one AudioItem, which is handed on with the load result.
 */
final class Radio112743$15 implements StreamInfoTask2.LoadCallback {
    final Radio112743 this$0;
    final AudioItem val$a;

    Radio112743$15(Radio112743 radio112743, AudioItem audioItem) {
        this.this$0 = radio112743;
        this.val$a = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats loadResult) {
        this.this$0.showTrackInfo( this.val$a, loadResult);
    }

    @Override
    public final void onError(String htmlText, int resultCode) {
        // Only result codes -3 and -1 keep the HTML in lastBadHtml. Other errors are ignored here.
        if (resultCode == -3 || resultCode == -1) {
            this.this$0.lastBadHtml = htmlText;
        }
    }
}
