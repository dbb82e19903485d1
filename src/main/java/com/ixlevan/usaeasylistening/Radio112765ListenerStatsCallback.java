/*
 * Routes a finished listener-stats load for an AudioItem to Radio112765. On error it keeps the
 * returned text for two codes.
 */
package com.ixlevan.usaeasylistening;

final class Radio112765ListenerStatsCallback
   implements ListenerStatsTask.LoadCallback
{
      final Radio112765 radio;
      final AudioItem item;
      
      Radio112765ListenerStatsCallback(Radio112765 radio1, AudioItem audioitem)
      {
          radio = radio1;
          item = audioitem;
      }
      
      @Override
      public final void onLoaded(ListenerStats listenerstats)
      {
          // Success is delivered to onTrackInfoReady together with the item captured at
          // construction.
          radio.onTrackInfoReady( item, listenerstats);
      }

    @Override
    public final void onError(String html, int code)
    {
        // keep the response only for result codes -3 and -1
        if(code==ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE || code==ListenerStatsTask.ERROR_NOT_FETCHED) {
            // The text is stored in the field lastBad7Html; any other code leaves it unchanged.
            radio.lastBad7Html = html;
        }
    }
}
