package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.BusServer;

/** Runs a test class against the stand-in bus data server, and waits for the app's downloads. */
@RunWith(RobolectricTestRunner.class)
public abstract class ServerTest {
	static HttpServer server;

	@BeforeClass
	public static void startServer() throws Exception {
		server = BusServer.start();
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	/**
	 * Lets the downloads started so far finish (AsyncTask runs them one after another), then runs
	 * what they post to the UI thread; again, for downloads that those start.
	 */
	static void finishTasks() throws InterruptedException {
		for (int round = 0; round < 5; round++) {
			finishBackground();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** Lets the downloads started so far finish their background work; runs nothing on the UI thread. */
	static void finishBackground() throws InterruptedException {
		CountDownLatch done = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
		assertTrue(done.await(30, TimeUnit.SECONDS));
	}

	/** Holds back the downloads started from now on until the returned latch is counted down. */
	static CountDownLatch holdTasks() {
		CountDownLatch hold = new CountDownLatch(1);
		AsyncTask.SERIAL_EXECUTOR.execute(() -> {
			try {
				hold.await();
			} catch (InterruptedException e) {
			}
		});
		return hold;
	}

	/** The fragment of MainActivity's page at position (FragmentPagerAdapter tags it with the pager's id). */
	static Fragment page(MainActivity activity, int position) {
		return activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + position);
	}

	/** A location fix of the given age in milliseconds, as the device's provider reports it. */
	static void fix(Context context, String provider, double latitude, double longitude, long age) {
		Location location = new Location(provider);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setTime(System.currentTimeMillis() - age);
		shadowOf((LocationManager) context.getSystemService(Context.LOCATION_SERVICE)).simulateLocation(location);
	}

	/** Saves favourites as the stop screen does: each a stop id, its name and a service. */
	static void favorites(String... stopNameRoute) {
		DBAdapter db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		for (String favorite : stopNameRoute) {
			String[] f = favorite.split("\\|");
			db.insertFavorite(f[0], f[1], f[2]);
		}
		db.close();
	}

	/** The first line of each row that the adapter draws. */
	static List<String> rows(Adapter adapter, ViewGroup parent) {
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++) {
			rows.add(((TextView) adapter.getView(i, null, parent).findViewById(android.R.id.text1)).getText().toString());
		}
		return rows;
	}
}
