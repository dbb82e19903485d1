package com.ixlevan.usaeasylistening;

/**
 * Passes loaded listener stats for an audio item on to the activity and keeps the
 * response of a failed load.
 */
final class TrackLoadCallback implements ListenerStatsTask.LoadCallback {

	final AudioItem item;

	final Radio112739 owner;

	TrackLoadCallback(Radio112739 radio112739, AudioItem aitem) {
		item = aitem;
		owner = radio112739;
	}

	@Override
	public final void onLoaded(ListenerStats listenerstats) {
		owner.showTrackInfo(item, listenerstats);
	}

	@Override
	public final void onError(String s, int i) {
		// Only error codes -3 and -1 keep the response text; all other errors are dropped.
		if (i == -3 || i == -1) {
			owner.lastBadHtml = s;
		}
	}
}
