/*
 * Receives the ListenerStatsTask result for one AudioItem. A successful load shows that item's
 * track info on the Radio112740 together with the listener stats.
 */
package com.ixlevan.usaeasylistening;

final class Radio112740ItemChooserListener
	implements ListenerStatsTask.LoadCallback
{
	final Radio112740 radio;
	final AudioItem item;

	Radio112740ItemChooserListener(Radio112740 radio, AudioItem item)
	{
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats listenerStats)
	{
		radio.showTrackInfo(item, listenerStats);
	}

	@Override
	public final void onError(String html, int code)
	{
		// Only the not-fetched and not-a-status-page codes keep the returned HTML in lastBadHtml;
		// every other code is ignored.
		switch (code) {
		default:
			break;
		case ListenerStatsTask.ERROR_NOT_FETCHED:
		case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
			radio.lastBadHtml = html;
			break;
		}
	}
}
