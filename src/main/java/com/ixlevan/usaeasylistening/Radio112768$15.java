package com.ixlevan.usaeasylistening;

/**
 * A listener is made for each item, so results are matched to the item that asked.
 */
final class Radio112768$15 implements ItemChooser.ItemChooserListener {
	
	final Radio112768 radio;
	final AudioItem item;

	Radio112768$15(Radio112768 radio, AudioItem item) {
		this.radio = radio;
		this.item = item;
	}

	@Override
	public final void onItemLoaded(LoadResult result) {
		Radio112768.access$3100(radio, item, result);
	}

	@Override
	public final void onItemError(String html, int code) {
		switch(code) {
		// Only codes -3 and -1 keep the returned HTML; all other codes are ignored.
		case -3:
		case -1:
			radio.lastBadHtml = html;
			break;
		}
	}
}
