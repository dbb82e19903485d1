package com.ixlevan.usaeasylistening;

final class Radio112751$15 implements ItemChooser.ItemChooserListener 
{
    final Radio112751 radio;
    final AudioItem item;

    Radio112751$15(Radio112751 radio2, AudioItem audioItem) 
    {
        this.radio = radio2;
        this.item = audioItem;
    }


    @Override
    public final void onTrackResolved(LoadResult result) 
    {
        Radio112751.access$3100(radio, item, result);
    }

    /**
     * Only result codes -3 and -1 record the path; every other code is ignored.
     */
    @Override
    public final void onFileResult(String path, int result) 
    {
        if (result != -3 && result != -1) 
            return;
        radio.lastBadHtml = path;
    }
}
