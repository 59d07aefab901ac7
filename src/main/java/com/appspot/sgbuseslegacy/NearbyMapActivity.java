/*
 * Shows a map centred on coordinates from the intent, with a fixed pair as the default, and loads
 * nearby stops onto it through DownloadNearbySbs. Each camera change cancels every tracked
 * download and starts a new one for the new centre. If the map is not available, nothing is
 * loaded. The Up button simply finishes.
 */
package com.appspot.sgbuseslegacy;

import android.app.Activity;
import android.app.FragmentManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;

public class NearbyMapActivity extends Activity {

	private GoogleMap map;
	float zoom = 15;
	float labelSize = 11;
	
	ArrayList<AsyncTask<String, Void, Void>> asyncTasks;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.map);
		invalidateOptionsMenu();

		asyncTasks = new ArrayList<AsyncTask<String, Void, Void>>();
		
		// These defaults are used when the extras are missing; they match
		// NearbyFragment.defaultLocation.
		double latitude = getIntent().getDoubleExtra("latitude", 1.312655);
		double longitude = getIntent().getDoubleExtra("longitude", 103.8941436);

		FragmentManager fm = getFragmentManager();
		MapFragment mapFragment = (MapFragment) fm.findFragmentById(R.id.map);
		// getMap can return null, and then neither the camera nor any loading is set up.
		map = mapFragment.getMap();

		if(map != null) {
				
			if (asyncTasks != null) {			
				AsyncTask<String, Void, Void> t = new DownloadNearbySbs(this, map,
						longitude, latitude).execute();
				if (t != null)
					asyncTasks.add(t);
			}
				
			LatLng centre = new LatLng(latitude, longitude);
			map.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, zoom));
				        
			map.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
				@Override
				public void onCameraChange(CameraPosition position) {
					Log.d("drag", "drag");
					LatLng target = map.getCameraPosition().target;		
					
					if (asyncTasks != null) {
						// Cancelling every earlier task means only the latest centre's stops load;
						// cancelled tasks stay in the list.
						for (AsyncTask<String, Void, Void> t : asyncTasks) {
							if (t != null)
								t.cancel(true);
						}											
										
						AsyncTask<String, Void, Void> t = new DownloadNearbySbs(NearbyMapActivity.this, map,
								target.longitude, target.latitude).execute();
						if (t != null)
							asyncTasks.add(t);
					}
				}
			});
			
		}
	}	

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without adding any items.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
