/*
 * Lets the user manage saved favourite stops: delete, rename and drag to reorder. Every change is
 * written to the database and then shown by requerying the one shared cursor and notifying the
 * adapter. The database connection and the cursor both live from onCreate to onDestroy.
 * AdapterEdit builds the rows and handles delete and rename, and mDropListener rewrites ranks
 * after a drag. Leaving through the Up button pokes any running widget services, so home-screen
 * widgets pick up the edits.
 */
package com.appspot.sgbuseslegacy;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

public class EditActivity extends Activity {

	SimpleCursorAdapter adapter;
	DBAdapter db;
	Cursor cursor;
	ListView listView;
	/**
	 * Index of the rank column in rows from getAllFavorite, which the drop listener reads.
	 */
	protected static final int RANK = 4;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setupActionBar();
		invalidateOptionsMenu();

		// setTheme runs before setContentView, so the inflated layout uses Common.theme.
		setTheme(Common.theme);
		setContentView(R.layout.edit);

		// The layout's list must be a TouchInterceptor or this cast throws; it reports finished
		// drags to mDropListener.
		listView = (ListView) findViewById(R.id.listView);
		((TouchInterceptor) listView).setDropListener(mDropListener);

		TextView header = new TextView(this);
		header.setText("Tap stop name to rename");
		listView.addFooterView(header);

