package com.ixlevan.usaeasylistening;

// Referenced classes of package com.ixlevan.usaeasylistening:
//            Radio112758, AudioItem

final class Radio112758ShowTrackInfoRunnable
    implements Runnable
{

    final Radio112758 radio;
    final AudioItem item;

    @Override
    public final void run()
    {
        // This shows the item's own title and description with every other field blank, and is
        // used where no TrackInfo is available.
        radio.removeDialog(3);
        radio.resetTrackInfo();
        // prepareTrackInfoDialog runs here before the fields are set and before showingTrackInfo is true.
        radio.prepareTrackInfoDialog();
        radio.trackInfoTitle = item.title;
        radio.trackInfoArtist = "";
        radio.trackInfoAlbum = "";
        radio.trackInfoYear = "";
        radio.trackInfoShoutcast = "";
        radio.trackInfoDescription = item.description;
        radio.updateTrackInfoViews();
        radio.showingTrackInfo = true;
        radio.showDialog(2);
    }

    Radio112758ShowTrackInfoRunnable(Radio112758 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
