/*
 * Callback for ListenerStatsTask: a result is passed, together with the bound item, to
 * radio.showStreamInfo, while a failure only stores the returned HTML in radio.badHtml for two
 * status codes.
 */
package com.ixlevan.usaeasylistening;

final class TrackInfoItemChooserListener implements ListenerStatsTask.LoadCallback {
	private final Radio112744 radio;
	private final AudioItem item;

	TrackInfoItemChooserListener(final Radio112744 radio, final AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onLoaded(ListenerStats loadResult) {
		radio.showStreamInfo(item, loadResult);
	}

	@Override
	public final void onError(String html, int status) {
		// Only these two failure codes keep the returned HTML.
		switch (status) {
		case -3:
		case -1:
			radio.badHtml = html;
			break;
		default:
			break;
		}
	}
}
