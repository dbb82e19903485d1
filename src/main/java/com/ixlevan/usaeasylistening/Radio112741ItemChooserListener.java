/*
 * Receives listener-stats results for one item: on the two listed error codes it keeps the
 * returned HTML in owner.lastBadHtml and ignores other codes, and on success it passes the item
 * and stats to owner.showTrackInfo.
 */
package com.ixlevan.usaeasylistening;

final class Radio112741ItemChooserListener
implements ListenerStatsTask.LoadCallback
{
	final Radio112741 owner;
	final AudioItem item;

	Radio112741ItemChooserListener(Radio112741 owner, AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}


	@Override
	public final void onError(String showChooserHtml, int exitCode)
	{
		switch(exitCode)
		{
			case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
			case ListenerStatsTask.ERROR_NOT_FETCHED:
				owner.lastBadHtml = showChooserHtml;
				break;
		}
	}


	@Override
	public final void onLoaded(ListenerStats listenerStats)
	{
		owner.showTrackInfo(item, listenerStats);
	}

}
