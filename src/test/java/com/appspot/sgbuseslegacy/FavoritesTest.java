/*
 * Drives the Favourites page of MainActivity and EditActivity against three saved favourites,
 * reading results through the rows drawn and through the database. The page test taps a row to
 * load its timing and follows its menu and edit buttons; the edit tests rename, delete and drag
 * rows and check what gets saved; the last checks that leaving the edit screen restarts the widget
 * service that runs.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

public class FavoritesTest extends ServerTest {
	@Before
	public void save() {
		// Gives every test routes 10, 14 and 155 in that rank order.
		favorites("92011|Opp Marine Parade CC|10", "92101|Blk 2|14", "75009|Tampines Int|155");
	}

	/** Each saved favourite as "route stop name", in rank order. */
	static List<String> saved() throws Exception {
		// Reads straight from the database, so it shows what an action saved, not what a list
		// still draws.
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		JSONArray favorites = db.getFavoriteJson();
		db.close();
		List<String> saved = new ArrayList<String>();
		for (int i = 0; i < favorites.length(); i++) {
			saved.add(favorites.getJSONObject(i).getString("routeName") + " " + favorites.getJSONObject(i).getString("stopName"));
		}
		return saved;
	}

	@Test
	public void pageListsFavouritesLoadsTimingOpensRouteAndEditAndShowsEdits() throws Exception {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = controller.get();
		View page = page(activity, 1).getView();
		ListView list = (ListView) page.findViewById(R.id.listView);
		// Page 1 is Favourites; each row's first line is the service.
		assertEquals("[10, 14, 155]", rows(list.getAdapter(), list).toString());

		View row = list.getAdapter().getView(1, null, list);
		TextView text2 = (TextView) row.findViewById(android.R.id.text2);
		assertEquals("Blk 2", text2.getText().toString());
		// Tapping starts DownloadTimingTask, so the row shows "..." until finishTasks lets the
		// download end and its result be posted.
		row.performClick();
		assertEquals("...", text2.getText().toString());
		finishTasks();
		assertTrue(text2.getText().toString().matches("\\d+ min \\d+ min"));

		row.findViewById(R.id.menu).performClick();
		// The menu button opens the route screen for that row's service and stop.
		Route route = (Route) shadowOf(activity).getNextStartedActivity().getSerializableExtra("route");
		assertEquals("14 92101", route.routeName + " " + route.stopId);
		((LinearLayout) page.findViewById(R.id.linearLayoutHorizontalFavorite)).getChildAt(0).performClick();
		assertEquals(EditActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

		DBAdapter db = new DBAdapter(activity).open();
		// Deletes route 10 outside the page; the pause and resume below are what make the list
		// show it gone.
		db.deleteFavorite(1);
		db.close();
		controller.pause().resume();
		assertEquals("[14, 155]", rows(list.getAdapter(), list).toString());
		controller.pause().stop().destroy();
	}

	@Test
	public void editScreenRenamesDeletesAndClosesItsCursorOnLeaving() throws Exception {
		ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class).setup();
		EditActivity activity = controller.get();
		ListView list = activity.listView;
		View row = list.getAdapter().getView(0, null, list);
		assertEquals("10 Opp Marine Parade CC", ((TextView) row.findViewById(R.id.text)).getText().toString());

		// Tapping the name opens the rename dialog; its positive button saves the typed name, and
		// idling the main looper runs what the click posted.
		row.findViewById(R.id.text).performClick();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Rename Stop", shadowOf(dialog).getTitle().toString());
		((EditText) shadowOf(dialog).getView()).setText("Home");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Only the stop name changes; the service and the rank stay.
		assertEquals("[10 Home, 14 Blk 2, 155 Tampines Int]", saved().toString());

		// Row 1 is 14 Blk 2; its delete button removes it at once.
		list.getAdapter().getView(1, null, list).findViewById(R.id.delete).performClick();
		assertEquals("[10 Home, 155 Tampines Int]", saved().toString());

		controller.pause().stop().destroy();
		// Destroying the activity must close the cursor its list reads.
		assertTrue(activity.cursor.isClosed());
	}

	/**
	 * Sends one touch event to the list at x 20 and at the vertical middle of the given row, so
	 * the list's own intercept logic decides who handles it.
	 */
	void touch(View view, int action, View row) {
		long now = SystemClock.uptimeMillis();
		MotionEvent event = MotionEvent.obtain(now, now, action, 20, row.getTop() + row.getHeight() / 2f, 0);
		view.dispatchTouchEvent(event);
		event.recycle();
	}

	@Test
	public void draggingARowDropsItAtAnotherPlace() throws Exception {
		EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().get();
		ListView list = activity.listView;
		// Down on row 0, a move one row down passes the touch slop and starts the drag, and up on
		// row 2 drops 10 after 14 and 155.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(1));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(2));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(2));
		assertEquals("[14 Blk 2, 155 Tampines Int, 10 Opp Marine Parade CC]", saved().toString());

		// Upward, and a drop on the footer ("Tap stop name to rename") does nothing.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(2));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(0));
		// Row 3 is the footer: with three rows and one footer getCount is 4, so rowAt gives
		// INVALID_POSITION for position 3 and the drop is skipped.
		touch(list, MotionEvent.ACTION_DOWN, list.getChildAt(0));
		touch(list, MotionEvent.ACTION_MOVE, list.getChildAt(3));
		touch(list, MotionEvent.ACTION_UP, list.getChildAt(3));
		assertEquals("[10 Opp Marine Parade CC, 14 Blk 2, 155 Tampines Int]", saved().toString());
	}

	@Test
	public void upRestartsTheRunningWidgetServices() {
		EditActivity activity = Robolectric.buildActivity(EditActivity.class).setup().get();
		// Makes the activity manager report WidgetBusService as running, the case the up button
		// restarts.
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(activity, WidgetBusService.class);
		shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE))
				.setServices(Collections.singletonList(running));
		// Pressing up starts the service once and finishes the activity.
		shadowOf(activity).clickMenuItem(android.R.id.home);
		assertEquals(WidgetBusService.class.getName(),
				shadowOf(activity).getNextStartedService().getComponent().getClassName());
		assertEquals(null, shadowOf(activity).getNextStartedService());
		assertTrue(activity.isFinishing());
	}
}
