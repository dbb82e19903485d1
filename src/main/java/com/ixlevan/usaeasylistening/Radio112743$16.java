package com.ixlevan.usaeasylistening;

final class Radio112743$16 implements TrackInfoCallback {
    final Radio112743 this$0;
    final AudioItem val$a;

    Radio112743$16(Radio112743 radio112743, AudioItem audioItem) {
        this.this$0 = radio112743;
        this.val$a = audioItem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        // Dialog 3 is removed before dialog 2 is shown with the new track fields.
        this.this$0.removeDialog(3);
        this.this$0.resetTrackInfo();
        this.this$0.trackInfoTitle = this.val$a.title;
        // When trackInfo is null, the artist, album and year become empty strings, so dialog 2
        // shows only the item's title and description.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        // The shoutcast field is always cleared for a track.
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.val$a.description;
        this.this$0.updateTrackInfoViews();
        // The flag is set before showDialog(2), so the dialog is built with showingTrackInfo
        // already true.
        this.this$0.showingTrackInfo = true;
        this.this$0.prepareTrackInfoDialog();
        this.this$0.showDialog(2);
    }
}
