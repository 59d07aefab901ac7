/*
 * Downloads one service's arrival times at one stop on AsyncTask's background thread, turns them
 * into text such as "3 min 15 min", then on the UI thread stores that text with the matching
 * favourite and hands it to a row or to the widgets. doInBackground writes the timing field and
 * onPostExecute, which AsyncTask runs after it, reads it; the constructor used decides whether
 * textView or route is set.
 */
package com.appspot.sgbuseslegacy;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * Fetches one service's arrival timing at one stop as "N min M min" (next bus, the one after) and
 * saves it with the favourite. The TextView constructor shows it in a row; the Route constructors
 * set route.timing and refresh the bus widgets, or the one stack widget given.
 */
class DownloadTimingTask extends AsyncTask<String, Void, Void> {
	Context		context;
	TextView	textView;
	Route		route;
	/**
	 * Left invalid by the two-argument constructor, which makes onPostExecute refresh every bus
	 * list widget instead of one stack widget.
	 */
	int			appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;
	String		routeName;
	String		stopId;
	/**
	 * Starts empty and only grows, so a failed download or one with neither tag leaves "" to be
	 * saved and shown.
	 */
	String		timing = "";

	public DownloadTimingTask(Context context, TextView textView, String routeName, String stopId) {
		this.context = context;
		this.textView = textView;
		this.routeName = routeName;
		this.stopId = stopId;
	}

	public DownloadTimingTask(Context context, Route route) {
		this.context = context;
		this.route = route;
		this.routeName = route.routeName;
		this.stopId = route.stopId;
	}

	public DownloadTimingTask(Context context, Route route, int appWidgetId) {
		this(context, route);
		this.appWidgetId = appWidgetId;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Saves whatever doInBackground left in timing, so an empty result also overwrites the
		// stored timing.
		DBAdapter myDB = new DBAdapter(context);
		myDB.open();
		myDB.updateTiming(stopId, routeName, timing);
		myDB.close();

		if (textView != null) {
			textView.setText(timing);
		} else {
			route.timing = timing;
			AppWidgetManager manager = AppWidgetManager.getInstance(context);
			if (appWidgetId != AppWidgetManager.INVALID_APPWIDGET_ID) {
				manager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stackView);
			} else {
				int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(context, WidgetBus.class));
				manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
			}
		}
	}

	@Override
	protected Void doInBackground(String... params) {
		try {
			String url = "http://www.sbstransit.com.sg/iris_api/busstop_svc_arrival.aspx?stop="
					+ stopId + "&svc=" + routeName + "&iriskey=YOUR_IRIS_KEY";
			Log.d("DownloadTimingTask doInBackground", url);
			String response = "";
			HttpParams httpParameters = new BasicHttpParams();
			// Connecting may take 5 seconds and each read 10; a timeout ends in the catch below.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
			HttpClient client = new DefaultHttpClient(httpParameters);
			HttpResponse execute = client.execute(new HttpGet(url));
			InputStream content = execute.getEntity().getContent();

			BufferedReader buffer = new BufferedReader(new InputStreamReader(content));
			String s = "";
			while ((s = buffer.readLine()) != null) {
				response += s;
			}
			Log.d("DownloadTimingTask response", response);

			// Each bus that is found adds its minutes; a service that does not call here adds none.
			for (String tag : new String[] { "nextbus", "subsequentbus" }) {
				if (response.contains("<" + tag + ">")) {
					// Takes the text between the first opening tag and the next closing tag:
					// "<nextbus>3</nextbus><subsequentbus>15</subsequentbus>" gives "3 min", then
					// "3 min 15 min", the trim dropping the leading space of the first pass.
					String minutes = response.split("<" + tag + ">")[1].split("</" + tag + ">")[0];
					timing = (timing + " " + minutes + " min").trim();
				}
			}
		} catch (Exception ex) {
			// Any failure is only logged; timing keeps what it had, and onPostExecute still runs.
			Log.e("DownloadTimingTask doInBackground", ex.toString());
		}
		return null;
	}
}
