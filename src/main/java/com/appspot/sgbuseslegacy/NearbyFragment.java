/*
 * Finds the user's location and loads nearby stops into a list through DownloadNearbySbs. setup
 * registers GPS and network listeners and schedules a timer to fire after TIME_LIMIT. A GPS fix
 * that is recent enough ends the search at once. Otherwise the timer falls back to the network
 * provider's last known location. Failing that, it prompts once for location settings, and later
 * it uses fixed default coordinates. onPause removes the listeners, cancels the timer and cancels
 * the download tasks. Tapping a stop opens StopActivity.
 */
package com.appspot.sgbuseslegacy;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class NearbyFragment extends Fragment {

	LocationManager mLocationManager;	
    Timer timer;
    /**
     * Milliseconds to wait for a live GPS fix before the timer fallback runs.
     */
    int TIME_LIMIT = 7000;
    
    // 2 minutes = 120000
    // 5 minutes = 300000
    // 7 minutes = 420000
    // 10 minutes = 600000
    int TIME_EXPIRE = 420000;
    
    Location mLocation;
    static final int REFRESH_ID = 0;
    static final int MAP_ID = 1;
    
    
    ArrayAdapter<Stop> adapter;
	ArrayList<Stop> stops;
	/**
	 * Holds each download task started by getStops, so onPause can cancel them.
	 */
	ArrayList<AsyncTask<String, Void, Void>> asyncTasks;
	
	public static Fragment newInstance() {
        Fragment f = new NearbyFragment();
        return f;
    }
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState) {
      View v = inflater.inflate(R.layout.nearby, container, false);
      
      return v;
    }

	
	@Override
	public void onPause() {
		super.onPause();
		Log.d("NearestActivity", "onPause");
		// onResume only logs, so after a pause the location search restarts only through Refresh.
		mLocationManager.removeUpdates(listenerGps);
		mLocationManager.removeUpdates(listenerNetwork);
		if (timer != null)
			timer.cancel();
		for (AsyncTask<String, Void, Void> task : asyncTasks) {
			task.cancel(true);
		}
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		Log.d("NearbyFragment", "onActivityCreated");

		asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();
		
		// menu
		menuButton();

		stops = new ArrayList<Stop>();
		mLocationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		adapter = new ArrayAdapter<Stop>(getActivity(), R.layout.simple_list_item_1, android.R.id.text1, stops) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				View view = super.getView(position, convertView, parent);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				text1.setLines(1);
				
				final Stop stop = stops.get(position);
				text1.setText(stop.stopId + " " + stop.stopName);
				view.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						Log.d("NearbyFragment onClick", "");
						Intent intent = new Intent(getActivity(), StopActivity.class);
						intent.putExtra("stop", stop);
						startActivity(intent);
					}
				});
				return view;
			}
		};	
		ListView listView = (ListView) getView().findViewById(R.id.listView);
		listView.setAdapter(adapter);
		
		// setup runs last because a quick fix calls getStops, which needs the adapter, the list
		// and asyncTasks to exist.
		setup();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		Log.d("NearbyFragment", "onResume");
	}
	
	public void setup() {
		Log.d("NearbyFragment", "setup");
		// setup mLocationManager
		if (mLocationManager != null) {
			// Removing the listeners first stops Refresh from registering the same listener twice.
			mLocationManager.removeUpdates(listenerGps); // not duplicate
			mLocationManager.removeUpdates(listenerNetwork); // not duplicate
		}
		if (mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			// A minTime and minDistance of 0 ask for every update.
			mLocationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, listenerGps);
		}
		if (mLocationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
			mLocationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, listenerNetwork);
		}
		// get location after TIME_LIMIT
		if (timer != null)
			timer.cancel();
		// A cancelled Timer cannot schedule again, so a new one is made each call. Cancelling the
		// old one leaves only one fallback pending.
		timer = new Timer();
		timer.schedule(new GetNetworkLocation(), TIME_LIMIT);
	}
	
	// Accepts a recent GPS fix, stops all location updates and loads the
	// nearby stops for it.
	private final LocationListener listenerGps = new LocationListener() {
		public void onLocationChanged(Location location) {
			// Age is in whole minutes because integer division truncates: 90 s gives 1 and 59 s
			// gives 0. With TIME_EXPIRE at 420000, fixes up to 7 minutes old pass. Math.abs also
			// lets through a fix stamped ahead of the device clock.
			int age = Math
					.round((System.currentTimeMillis() - location.getTime()) / 1000 / 60); 

			// age is in minutes, TIME_EXPIRE in milliseconds
			if (Math.abs(age) <= TIME_EXPIRE / 1000 / 60) {
				// stop all
				timer.cancel();
				mLocationManager.removeUpdates(listenerNetwork);
				mLocationManager.removeUpdates(listenerGps);
				// The timer was cancelled above, so the fallback cannot load stops a second time.
				updateUILocation(location);
			}
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	private final LocationListener listenerNetwork = new LocationListener() {
		public void onLocationChanged(Location location) {
			Log.d("NearbyFragment", "listenerNetwork onLocationChanged");
			// The location passed here is not used. The network position is read later by
			// GetNetworkLocation as the last known location.
			mLocationManager.removeUpdates(listenerNetwork);
			// stop network listener only, it's not as accurate as gps
		}

		public void onProviderDisabled(String provider) {
		}

		public void onProviderEnabled(String provider) {
		}

		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	};

	/**
	 * Fires on the Timer's own thread after TIME_LIMIT, so its work is posted to the UI thread,
	 * where it may show a dialog and start a download that updates the adapter.
	 */
	class GetNetworkLocation extends TimerTask {
		@Override
		public void run() {
			
			getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					mLocationManager.removeUpdates(listenerNetwork);
					mLocationManager.removeUpdates(listenerGps);
					Log.d("GetNetworkLocation", "GetNetworkLocation");
					Location location = mLocationManager
							.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
					if (location != null) {
						Log.d("GetNetworkLocation", "has network location");
						updateUILocation(location);
					} else {
						Log.d("GetNetworkLocation", "no network location");
						// "network" counts prompts. At 0 the dialog is shown and 1 is stored, so
						// later fallbacks with no location go to defaultLocation. The prompt
						// branch itself loads no stops.
						SharedPreferences sharedpreferences = getActivity().getSharedPreferences(
								"setting", Context.MODE_PRIVATE);
						int count = sharedpreferences.getInt("network", 0);
						if (count == 0) {
							Log.d("GetNetworkLocation", "set network right");
							AlertDialog.Builder alert = new AlertDialog.Builder(
									getActivity());

							alert.setTitle("Unable to Locate You");
							alert.setMessage("Turn on Location Service (mobile network) to determine your location?");
							alert.setPositiveButton("Open Settings",
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int whichButton) {
											Intent intent = new Intent(
													Settings.ACTION_LOCATION_SOURCE_SETTINGS);
											intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
											getActivity().startActivity(intent);
										}
									});
							alert.show();
							SharedPreferences.Editor e = sharedpreferences.edit();
							count++;
							e.putInt("network", count);
							e.commit();
						} else {
							Log.d("GetNetworkLocation", "use default location");
							defaultLocation();
						}
					}
				}
			});							
		}
	}

	/**
	 * Keeps the coordinates both as strings and as mLocation, which the Map button reads, and then
	 * loads stops.
	 */
	private void updateUILocation(Location location) {
		Log.d("NearbyFragment", "updateUILocation");
		longitude = "" + location.getLongitude();
		latitude = "" + location.getLatitude();

		mLocation = location;
		
		getStops();
	}

	public void defaultLocation() {
		// The provider name is empty; only the coordinates are used.
		mLocation = new Location("");
		mLocation.setLatitude(1.312655);
		mLocation.setLongitude(103.8941436);
		getStops();
	}

	String longitude;
	String latitude;
		
	// get online data based on the latest update
	public void getStops() {
		// Removing the listeners keeps later fixes from starting another load.
		if (mLocationManager != null) {
			mLocationManager.removeUpdates(listenerGps);
			mLocationManager.removeUpdates(listenerNetwork);
		}
		if (asyncTasks != null) {
			// The task fills the adapter's stops list, and it is recorded for cancelling in
			// onPause. asyncTasks is null until onActivityCreated.
			AsyncTask<String, Void, Void> t = new DownloadNearbySbs(adapter, stops,
					mLocation.getLongitude(), mLocation.getLatitude()).execute();
			if (t != null)
				asyncTasks.add(t);
		}
	}

	void menuButton(){
		LinearLayout linearLayout = (LinearLayout) getActivity().findViewById(R.id.linearLayoutHorizontal);
		linearLayout.removeAllViews();

		ArrayList<String> menu = new ArrayList<String>();
		menu.add("Refresh");
		menu.add("Map");
		for (final String text : menu) {
			Button btn = new Button(getActivity());
			btn.setText(text);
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
		if (text.equals("Refresh")) {
			// Refresh restarts the whole search, including the fallback timer.
			setup();
		} else if (text.equals("Map")) {
			// Map does nothing until a location has been chosen.
			if (mLocation != null){
				Intent intent = new Intent(getActivity(), NearbyMapActivity.class);
				intent.putExtra("longitude", mLocation.getLongitude());
				intent.putExtra("latitude", mLocation.getLatitude());
				startActivity(intent);
			}
		} 
	}	
}
