package com.calrero.lgudjtrbru;

import static org.junit.Assert.assertEquals;

import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class Audio527866Test {

	@Test
	public void startShowsTheBundledPlaylistAndMakesTheCacheFileCurrent() throws Exception {
		Host host = new Host();
		Audio527866 activity = Robolectric.buildActivity(Audio527866.class).setup().get();
		host.settle();

		ListView tracks = activity.findViewById(R.id.tracks);
		assertEquals(2, tracks.getAdapter().getCount());
		assertEquals("Sample track", tracks.getAdapter().getItem(0).toString());
		assertEquals(Audio527866.CACHE_FILE, host.cache.get().currentFile);
	}
}
