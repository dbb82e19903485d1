package com.ixlevan.usaeasylistening;

final class Radio112761$15 implements StreamInfoTask2.LoadCallback {
	Radio112761 this$0;
	private final AudioItem val$item;

	Radio112761$15(Radio112761 radio112761, AudioItem audioitem) {
		this$0 = radio112761;
		val$item = audioitem;
	}

	@Override
	public final void onLoaded(ListenerStats liststats) {
		// Passes the stats on together with the item this listener was created for.
		this$0.showTrackInfo(val$item, liststats);
	}

	@Override
	public final void onError(String s, int i) {
		// Only codes -1 and -3 keep the string as lastBadHtml. All other codes are ignored.
		switch (i) {
		case -1: 
		case -3: 
			this$0.lastBadHtml = s;
			break;

		default:
			break;
		}
	}
}
