/*
 * Shows the saved favourites from the database as two-line rows, with the route on the first line
 * and the stop on the second. Tapping a row starts DownloadTimingTask, which writes into the stop
 * line. The row's menu icon opens RouteActivity with a Route built from that row. An Edit button
 * opens EditActivity. onResume requeries, so edits made there appear on return.
 */
package com.appspot.sgbuseslegacy;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class FavoriteFragment extends Fragment {

	SimpleCursorAdapter adapter;
	DBAdapter db;
	Cursor cursor;
	
	private static final int REFRESH_ID = 0;
	private static final int EDIT_ID = 1;

	public FavoriteFragment() {
        super();
    }

	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("FavoriteFragment", "onActivityCreated");

		// register buttons
		menuButton();
		
		db = new DBAdapter(getActivity());
		db.open();
		// The database stays open while the cursor is in use. onDestroy closes both, null-checking
		// in case onActivityCreated never ran.
		cursor = db.getAllFavorite();
		adapter = new SimpleCursorAdapter(getActivity(),
				R.layout.simple_list_item_1_stop, cursor, new String[] {
						"routeName", "stopName" }, new int[] {
						android.R.id.text1, android.R.id.text2 }, 0) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {

				// setup stacked text view look
				View view = super.getView(position, convertView, parent);
				final TextView text1 = (TextView) view
						.findViewById(android.R.id.text1);
				text1.setLines(1);
				final TextView text2 = (TextView) view
						.findViewById(android.R.id.text2);
				text2.setLines(1);

				// get what the id of the item that we're going to clicking on
				cursor.moveToPosition(position);
				// Column 1 is the stop id, 2 the stop name and 3 the route name.
				final String stopId = cursor.getString(1);
				final String stopName = cursor.getString(2);
				final String routeName = cursor.getString(3);

				text1.setText(routeName);
				text2.setText(stopName);

				ImageView image = (ImageView) view.findViewById(R.id.menu);
				image.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {												
						Intent intent = new Intent(getActivity(), RouteActivity.class);
						Route route = new Route();
						route.stopId = stopId;
						route.stopName = stopName;
						route.routeName = routeName;
						intent.putExtra("route", route);
						startActivity(intent);
					}
				});
				
				// Shows "..." until DownloadTimingTask fills the same TextView. Handlers are set
				// again on every getView because row views are recycled.
				view.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						text2.setText("...");
						new DownloadTimingTask(getActivity(), text2, routeName, stopId).execute();
					}
				});
				

				return view;
			}

		};

		ListView listView = (ListView) getView().findViewById(R.id.listView);
		listView.setAdapter(adapter);
		// The empty view shows when there are no favourites.
		listView.setEmptyView(getView().findViewById(R.id.emptyView));
	}

	public static Fragment newInstance() {
        Fragment f = new FavoriteFragment();
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.favorite, container, false);
      
      return v;
    }
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("FavoriteFragment", "onResume");
		// Runs on every resume so changes from EditActivity appear. onResume follows
		// onActivityCreated, so the cursor and adapter are already set.
		cursor.requery();
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.d("FavoriteActivity", "onDestroy");
		if (cursor != null)
			cursor.close();
		if (db != null)
			db.close();
	}
	
	void menuButton(){
		LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayoutHorizontalFavorite);
		// Clearing first keeps repeated calls from adding duplicate buttons.
		linearLayout.removeAllViews();

		ArrayList<String> menu = new ArrayList<String>();
		menu.add("Edit");
		for (final String text : menu) {
			Button btn = new Button(getActivity());
			btn.setText(text);
			// addView comes before getLayoutParams so the button has the parent's default params
			// to copy.
			linearLayout.addView(btn);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					btn.getLayoutParams());
			params.rightMargin = 4;// specifies the right margin
			btn.setLayoutParams(params);

			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					menuClick(text);
				}
			});
		}
	}
	
	public void menuClick(String text) {
		// Only "Edit" is handled; any other text does nothing.
		if (text.equals("Edit")) {
			Intent intent = new Intent(getActivity(), EditActivity.class);
			startActivity(intent);
		}
	}

}
