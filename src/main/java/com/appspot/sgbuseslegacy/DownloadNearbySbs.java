/*
 * Finds bus stops near a coordinate by querying an HTTP service that returns XML, and hands them
 * to either a map or a list adapter. doInBackground downloads the reply, cuts each stop out of it
 * with string splits, computes its planar distance from the query point and sorts the stops
 * nearest first into found. onPostExecute runs afterwards on the UI thread, copies found into
 * stops, and then either draws a marker for each stop or tells the adapter its data changed.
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

/**
 * The map constructor draws markers for the stops. The adapter constructor refills the caller's
 * list on the UI thread and refreshes the adapter.
 */
class DownloadNearbySbs extends AsyncTask<String, Void, Void> {
	Context			context;
	GoogleMap		map;
	ArrayAdapter<Stop> adapter;

	double			RADIUS = 0.004;
	ArrayList<Stop>	stops;
	double			longitude;
	double			latitude;
	// The stops parsed in the background; null until a download succeeds.
	ArrayList<Stop>	found;

	/**
	 * The map path gets its own empty stops list, which is filled only when a download succeeds.
	 */
	public DownloadNearbySbs(Context context, GoogleMap map, double longitude, double latitude) {
		this.context = context;
		this.map = map;
		stops = new ArrayList<Stop>();
		this.longitude = longitude;
		this.latitude = latitude;
	}

	/**
	 * This stops list is shared with the adapter and is cleared and refilled in onPostExecute.
	 */
	public DownloadNearbySbs(ArrayAdapter<Stop> adapter, ArrayList<Stop> stops,
			double longitude, double latitude) {
		this.adapter = adapter;
		this.stops = stops;
		this.longitude = longitude;
		this.latitude = latitude;
	}

	@Override
	protected void onPostExecute(Void result) {
		try {
			// When the download failed, found stays null and the current contents of stops are
			// redrawn or kept unchanged.
			if (found != null) {
				stops.clear();
				stops.addAll(found);
			}
			if (map != null) {
				// Removes earlier markers so that repeated runs do not stack duplicate markers on
				// the map.
				map.clear();
				// Lets a click on a marker be traced back to the stop it was drawn for.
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
					// Re-registered for each stop, so the last listener wins. It reads the shared
					// map, so a click on any marker still opens that marker's stop.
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
				adapter.notifyDataSetChanged();
			}
		} catch (Exception ex) {
			Log.d("DownloadNearbySmrt onPostExecute", ex.toString());
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			String url = "http://www.sbstransit.com.sg/iris_api/busstop_search.aspx?lon="
					+ longitude
					+ "&lat="
					+ latitude
					+ "&radius=0.600000&road_desc=&iriskey=YOUR_IRIS_KEY";
			Log.d("DownloadNearbySbs doInBackground", url);
			// readLine drops line breaks, so the whole reply becomes one line before it is parsed.
			String response = "";
			HttpParams httpParameters = new BasicHttpParams();
			// Connect and read each time out after 5 s. A failure here throws before found is
			// set, so the previous list is kept.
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
			Log.d("DownloadNearbySbs response", response);

			// the response is XML; each stop is cut out of its <stop> element by splitting on tags
			found = new ArrayList<Stop>();
			// The text before the first stop tag has no stop_code, so the check below skips it.
			String[] stopArray = response.split("<stop>");
			for (int i = 0; i < stopArray.length; i++) {
				if (stopArray[i].contains("<stop_code>")) {
					// Taking index 1 requires the tag to be present. A missing tag throws, and the
					// catch leaves found holding only the stops parsed so far.
					String stopName = stopArray[i].split("<stop_desc>")[1];
					stopName = stopName.split("</stop_desc>")[0];
					// &apos; is the only entity decoded.
					stopName = stopName.replace("&apos;", "'");
					String stopId = stopArray[i].split("<stop_code>")[1];
					stopId = stopId.split("</stop_code>")[0];
					String longitude = stopArray[i].split("<longitude>")[1];
					longitude = longitude.split("</longitude>")[0];
					String latitude = stopArray[i].split("<latitude>")[1];
					latitude = latitude.split("</latitude>")[0];

					Stop stop = new Stop();
					stop.stopId = stopId;
					stop.stopName = stopName;
					stop.longitude = longitude;
					stop.latitude = latitude;
					// Distance is in degrees on a flat plane. It is used only for ordering, not as
					// metres.
					stop.distance = Math.hypot(Double.parseDouble(longitude) - this.longitude,
							Double.parseDouble(latitude) - this.latitude);
					found.add(stop);
					// Sorting after each add keeps found ordered nearest first. The result matches
					// a single sort after the loop.
					Collections.sort(found, new Comparator<Stop>() {
						@Override
						public int compare(Stop s1, Stop s2) {
							// The difference is scaled by 1e7 and then truncated, so 0.00000005
							// degrees becomes 0.5 and then 0, and those two stops compare equal.
							return (int) (1e7 * (s1.distance - s2.distance));
						}
					});
				}
			}
		} catch (Exception ex) {
			Log.e("DownloadNearbySbs doInBackground", ex.toString());
		}
		return null;
	}
}
