package com.calrero.lgudjtrbru;

/**
 * Closes dialog 3 and shows dialog 2 with only the item's title and description, clearing the
 * other track fields.
 */
final class Audio527866$18 implements Runnable {
	final Audio527866 this$0;
	final AudioItem val$a;

	Audio527866$18(Audio527866 activity, AudioItem audioitem) {
		this$0 = activity;
		val$a = audioitem;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio527866.access$5300(this$0);
		Audio527866.access$5500(this$0);
		this$0.trackInfoTitle = val$a.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$a.description;
		Audio527866.access$5100(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
