/*
 * Finds bus stops near a coordinate by querying a map service's JSON endpoint with a square
 * bounding box, then shows them on a map or in a list adapter. doInBackground builds the query,
 * downloads and parses the features into Stop objects with their services and distance, and sorts
 * the stops nearest first into found. onPostExecute runs on the UI thread, copies found into
 * stops, and then either redraws the map markers with a click listener that opens the stop, or
 * notifies the adapter.
 */
package com.appspot.sgbuseslegacy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

class DownloadNearbySmrt extends AsyncTask<String, Void, Void> {
	Context			context;
	GoogleMap		map;
	ArrayAdapter<Stop>	adapter;

	/**
	 * Half-width of the query box in degrees, so a longitude of 103.8 queries NEAR_X between
	 * 103.796 and 103.804.
	 */
	double			RADIUS				= 0.004;
	ArrayList<Stop>	stops;
	double			longitude;
	double			latitude;
	// The stops parsed in the background; null until a download succeeds.
	ArrayList<Stop>	found;

	/**
	 * The map path keeps a private stops list, while the adapter constructor below shares the
	 * caller's list so that the adapter sees the refill.
	 */
	public DownloadNearbySmrt(Context context, GoogleMap map, double longitude, double latitude) {
		this.context = context;
		this.map = map;
		stops = new ArrayList<Stop>();
		this.longitude = longitude;
		this.latitude = latitude;
	}

	public DownloadNearbySmrt(ArrayAdapter<Stop> adapter, ArrayList<Stop> stops,
			double longitude, double latitude) {
		this.adapter = adapter;
		this.stops = stops;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// found stays null on a failed download, so the previous stops are shown again.
			if (found != null) {
				stops.clear();
				stops.addAll(found);
			}
			if (map != null) {
				// Clears earlier markers so that each run shows only this result set.
				map.clear();
				Map<Marker, Stop> MarkerToStop = new HashMap<Marker, Stop>();
				for (Stop stop : stops) {
					float lat = Float.parseFloat(stop.latitude);
					float lon = Float.parseFloat(stop.longitude);
					LatLng STOP = new LatLng(
							lat,
							lon);
					Marker marker = map.addMarker(new MarkerOptions()
							.position(STOP)
							.title(stop.stopName)
							.snippet(stop.stopId)
							.icon(BitmapDescriptorFactory
									.fromResource(R.drawable.stop)));
					MarkerToStop.put(marker, stop);
					// Set once per stop, and the last listener replaces the earlier ones. All of
					// them look up the same marker map, so each marker still resolves to its stop.
					map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
						@Override
						public boolean onMarkerClick(Marker marker) {
							Intent intent = new Intent(context, StopActivity.class);
							Stop stop = MarkerToStop.get(marker);
							intent.putExtra("stop", stop);
							context.startActivity(intent);
							return true;
						}
					});
				}
			} else {
				// The list was refilled in place, so notifying the adapter is enough to refresh
				// the view.
				adapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			Log.d("DownloadNearbySmrt onPostExecute", ex.toString());
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			String response = "";
			// Concatenating a double with an empty string gives its decimal text for the query.
			String lon0 = (longitude - RADIUS) + "";
			String lon1 = (longitude + RADIUS) + "";
			String lat0 = (latitude - RADIUS) + "";
			String lat1 = (latitude + RADIUS) + "";
			// The where clause is URL-encoded, with %3E for greater than, %3C for less than and
			// %20 for a space, and it keeps stops whose NEAR_X and NEAR_Y lie strictly inside the
			// box.
			String url = "http://122.248.253.165/ArcGIS/rest/services/WhereTo/BusAndRail_SMRT/MapServer/1/query?"
					+ "spatialRel=esriSpatialRelIntersects&outFields=*&returnGeometry=true"
					+ "&where=OBJECTID%3E0%20AND%20NEAR_X%3E"
					+ lon0
					+ "%20AND%20NEAR_X%3C"
					+ lon1
					+ "%20AND%20NEAR_Y%3E"
					+ lat0
					+ "%20AND%20NEAR_Y%3C"
					+ lat1
					+ "&f=json";
			HttpParams httpParameters = new BasicHttpParams();
			// A timeout throws before found is set, so the earlier list survives.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 5000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpGet httpGet = new HttpGet(url);
			HttpResponse execute = client.execute(httpGet);
			InputStream content = execute.getEntity().getContent();

			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			Log.d("DownloadNearbySmrt response", response);

			// Set only after a full download. A JSON error later leaves the list empty or
			// partly filled.
			found = new ArrayList<Stop>();
			JSONObject responseObj = new JSONObject(response);
			JSONArray features = responseObj.getJSONArray("features");
			for (int i = 0; i < features.length(); i++) {
				JSONObject stopDict = features.getJSONObject(i);
				Stop stop = new Stop();
				stop.stopId = stopDict.getJSONObject("attributes").getString("BSCODE");
				stop.stopName = stopDict.getJSONObject("attributes").getString("DESCRIP");
				String routeString = stopDict.getJSONObject("attributes").getString("SERVICES");
				// Hyphens in the service list become semicolons in routeString.
				routeString = routeString.replace("-", ";");
				stop.routeString = routeString;
				// Geometry x is longitude and y is latitude, both kept as strings and parsed again
				// when drawn.
				String longitude = stopDict.getJSONObject("geometry").getString("x");
				String latitude = stopDict.getJSONObject("geometry").getString("y");
				stop.latitude = latitude;
				stop.longitude = longitude;
				// calculate distance with latitude and longitude
				// d=√((x_1-x_2)²+(y_1-y_2)²)
				double dY = Double.parseDouble(latitude) - this.latitude;
				double dX = Double.parseDouble(longitude) - this.longitude;
				stop.distance = Math.hypot(dX, dY);
				found.add(stop);
			}
			// Sorted once after all features are parsed. The cast truncates the scaled difference,
			// so stops closer than 1e-7 degrees apart compare equal.
			Collections.sort(found, new Comparator<Stop>() {
				@Override
				public int compare(Stop s1, Stop s2) {
					return (int) (1e7 * (s1.distance - s2.distance));
				}
			});
		} catch (Exception ex) {
			Log.e("DownloadNearbySmrt doInBackground", ex.toString());
		}
		return null;
	}
}
