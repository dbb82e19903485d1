package com.ixlevan.usaeasylistening;

final class Radio112746$17 implements Runnable {

    Radio112746$17(Radio112746 radio, AudioItem audioItem) {
        this.radio = radio;
        this.item = audioItem;

    }

    private final Radio112746 radio;
    private final AudioItem item;

    @Override
    public final void run() {
        radio.removeDialog(3);
        Radio112746.access$5200(radio);
        Radio112746.access$5400(radio);

        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        Radio112746.access$5000(radio);
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

}
