package com.calrero.lgudjtrbru;

import android.widget.Toast;

final class Audio527866$19 implements Runnable {
	final Audio527866 this$0;

	Audio527866$19(Audio527866 activity) {
		this$0 = activity;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