		db = new DBAdapter(this);
		// Stays open for the activity's lifetime, because the cursor and the drop listener both
		// use it; onDestroy closes both.
		db.open();
		cursor = db.getAllFavorite();
		// The mapping binds stopName to R.id.text, but AdapterEdit.getView overwrites that text
		// with route plus stop name.
		adapter = new AdapterEdit(this, R.layout.edit_item, cursor,
				new String[] { "stopName" }, new int[] { R.id.text });
		listView.setAdapter(adapter);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The cursor is closed before the database it reads from.
		cursor.close();
		db.close();
	}

	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// The action bar's up arrow exists only from Honeycomb on, so older devices skip this
		// call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Before finishing, each running widget service is restarted and its widgets are told
		// their collection data changed, so edited favourites reach the home screen.
		case android.R.id.home:
			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
			// Integer.MAX_VALUE puts no cap on the list, and services are matched by class name.
			for (ActivityManager.RunningServiceInfo service : manager
					.getRunningServices(Integer.MAX_VALUE)) {
				Log.d("service", service.service.getClassName());
				if (WidgetSingleService.class.getName().equals(
						service.service.getClassName())) {
					Intent serviceIntent = new Intent(this,
							WidgetSingleService.class);
					startService(serviceIntent);
					AppWidgetManager appManager = AppWidgetManager
							.getInstance(this);
					int[] appWidgetIds = appManager
							.getAppWidgetIds(new ComponentName(this,
									WidgetSingle.class));
					appManager.notifyAppWidgetViewDataChanged(appWidgetIds,
							R.id.stackView);
				}
				if (WidgetBusService.class.getName().equals(
						service.service.getClassName())) {
					Intent serviceIntent = new Intent(this,
							WidgetBusService.class);
					startService(serviceIntent);
					AppWidgetManager appManager = AppWidgetManager
							.getInstance(this);
					int[] appWidgetIds = appManager
							.getAppWidgetIds(new ComponentName(this,
									WidgetBus.class));
					appManager.notifyAppWidgetViewDataChanged(appWidgetIds,
							R.id.listView);
				}
			}
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Draws each favourite with a delete icon and a tappable name, and writes changes straight to
	 * the database before requerying the shared cursor.
	 */
	public class AdapterEdit extends SimpleCursorAdapter {
		Context context;
		int resource;
		Cursor cursor;

		public AdapterEdit(Context context, int layoutResourceId, Cursor c,
				String[] from, int[] to) {
			super(context, layoutResourceId, c, from, to, 0);
			this.context = context;
			this.resource = layoutResourceId;
			this.cursor = c;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			LinearLayout projectView;
			// Without a recycled view, the row layout is inflated into a new LinearLayout, so any
			// recycled view is expected to be a LinearLayout too.
			if (convertView == null) {
				projectView = new LinearLayout(context);
				String inflater = Context.LAYOUT_INFLATER_SERVICE;
				LayoutInflater vi = (LayoutInflater) context
						.getSystemService(inflater);
				vi.inflate(resource, projectView, true);
			} else {
				projectView = (LinearLayout) convertView;
			}

			// get what the id of the item that we're going to clicking on
			cursor.moveToPosition(position);
			// Column 0 is the row id, 2 the stop name and 3 the route name. The listeners below
			// are set again on every call, because a recycled row would otherwise keep the
			// previous row's id.
			final int rowid = cursor.getInt(0);
			final String stopName = cursor.getString(2);
			final String routeName = cursor.getString(3);

			TextView text = (TextView) projectView.findViewById(R.id.text);
			text.setText(routeName + " " + stopName);

			ImageView image = (ImageView) projectView.findViewById(R.id.delete);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Opens a short-lived DBAdapter of its own, separate from the activity's
					// connection.
					DBAdapter db = new DBAdapter(context);
					db.open();
					db.deleteFavorite(rowid);

					// Requery and then notify, so the deleted row disappears from the list.
					cursor.requery();
					AdapterEdit.this.notifyDataSetChanged();

					db.close();
				}

			});

			text = (TextView) projectView.findViewById(R.id.text);
			text.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					rename(rowid, stopName);
				}
			});

			return projectView;
		}

		/**
		 * The dialog is prefilled with the current name. Only Done writes, and it saves whatever
		 * text was entered, including empty text. Dismissing the dialog leaves the name unchanged.
		 */
		public void rename(final int rowid, String oldName) {

			AlertDialog.Builder alert = new AlertDialog.Builder(
					EditActivity.this);

			alert.setTitle("Rename Stop");
			alert.setMessage("");

			// Set an EditText view to get user input
			final EditText input = new EditText(EditActivity.this);			
			input.setTextColor(Color.WHITE);
			input.setText(oldName);
			alert.setView(input);

			alert.setPositiveButton("Done",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							String stopName = input.getText().toString();

							DBAdapter db = new DBAdapter(EditActivity.this);
							db.open();
							db.updateStopName(rowid, stopName);
							cursor.requery();
							AdapterEdit.this.notifyDataSetChanged();
							db.close();
						}
					});

			alert.show();
		}

	}

	/**
	 * from and to are list positions in the cursor's current order. The moved row takes the rank
	 * stored at the target, and each row in between shifts by one and gets its new position as its
	 * rank.
	 */
	private TouchInterceptor.DropListener mDropListener = new TouchInterceptor.DropListener() {
		public void drop(int from, int to) {
			Log.d("EditActivity Touch", "onDrop");

			// Example: with from=1 and to=3, row 1 takes row 3's rank, and rows 2 and 3 get ranks
			// 1 and 2.
			if (from < to) {
				cursor.moveToPosition(to);
				int toRank = cursor.getInt(RANK);				
					
				cursor.moveToPosition(from);
				db.reorderFavorite(cursor.getInt(0), toRank);
				

				for (int i = from + 1; i <= to; i++) {
					cursor.moveToPosition(i);
					db.reorderFavorite(cursor.getInt(0), i - 1);
				}
				
			} else if (from > to) {
				cursor.moveToPosition(to);
				int toRank = cursor.getInt(RANK);				
					
				cursor.moveToPosition(from);
				db.reorderFavorite(cursor.getInt(0), toRank);

				// Example: with from=3 and to=1, row 3 takes row 1's rank, and rows 2 and 1 get
				// ranks 3 and 2.
				for (int i = from - 1; i >= to; i--) {
					cursor.moveToPosition(i);
					db.reorderFavorite(cursor.getInt(0), i + 1);
				}
			}

			// The cursor is requeried only after all writes, so the positions read in the loops
			// still index the order from before the drop. When from equals to, nothing is written
			// and the list just refreshes.
			cursor.requery();
			adapter.notifyDataSetChanged();
		}
	};

}
