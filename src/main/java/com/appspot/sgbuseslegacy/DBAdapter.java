/*
 * Stores favorite stop-and-route pairs in one SQLite table and uses the rank column as their
 * display order. The caller constructs the adapter and calls open to obtain the writable db handle
 * that every other method shares, then calls close when done. Inserts append at a rank equal to
 * the current row count, deletes renumber the ranks back to 0..n-1, and getAllFavorite and
 * getFavoriteJson read rows in rank order.
 */
package com.appspot.sgbuseslegacy;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBAdapter {
	/**
	 * Column order here fixes the cursor indices used later: 0 _id, 1 stopId, 2 stopName, 3
	 * routeName, 4 rank, 5 timing.
	 */
	private static final String DATABASE_CREATE = "create table favorite (_id integer primary key autoincrement, stopId text, stopName text, routeName text, rank integer, timing text);";
	private static final String DATABASE_NAME = "SG Buses Legacy";
	private static final String DATABASE_TABLE = "favorite";
	private static final int DATABASE_VERSION = 1;

	private static final String KEY_ROWID = "_id";
	private static final String KEY_STOP_ID = "stopId";
	private static final String KEY_STOP_NAME = "stopName";
	private static final String KEY_ROUTE_NAME = "routeName";
	private static final String KEY_RANK = "rank";
	private static final String KEY_TIMING = "timing";

	private final Context context;
	private DatabaseHelper DBHelper;
	private SQLiteDatabase db;
	int id = 0;

	public DBAdapter(Context ctx) {
		this.context = ctx;
		DBHelper = new DatabaseHelper(context);
	}

	private static class DatabaseHelper extends SQLiteOpenHelper {
		DatabaseHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) { db.execSQL(DATABASE_CREATE); }

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			Log.w(DATABASE_NAME, "Upgrading database from version "
        + oldVersion + " to " + newVersion
        + ", which will destroy all old data");
			db.execSQL("DROP TABLE IF EXISTS favorite");
			onCreate(db);
		}
  }
    
  // ---opens the database---
  public DBAdapter open() throws SQLException {
  	// db is assigned only here, so open must run before any other method or they fail on a null
  	// handle.
  	db = DBHelper.getWritableDatabase();
  	return this;
  }

  // ---closes the database---
  public void close() throws SQLException {
  	DBHelper.close();
  }
  
	// ---insert a favorite into the database unless it already exists---
	public void insertFavorite(String stopId, String stopName, String routeName) {
		ContentValues initialValues;
		Cursor cursor;
		try {
			// A row with the same route and stop counts as a duplicate, so the same pair is never
			// stored twice.
			cursor = db.rawQuery("SELECT * FROM " + DATABASE_TABLE +
					" where " + KEY_ROUTE_NAME + "=?" +
					" and " + KEY_STOP_ID + " = ?", new String[]{routeName, stopId});
			if(!cursor.moveToFirst()) {
				initialValues = new ContentValues();
				initialValues.put(KEY_STOP_ID, stopId);
				initialValues.put(KEY_STOP_NAME, stopName);
				initialValues.put(KEY_ROUTE_NAME, routeName);
				// Rank equals the row count before insertion, so with ranks 0, 1 and 2 already
				// stored the new row gets 3 and sorts last.
				initialValues.put(KEY_RANK, getSize());
				db.insertOrThrow(DATABASE_TABLE, null, initialValues);
			}
			cursor.close();
		} catch (Exception ex) {
			Log.d("sql insert favorite", ex.toString());
		}
	}

	// ---deletes a particular favorite---
	public void deleteFavorite(int rowId) {
		try {
			db.delete(DATABASE_TABLE, KEY_ROWID + " = " + rowId, null);
			// Renumbering after the delete closes the gap, so deleting rank 1 of 0..3 leaves 0..2.
			reorderFavorite();
		} catch (Exception ex) {
			Log.d("delete db", ex.toString());
		}
	}

	// ---Get Record Count
	public int getSize() {
		// COUNT(stopId) counts only rows whose stopId is not null.
		Cursor cursor = db.rawQuery("SELECT COUNT(" + KEY_STOP_ID + ") FROM " + DATABASE_TABLE, null);
		cursor.moveToFirst();
		int size = cursor.getInt(0);
		cursor.close();
		return size;
	}

	// ---retrieves all the favorites---
	public Cursor getAllFavorite() {
		// The caller owns this cursor and must close it.
		Cursor cursor = db.rawQuery("SELECT * FROM " + DATABASE_TABLE + 
				" order " +
				"BY " + KEY_RANK, null);
		return cursor;
	}

	// renumbers the ranks consecutively from 0
	public void reorderFavorite() {
		Cursor c = db.rawQuery("select * FROM " + DATABASE_TABLE + " order by " + KEY_RANK, null);
		int i = 0;
		if (c.moveToFirst()) {
			do {
				try {
					// Column 0 is _id, which as an integer primary key is the same value as rowid
					// in the update.
					int id = c.getInt(0);
					// SQLite column names ignore case, so Rank updates the rank column.
					String sql = "update " + DATABASE_TABLE + " set Rank=" + i + " where rowid=" + id;
					db.execSQL(sql);
					i++;
				} catch (Exception ex) {
					Log.d("reorder", ex.toString());
				}
			} while (c.moveToNext());
		}
		c.close();
	}

	/**
	 * Sets one row's rank without touching the others, so callers must keep the ranks consistent
	 * themselves.
	 */
	public void reorderFavorite(int id, int i) {
		String sql = "update " + DATABASE_TABLE + " set Rank=" + i + " where rowid=" + id;
		db.execSQL(sql);
	}
  
	public void updateTiming(String stopId, String routeName, String timing) {
		try {
			String where = KEY_STOP_ID + "=?" + " and " + KEY_ROUTE_NAME + "=?";
			String[] arg = {stopId, routeName};
			ContentValues cv = new ContentValues();
			cv.put(KEY_TIMING, timing);
			// Updates every row matching the stop and route, and changes nothing when none match.
			db.update(DATABASE_TABLE, cv, where, arg);
		} catch (Exception ex) {
			Log.d("update timing db", ex.toString());
		}
	}

	public void updateStopName(int rowId, String stopName) {
		try {
			String where = KEY_ROWID + "=" + rowId;
			ContentValues cv = new ContentValues();
			cv.put(KEY_STOP_NAME, stopName);
			db.update(DATABASE_TABLE, cv, where, null);
		} catch (Exception ex) {
			Log.d("update stopName db", ex.toString());
		}
	}

	public JSONArray getFavoriteJson() {
		JSONArray ja = new JSONArray();
		String sql = "SELECT * FROM " + DATABASE_TABLE + " ORDER by rank";
		Cursor cursor = db.rawQuery(sql, null);
		String stopId, stopName, routeName, timing;

		if (cursor.moveToFirst()) {
			do {
				stopId = cursor.getString(1);
				stopName = cursor.getString(2);
				routeName = cursor.getString(3);
				// Column 4, rank, is skipped because the array order already reflects it.
				timing = cursor.getString(5);

				JSONObject jo = new JSONObject();
				try {
					jo.put("stopId", stopId);
					jo.put("stopName", stopName);
					jo.put("routeName", routeName);
					// If timing is null, org.json removes the key, so that object has no timing
					// field.
					jo.put("timing", timing);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				ja.put(jo);
			} while (cursor.moveToNext());
		}
		cursor.close();
		return ja;
	}

}
