package com.calrero.lgudjtrbru;

final class Audio527866$16 implements RemoteInfoTask.Callback {
	final Audio527866 outer;
	final AudioItem item;

	Audio527866$16(Audio527866 activity, AudioItem audioItem) {
		outer = activity;
		item = audioItem;
	}

	@Override
	public final void onItemData(ItemData data) {
		Audio527866.access$3300(outer, item, data);
	}

	@Override
	public final void onError(String bodyText, int state) {
		// Only states -3 and -1 keep the body text in lastBadHtml; other errors are dropped.
		if ((state == -3) || (state == -1)) {
			outer.lastBadHtml = bodyText;
		}

		return;
	}
}
