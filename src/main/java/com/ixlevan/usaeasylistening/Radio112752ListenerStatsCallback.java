/*
 * Forwards a ListenerStatsTask result for one AudioItem to Radio112752. Loaded stats go to
 * showTrackInfo. An error whose reason is ERROR_NOT_A_STATUS_PAGE or ERROR_NOT_FETCHED stores the
 * returned html in lastBadHtml, and any other reason changes nothing.
 */
package com.ixlevan.usaeasylistening;

final class Radio112752ListenerStatsCallback implements ListenerStatsTask.LoadCallback {

  final Radio112752  outer;
  final AudioItem   item;
  
  Radio112752ListenerStatsCallback(Radio112752 radio112752, AudioItem audioItem) {
    super();
    outer = radio112752;
    item = audioItem;
  }
  
  @Override
  public final void onLoaded(ListenerStats result) {
    outer.showTrackInfo(item, result);
  }
  
  @Override
  public final void onError(String html, int reason) {
    if (reason == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE || reason == ListenerStatsTask.ERROR_NOT_FETCHED) {
      outer.lastBadHtml = html;
    }
  }

}
