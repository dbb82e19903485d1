/*
 * Receives a listener-stats result for an audio item and shows it through the radio activity.
 */
package com.ixlevan.usaeasylistening;

final class Radio112754ChooserListener implements ListenerStatsTask.LoadCallback {
  final Radio112754 radio;
  final AudioItem item;

  Radio112754ChooserListener(Radio112754 r, AudioItem i) {
    radio = r;
    item = i;
  }
  
  @Override
  public final void onLoaded(ListenerStats result)
  {
    radio.showTrackInfo( item, result);
  }

  @Override
  public final void onError(String data, int reason)
  {
    // Only the not-a-status-page and not-fetched errors keep the data in lastBadHtml.
    switch(reason) {
    case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
    case ListenerStatsTask.ERROR_NOT_FETCHED:
        radio.lastBadHtml = data;
        break;
    default:
        break;
    }
  }
}
