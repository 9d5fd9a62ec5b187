/*
 * Drives the activity through Host as the tests do, but only prints: it settles after the launch
 * and after each tap, then reads the latest dialog.
 */
package com.calrero.lgudjtrbru;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start (`mvn -q test -Dtest=Start`, not one of the tests): launches Audio527866 with
 * Robolectric as its Android host, prints what the screen shows, then taps each track and prints
 * the track info it gives.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		Host host = new Host();
		Audio527866 activity = Robolectric.buildActivity(Audio527866.class).setup().get();
		host.settle();
		View cover = activity.findViewById(R.id.cover);
		System.out.println("Cover: " + cover.getWidth() + " x " + cover.getHeight());
		ListView tracks = activity.findViewById(R.id.tracks);
		for (int position = 0; position < tracks.getCount(); position++) {
			System.out.println("Track " + (position + 1) + ": " + tracks.getItemAtPosition(position));
		}
		for (int position = 0; position < tracks.getCount(); position++) {
			System.out.println("\nTap on " + tracks.getItemAtPosition(position) + ":");
			shadowOf(tracks).performItemClick(position);
			host.settle();
			AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
			// A ProgressDialog means the lookup is still waiting. Advancing the main looper by
			// TRACK_INFO_TIMEOUT_MILLIS lets the timeout show its toast, and that toast text is
			// printed instead of a dialog.
			if (!(shown instanceof ProgressDialog)) {
				System.out.println(shadowOf(shown).getTitle() + "\n" + shadowOf(shown).getMessage());
			} else {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Audio527866.TRACK_INFO_TIMEOUT_MILLIS));
				System.out.println(ShadowToast.getTextOfLatestToast());
			}
		}
	}
}
