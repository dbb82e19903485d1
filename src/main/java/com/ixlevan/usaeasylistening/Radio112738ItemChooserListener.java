/*
 * ListenerStatsTask callback for one AudioItem. A loaded result is passed with that item to the
 * activity's showTrackInfo. The two listed error codes store the returned HTML in lastBadHtml, and
 * other codes are ignored.
 */
package com.ixlevan.usaeasylistening;

final class Radio112738ItemChooserListener implements ListenerStatsTask.LoadCallback {
    private final Radio112738 owner;
    private final AudioItem item;
    Radio112738ItemChooserListener(final Radio112738 radio, final AudioItem audioItem)
    {
        this.owner = radio;
        this.item = audioItem;
    }

    @Override
    public final void onLoaded(ListenerStats loadResult)
    {
        owner.showTrackInfo(this.item, loadResult);
    }

    @Override
    public final void onError(String badHtml, final int i )
    {
        switch (i)
        {
            case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
            case ListenerStatsTask.ERROR_NOT_FETCHED:
            {
                owner.lastBadHtml = badHtml;
                break;
            }
        }

    }//end method.

}
