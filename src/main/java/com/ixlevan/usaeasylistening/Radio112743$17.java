package com.ixlevan.usaeasylistening;

final class Radio112743$17 implements Runnable {
    final Radio112743 this$0;
    final AudioItem val$a;

    Radio112743$17(Radio112743 radio112743, AudioItem audioItem) {
        this.this$0 = radio112743;
        this.val$a = audioItem;
    }

    /**
     * This is the no-info path: only the item's title and description are kept, and the other
     * fields are always empty.
     */
    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.prepareTrackInfoDialog();
        this.this$0.trackInfoTitle = this.val$a.title;
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before showDialog(2), as in the callback that has track info.
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
