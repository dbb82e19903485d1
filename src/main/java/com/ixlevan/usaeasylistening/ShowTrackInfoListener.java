/*
 * Forwards listener-stats results to Radio112747: a success shows track info with the stats, and
 * failure codes -3 and -1 keep the returned HTML in lastBadHtml.
 */
package com.ixlevan.usaeasylistening;

final class ShowTrackInfoListener implements ListenerStatsTask.LoadCallback
{
	final Radio112747 radio;
	
	final AudioItem item;
	
	
	ShowTrackInfoListener(Radio112747 radio, AudioItem item) 
	{
		this.radio = radio;
		
		this.item = item;
	}

	
	@Override
	public final void onLoaded(final ListenerStats stats)
	{
		this.radio.showTrackInfo(this.item, stats);
	}
	
	
	@Override
	public final void onError(String html, int failureCode)
	{	
		switch (failureCode)
		{
			// Both codes share one assignment; any other code is ignored.
			case -3:
			case -1:
				this.radio.lastBadHtml = html;
		}		
	}
}
