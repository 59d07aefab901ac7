/*
 * Tests two home-screen widgets under Robolectric against the bus data that ServerTest serves.
 * Each test places a widget with place, builds its row factory with factory, then sends broadcasts
 * with tap the way the widget's buttons would, and reads the rendered rows with row. Rows follow
 * the favourites saved before each test, one row per favourite. A "refresh" tap followed by
 * finishTasks fills in timing text, and a "main" tap must start MainActivity.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RemoteViewsService;
import android.widget.RemoteViewsService.RemoteViewsFactory;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class WidgetTest extends ServerTest {
	Application app = RuntimeEnvironment.getApplication();

	@Before
	public void save() {
		// Two favourites give the two rows that both tests count; in each row the service number
		// shows first, then the stop name.
		favorites("92011|Opp Marine Parade CC|10", "92101|Blk 2|14");
	}

	/** Places the widget, then runs the service that it starts, as the system would. */
	int place(Class<? extends AppWidgetProvider> provider, int layout, Class<? extends Service> service) {
		int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(provider, layout);
		// Robolectric records started services without running them, so this checks the widget
		// asked for the right service before the test runs it itself.
		assertEquals(service.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// Flags 0 and start id 1, as for a first start by the system.
		Robolectric.buildService(service).create().startCommand(0, 1);
		return id;
	}

	/** A tap on a row, the title, the icon or the empty view: the broadcast that it sends. */
	void tap(Class<? extends AppWidgetProvider> provider, String action, int row, int id) {
		app.sendBroadcast(new Intent(app, provider).setAction(action).putExtra("row", row)
				.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		// The broadcast is only queued on the main looper; idling it runs the provider's receiver
		// before the caller asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The row's two lines, as the widget shows them. */
	String row(RemoteViewsFactory factory, int position) {
		// Reloads the data first, so the row shows what taps have changed since the factory was
		// built.
		factory.onDataSetChanged();
		// Inflates the RemoteViews into a real view under a throwaway parent, so the text views
		// can be read.
		View view = factory.getViewAt(position).apply(app, new FrameLayout(app));
		return ((TextView) view.findViewById(R.id.text1)).getText() + " | "
				+ ((TextView) view.findViewById(R.id.text2)).getText();
	}

	/** The row factory that the widget's adapter intent gets from the views service. */
	RemoteViewsFactory factory(Class<? extends RemoteViewsService> service, int id) {
		RemoteViewsFactory factory = Robolectric.setupService(service)
				.onGetViewFactory(new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
		factory.onCreate();
		// Runs after onCreate, the same order a widget host uses before it asks for rows.
		factory.onDataSetChanged();
		return factory;
	}

	@Test
	public void busWidgetListsFavouritesLoadsATimingAndOpensTheApp() throws Exception {
		int id = place(WidgetBus.class, R.layout.widget_bus, WidgetBusService.class);
		RemoteViewsFactory rows = factory(WidgetBusListViewService.class, id);
		assertEquals(2, rows.getCount());
		assertEquals("10 Opp Marine Parade CC | ", row(rows, 0));

		tap(WidgetBus.class, "refresh", 1, id);
		finishTasks();
		// The list widget shows two minute counts after the tapped row.
		assertTrue(row(rows, 1), row(rows, 1).matches("14 Blk 2 \\| \\d+ min \\d+ min"));

		tap(WidgetBus.class, "main", 0, id);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void stackWidgetShowsOnlyTheTappedRowsTimingCompacted() throws Exception {
		int id = place(WidgetSingle.class, R.layout.widget_single, WidgetSingleService.class);
		RemoteViewsFactory rows = factory(WidgetSingleStackViewService.class, id);
		assertEquals(2, rows.getCount());

		tap(WidgetSingle.class, "refresh", 0, id);
		finishTasks();
		// The stack widget packs both counts into one "n,m" string.
		assertTrue(row(rows, 0), row(rows, 0).matches("10 Opp Marine Parade CC \\| \\d+,\\d+"));
		tap(WidgetSingle.class, "refresh", 1, id);
		finishTasks();
		// Refreshing row 1 clears row 0's timing, so only the last tapped row keeps one.
		assertEquals("10 Opp Marine Parade CC | ", row(rows, 0));
		assertTrue(row(rows, 1), row(rows, 1).matches("14 Blk 2 \\| \\d+,\\d+"));

		tap(WidgetSingle.class, "main", 0, id);
		assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}
}
