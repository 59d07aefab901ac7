/*
 * Opens RouteActivity for a service, with or without a starting stop, and checks which stops it
 * lists and how the direction button changes them. open() passes a Route with only routeName and
 * stopId set as the "route" extra and waits for the downloads.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.LinearLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RouteTest extends ServerTest {
	RouteActivity open(String routeName, String stopId) throws InterruptedException {
		Route route = new Route();
		route.routeName = routeName;
		route.stopId = stopId;
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), RouteActivity.class).putExtra("route", route);
		RouteActivity activity = Robolectric.buildActivity(RouteActivity.class, intent).setup().get();
		finishTasks();
		return activity;
	}

	String rows(RouteActivity activity) {
		return rows(activity.adapter, activity.getListView()).toString();
	}

	/**
	 * Child 0 of the route screen's bar is the direction button.
	 */
	void direction(RouteActivity activity) {
		((LinearLayout) activity.findViewById(R.id.linearLayoutHorizontalRoute)).getChildAt(0).performClick();
	}

	@Test
	public void showsTheRouteOnwardFromTheStopSwitchesDirectionAndTapOpensAStop() throws Exception {
		RouteActivity activity = open("14", "92011");
		assertEquals("Route 14", activity.getTitle());
		// Starting at 92011, only 92011 and the stop after it are listed.
		assertEquals("[92011 Opp Marine Parade CC, 92021 Blk 55]", rows(activity));

		// The first tap lists five stops from 10009 with 92011 and 92021 at the end; the second
		// lists six from 92029.
		direction(activity);
		assertEquals("[10009 Bt Merah Int, 92111 Still Rd Stn, 92101 Blk 2, 92011 Opp Marine Parade CC, 92021 Blk 55]",
				rows(activity));
		direction(activity);
		assertEquals("[92029 Opp Blk 55, 92019 Marine Parade CC, 92109 Opp Blk 2, 92119 Opp Still Rd Stn, "
				+ "10009 Bt Merah Int, 01012 Hotel Grand Pacific]", rows(activity));

		// Row 5 is the last of the six, 01012.
		activity.adapter.getView(5, null, activity.getListView()).performClick();
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals("01012", ((Stop) intent.getSerializableExtra("stop")).stopId);
	}

	@Test
	public void withoutAStopShowsDirectionOneAndDirectionAlternatesBetweenDirectionsOfEqualLength() throws Exception {
		// An empty stop id lists one three-stop list from its start, and taps swap between it and
		// the other.
		RouteActivity activity = open("20", "");
		String one = "[92011 Opp Marine Parade CC, 92021 Blk 55, 92041 Parkway Pde]";
		assertEquals(one, rows(activity));
		direction(activity);
		assertEquals("[92049 Opp Parkway Pde, 92029 Opp Blk 55, 92019 Marine Parade CC]", rows(activity));
		direction(activity);
		assertEquals(one, rows(activity));
	}

	@Test
	public void stopOnlyInDirectionTwoShowsDirectionTwoOnward() throws Exception {
		// 92119 is only in the second list, so the screen opens on that list from 92119 onward.
		assertEquals("[92119 Opp Still Rd Stn, 10009 Bt Merah Int, 01012 Hotel Grand Pacific]",
				rows(open("14", "92119")));
	}
}
