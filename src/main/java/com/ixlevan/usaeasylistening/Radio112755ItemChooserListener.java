/*
 * Passes loaded listener stats and the chosen item to Radio112755.showTrackInfo; a failed load
 * only records the returned HTML.
 */
package com.ixlevan.usaeasylistening;

/**
 * Callback for the stream info loaded for an item.
 */
final class Radio112755ItemChooserListener implements ListenerStatsTask.LoadCallback 
{
	final AudioItem item;
	final Radio112755 outer;
	
	Radio112755ItemChooserListener(Radio112755 outer, AudioItem item) 
	{
		super();
		this.outer = outer;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats listener_stats)
	{
		outer.showTrackInfo(item, listener_stats);
	}

	@Override
	public final void onError(String html, int error_code)
	{
		// Only these two codes store html in lastBadHtml; any other code does nothing.
		switch(error_code) {
			case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
			case ListenerStatsTask.ERROR_NOT_FETCHED:
				outer.lastBadHtml = html;
				break;
		}
	}


}
