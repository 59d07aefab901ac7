/*
 * Checks DBAdapter's favourites on a database opened before each test and closed after: that a
 * stop and service are stored once, that ranks stay 0, 1, 2 with no gap after a delete, and that
 * timings and reordering keep to their own row.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;

import android.database.Cursor;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DBAdapterTest {
	DBAdapter db;

	@Before
	public void open() {
		db = new DBAdapter(RuntimeEnvironment.getApplication()).open();
		// Starts every test with three favourites ranked 0, 1 and 2 in insert order.
		db.insertFavorite("92011", "Opp Marine Parade CC", "10");
		db.insertFavorite("92011", "Opp Marine Parade CC", "14");
		db.insertFavorite("92101", "Blk 2", "14");
	}

	@After
	public void close() {
		db.close();
	}

	/** Each favourite as "route stop rank", in rank order. */
	String ranks() {
		Cursor c = db.getAllFavorite();
		String ranks = "";
		while (c.moveToNext()) {
			ranks += c.getString(3) + " " + c.getString(1) + " " + c.getInt(4) + ", ";
		}
		c.close();
		return ranks;
	}

	@Test
	public void insertKeepsEachStopAndServiceOnceAndDeleteClosesTheRankGap() {
		// The same stop and service under another name adds no row.
		db.insertFavorite("92011", "Home", "10");
		assertEquals(3, db.getSize());
		assertEquals("10 92011 0, 14 92011 1, 14 92101 2, ", ranks());

		// Removes 14 at 92011, the row ranked 1; 14 at 92101 moves up to 1 and the new favourite
		// takes 2.
		db.deleteFavorite(2);
		db.insertFavorite("75009", "Tampines Int", "155");
		assertEquals("10 92011 0, 14 92101 1, 155 75009 2, ", ranks());
	}

	@Test
	public void updateTimingReachesOnlyThatStopAndService() throws Exception {
		db.updateTiming("92011", "14", "3 min 15 min");
		// Moves 10 from first to last even though 5 is past the end; the timing stays with 14 at
		// 92011, now first.
		db.reorderFavorite(1, 5);
		JSONArray favorites = db.getFavoriteJson();
		assertEquals(3, favorites.length());
		assertEquals("14 92011 Opp Marine Parade CC 3 min 15 min", favorites.getJSONObject(0).getString("routeName") + " "
				+ favorites.getJSONObject(0).getString("stopId") + " " + favorites.getJSONObject(0).getString("stopName")
				+ " " + favorites.getJSONObject(0).getString("timing"));
		assertEquals("", favorites.getJSONObject(1).optString("timing") + favorites.getJSONObject(2).optString("timing"));
		assertEquals("10", favorites.getJSONObject(2).getString("routeName"));
	}
}
