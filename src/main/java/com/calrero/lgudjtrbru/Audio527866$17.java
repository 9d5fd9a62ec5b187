package com.calrero.lgudjtrbru;

/**
 * Closes dialog 3, fills the track info fields from the lookup result and shows dialog 2.
 */
final class Audio527866$17 implements ResultCallback {
	final Audio527866 outer;
	final AudioItem item;

	Audio527866$17(Audio527866 activity, AudioItem audioItem) {
		this.outer = activity;
		this.item = audioItem;
	}

	@Override
	public final void onResult(TrackInfo trackInfo) {
		outer.removeDialog(3);
		Audio527866.access$5300(outer);
		outer.trackInfoTitle = item.title;

		// A null result still shows the dialog, with artist, album and year empty.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio527866.access$5100(outer);
		outer.showingTrackInfo = true;
		Audio527866.access$5500(outer);
		outer.showDialog(2);
	}
}
