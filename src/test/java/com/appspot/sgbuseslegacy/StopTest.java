/*
 * Opens StopActivity for stop 92011 and checks its service list, that tapping a service shows its
 * timing and saves it as a favourite with that timing, and that its menu opens the route; a second
 * test runs DownloadTimingTask directly for a service that does not call at the stop.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class StopTest extends ServerTest {
	@Test
	public void listsTheServicesAndTapShowsAndSavesTheTiming() throws Exception {
		Stop stop = new Stop();
		stop.stopId = "92011";
		stop.stopName = "Opp Marine Parade CC";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StopActivity.class).putExtra("stop", stop);
		// Held before the activity starts, so its services download waits and the next check can
		// run between its background and UI parts.
		CountDownLatch hold = holdTasks();
		StopActivity activity = Robolectric.buildActivity(StopActivity.class, intent).setup().get();
		hold.countDown();
		finishBackground();
		// The services found in the background reach the list only on the UI thread.
		assertEquals(activity.getListView().getCount(), activity.getListView().getAdapter().getCount());
		finishTasks();
		assertEquals("Opp Marine Parade CC", activity.getTitle());
		assertEquals("[10, 14, 20]", rows(activity.adapter, activity.getListView()).toString());

		View row = activity.adapter.getView(0, null, activity.getListView());
		TextView timing = (TextView) row.findViewById(android.R.id.text2);
		// One tap both shows the timing and saves the favourite; the database starts empty, so the
		// saved one is at index 0.
		row.performClick();
		assertEquals("...", timing.getText().toString());
		finishTasks();
		assertTrue(timing.getText().toString(), timing.getText().toString().matches("\\d+ min \\d+ min"));
		DBAdapter db = new DBAdapter(activity).open();
		JSONObject favorite = db.getFavoriteJson().getJSONObject(0);
		db.close();
		assertEquals("10 92011 Opp Marine Parade CC " + timing.getText(), favorite.getString("routeName") + " "
				+ favorite.getString("stopId") + " " + favorite.getString("stopName") + " " + favorite.getString("timing"));

		row.findViewById(R.id.menu).performClick();
		Route route = (Route) shadowOf(activity).getNextStartedActivity().getSerializableExtra("route");
		assertEquals("10 92011", route.routeName + " " + route.stopId);
	}

	@Test
	public void serviceThatDoesNotCallThereGetsNoTiming() throws Exception {
		TextView text = new TextView(RuntimeEnvironment.getApplication());
		// Neither tag is in the response for 155 at 92011, so timing stays "" and the view shows
		// that.
		new DownloadTimingTask(RuntimeEnvironment.getApplication(), text, "155", "92011").execute();
		finishTasks();
		assertEquals("", text.getText().toString());
	}
}
