package com.ixlevan.usaeasylistening;

// Referenced classes of package com.ixlevan.usaeasylistening:
//            Radio112758, TrackInfoCallback, TrackInfo, AudioItem

final class Radio112758$16
    implements TrackInfoCallback
{

    final Radio112758 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo ti)
    {
        // Dialog 3 is removed before dialog 2 is shown below.
        radio.removeDialog(3);
        Radio112758.access$5200(radio);
        radio.trackTitle = item.title;
        // Without track info, artist, album and year are blanked so no values remain from an
        // earlier track.
        if(ti != null)
        {
            radio.trackArtist = ti.artist;
            radio.trackAlbum = ti.album;
            radio.trackYear = ti.year;
        } else
        {
            radio.trackArtist = "";
            radio.trackAlbum = "";
            radio.trackYear = "";
        }
        // trackShoutcast is always cleared for an item.
        radio.trackShoutcast = "";
        radio.trackDescription = item.description;
        Radio112758.access$5000(radio);
        radio.showingTrackInfo = true;
        // Unlike Radio112758$17, access$5400 runs after showingTrackInfo is set to true.
        Radio112758.access$5400(radio);
        radio.showDialog(2);
    }

    Radio112758$16(Radio112758 radio, AudioItem item)
    {
        this.radio = radio;
        this.item = item;
    }
}
