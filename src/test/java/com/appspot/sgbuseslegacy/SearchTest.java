/*
 * Types into the Search page of MainActivity and checks the outcome: a road name lists matching
 * stops, five digits open a stop, a short text with a digit opens a route, and no match shows a
 * toast. Each test starts on page 2 and destroys the activity after.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends ServerTest {
	ActivityController<MainActivity> controller;
	MainActivity activity;

	@Before
	public void open() {
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		((ViewPager) activity.findViewById(R.id.pager)).setCurrentItem(2);
	}

	@After
	public void close() {
		controller.pause().stop().destroy();
	}

	/**
	 * Sets the text, taps submit, lets the downloads finish and returns the activity started, or
	 * null if none.
	 */
	Intent submit(String text) throws InterruptedException {
		((EditText) activity.findViewById(R.id.search)).setText(text);
		activity.findViewById(R.id.submit).performClick();
		finishTasks();
		return shadowOf(activity).getNextStartedActivity();
	}

	@Test
	public void roadNameListsItsStopsAndTapOpensOne() throws Exception {
		EditText search = (EditText) activity.findViewById(R.id.search);
		ListView list = (ListView) page(activity, 2).getView().findViewById(R.id.listView);
		search.setText("east coast");
		// Pressing enter in the field submits just as the submit button does.
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
		finishBackground();
		// The stops found in the background reach the list only on the UI thread.
		assertEquals(list.getCount(), list.getAdapter().getCount());
		finishTasks();
		// Two stops match "east coast"; row 1 opens 92209.
		assertEquals("[St Patrick's Sch, Opp St Patrick's Sch]", rows(list.getAdapter(), list).toString());

		list.getAdapter().getView(1, null, list).performClick();
		assertEquals("92209", ((Stop) shadowOf(activity).getNextStartedActivity().getSerializableExtra("stop")).stopId);
	}

	@Test
	public void fiveDigitsOpenTheStopAndAShortTextWithADigitTheRoute() throws Exception {
		Intent stop = submit("92011");
		assertEquals(StopActivity.class.getName(), stop.getComponent().getClassName());
		assertEquals("92011", ((Stop) stop.getSerializableExtra("stop")).stopId);
		Intent route = submit("14");
		assertEquals("14", ((Route) route.getSerializableExtra("route")).routeName);
	}

	@Test
	public void noMatchEndsInTheToast() throws Exception {
		// Nothing matches zzz, so the toast is the only result.
		submit("zzz");
		assertEquals("No result found.", ShadowToast.getTextOfLatestToast());
	}
}
