package com.ixlevan.usaeasylistening;

/**
 * Receives the result of a track-info lookup for an AudioItem.
 */
final class TrackInfoChooserListener implements ListenerStatsTask.LoadCallback {
	
	// The parent activity
	final Radio112760 radio;
	
	// The AudioItem whose track info was looked up
	final AudioItem item;
	
	TrackInfoChooserListener(Radio112760 parameter1, AudioItem item2) {
		radio = parameter1;
		item = item2;
	}

	@Override
	public void onLoaded(ListenerStats loadResult) {
		// Hands the whole result to the activity, which shows the dialog.
		radio.showTrackInfoDialog(item, loadResult);
	}

	/**
	 * For reasons other than -3 and -1, lastBadHtml keeps whatever value it held before.
	 */
	@Override
	public void onError(String badHtml, int reason) {
		// Keep the HTML only for reasons -3 and -1
		if (reason == ListenerStatsTask.ERROR_NOT_A_STATUS_PAGE
				|| reason == ListenerStatsTask.ERROR_NOT_FETCHED)
			radio.lastBadHtml = badHtml;
	}

}
