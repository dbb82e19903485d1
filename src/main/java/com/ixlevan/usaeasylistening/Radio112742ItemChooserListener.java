/*
 * Passes a loaded ListenerStats and its item to showTrackInfo; on the not-fetched or
 * not-a-status-page error codes it stores the name in lastBadHtml and ignores other codes.
 */
package com.ixlevan.usaeasylistening;

final class Radio112742ItemChooserListener implements ListenerStatsTask.LoadCallback {
	final Radio112742 radio;
	final AudioItem item;

	Radio112742ItemChooserListener(final Radio112742 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	public final void onLoaded(ListenerStats result) {
		radio.showTrackInfo(item, result);
	}

	public final void onError(String name, int mod) {
		switch (mod) {
		case ListenerStatsTask.ERROR_NOT_FETCHED:
		case ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE:
			radio.lastBadHtml = name;
			break;
		}		
	}
}
