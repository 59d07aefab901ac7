/*
 * Exercises the Nearby page by feeding the shadow location manager fixes: a fresh GPS fix lists
 * the stops around it, refresh and the map reload for a new place, and without a usable fix the
 * page prompts and then falls back. Each test opens MainActivity before and destroys it after.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class NearbyTest extends ServerTest {
	ActivityController<MainActivity> controller;
	NearbyFragment nearby;
	ListView list;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		// Page 0 is Nearby; its list and button bar are read through the fragment's view.
		nearby = (NearbyFragment) page(controller.get(), 0);
		list = (ListView) nearby.getView().findViewById(R.id.listView);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	void tapButton(int index) {
		((LinearLayout) nearby.getView().findViewById(R.id.linearLayoutHorizontal)).getChildAt(index).performClick();
	}

	@Test
	public void gpsFixListsTheStopsAroundAndTapOpensOne() throws Exception {
		// A fix of age 0; finishTasks lets the page's download run and its rows reach the list.
		fix(controller.get(), LocationManager.GPS_PROVIDER, 1.312655, 103.8941436, 0);
		finishTasks();
		List<String> rows = rows(list.getAdapter(), list);
		// Twelve stops come back, 92011 first.
		assertEquals(12, rows.size());
		assertEquals("92011 Opp Marine Parade CC", rows.get(0));

		// Tapping a stop opens StopActivity with that Stop as the "stop" extra.
		list.getAdapter().getView(0, null, list).performClick();
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		assertEquals(StopActivity.class.getName(), intent.getComponent().getClassName());
		assertEquals("92011", ((Stop) intent.getSerializableExtra("stop")).stopId);

		// Refresh at another place: the rows on screen stay until the UI thread takes the new ones.
		tapButton(0);
		// Taken before the fix, so the download the fix starts waits behind it and the check below
		// falls between its background and UI parts.
		CountDownLatch hold = holdTasks();
		fix(controller.get(), LocationManager.GPS_PROVIDER, 1.35403, 103.94339, 0);
		shadowOf(Looper.getMainLooper()).idle();
		hold.countDown();
		finishBackground();
		// Compares the count the list last took with the adapter's; they match while the finished
		// download's rows still wait on the UI thread.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		finishTasks();
		assertEquals("[75009 Tampines Int]", rows(list.getAdapter(), list).toString());
	}

	@Test
	public void mapMarksTheStopsReloadsOnCameraMoveAndTapOpensOne() throws Exception {
		fix(controller.get(), LocationManager.GPS_PROVIDER, 1.312655, 103.8941436, 0);
		finishTasks();
		// Button 1 starts the map screen; that intent builds NearbyMapActivity below, so the map
		// centres on the same fix.
		tapButton(1);
		Intent intent = shadowOf(controller.get()).getNextStartedActivity();
		NearbyMapActivity mapActivity = Robolectric.buildActivity(NearbyMapActivity.class, intent).setup().get();
		finishTasks();
		GoogleMap map = ((MapFragment) mapActivity.getFragmentManager().findFragmentById(R.id.map)).getMap();
		assertEquals(1.312655, map.getCameraPosition().target.latitude, 1e-9);
		assertEquals(12, map.getMarkers().size());

		// Moving the camera to the second place reloads the markers for it.
		map.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(1.35403, 103.94339), 15));
		finishTasks();
		List<Marker> markers = map.getMarkers();
		assertEquals(1, markers.size());
		assertEquals("Tampines Int", markers.get(0).getTitle());

		// A marker click opens the stop it marks.
		map.click(markers.get(0));
		intent = shadowOf(mapActivity).getNextStartedActivity();
		assertEquals("75009", ((Stop) intent.getSerializableExtra("stop")).stopId);
	}

	@Test
	public void withoutAFixItPromptsOnceThenUsesTheDefaultLocation() throws Exception {
		// The shortened TIME_LIMIT lets the wait for a fix run out within the 300 ms sleep, with
		// no fix ever given.
		nearby.TIME_LIMIT = 10;
		tapButton(0);
		Thread.sleep(300);
		finishTasks();
		// The first time out shows a dialog and leaves the list empty; the second tap lists stops
		// around the default place, 92011 first.
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(0, list.getAdapter().getCount());

		tapButton(0);
		Thread.sleep(300);
		finishTasks();
		assertEquals("92011 Opp Marine Parade CC", rows(list.getAdapter(), list).get(0));
	}

	@Test
	public void staleGpsFixIsIgnoredAndTheLastNetworkFixIsUsed() throws Exception {
		// A GPS fix eight minutes old (8 × 60 × 1000 ms) lists nothing.
		fix(controller.get(), LocationManager.GPS_PROVIDER, 1.312655, 103.8941436, 8 * 60 * 1000);
		finishTasks();
		assertEquals(0, list.getAdapter().getCount());

		// A fresh network fix, which the next refresh uses once the shortened wait ends.
		fix(controller.get(), LocationManager.NETWORK_PROVIDER, 1.35403, 103.94339, 0);
		nearby.TIME_LIMIT = 10;
		tapButton(0);
		Thread.sleep(300);
		finishTasks();
		assertEquals("[75009 Tampines Int]", rows(list.getAdapter(), list).toString());
	}
}
