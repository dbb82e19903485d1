package com.ixlevan.usaeasylistening;

final class Radio112737$17 implements Runnable {
    final Radio112737 outer;
    final AudioItem item;

    Radio112737$17(Radio112737 this$0, AudioItem val$item) {
        this.outer = this$0;
        this.item = val$item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3); // "getting track info" dialog
        outer.resetTrackInfo();

        outer.prepareTrackInfoDialog();

        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;

        outer.updateTrackInfoViews();

        outer.showingTrackInfo = true;
        outer.showDialog(2); // track info dialog
    }
}
