/*
 * Callback for a listener stats load of one audio item. Success forwards the item and the result
 * to the activity's showTrackInfo. Errors can only change lastBadHtml, and nothing is shown for
 * them.
 */
package com.ixlevan.usaeasylistening;

final class Radio112772ListenerStatsCallback
  implements ListenerStatsTask.LoadCallback
{
  final Radio112772 radio;
  final AudioItem item;

  Radio112772ListenerStatsCallback(Radio112772 radio1, AudioItem audioitem)
  {
    radio = radio1;
    item = audioitem;
  }

  @Override
  public final void onError(String s, int i)
  {
    // Only codes -3 and -1 record the HTML in lastBadHtml. Every other code is ignored.
    switch (i)
    {
    case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE: 
    case ListenerStatsTask.ERROR_NOT_FETCHED: 
      radio.lastBadHtml = s;
      return;
    default:
      return;
    }
  }

  @Override
  public final void onLoaded(ListenerStats loadresult)
  {
    radio.showTrackInfo( item, loadresult);
  }
}
