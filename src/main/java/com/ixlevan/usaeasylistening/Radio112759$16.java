package com.ixlevan.usaeasylistening;

final class Radio112759$16
    implements TrackInfoCallback
{

    final Radio112759 radio;
    final AudioItem item;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        radio.removeDialog(3);
        Radio112759.access$5200(radio);
        radio.infoTitle = item.title;
        // With no track info, artist, album and year are blanked so nothing is left over from an
        // earlier item.
        if (trackinfo != null)
        {
            radio.infoArtist = trackinfo.artist;
            radio.infoAlbum = trackinfo.album;
            radio.infoYear = trackinfo.year;
        } else
        {
            radio.infoArtist = "";
            radio.infoAlbum = "";
            radio.infoYear = "";
        }
        // The comment is always cleared. Only the title and description come from the item.
        radio.infoComment = "";
        radio.infoDescription = item.description;
        Radio112759.access$5000(radio);
        // Set before showDialog(2), which shows the fields filled in above.
        radio.showingTrackInfo = true;
        Radio112759.access$5400(radio);
        radio.showDialog(2);
    }

    Radio112759$16(Radio112759 radio112759, AudioItem audioItem)
    {
        radio = radio112759;
        item = audioItem;
    }
}
