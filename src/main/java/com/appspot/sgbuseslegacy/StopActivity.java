/*
 * Shows one bus stop's services as a tappable list and fetches a waiting time for whichever
 * service the user taps. onCreate reads a Stop from the launching intent and binds an adapter
 * directly to stop.routes. It then starts two background downloads, whose onPostExecute callbacks
 * add Route entries to that same list on the UI thread and refresh the adapter. Tapping a row
 * starts a timing download for that row, stores the service as a favorite in the database, and
 * restarts any running widget service so its list reloads. Tapping a row's menu image opens
 * RouteActivity for that route.
 */
package com.appspot.sgbuseslegacy;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ListActivity;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class StopActivity extends ListActivity {
	LinearLayout linearLayout;
	/**
	 * Deserialized from the "stop" intent extra. Its routes list is the adapter's backing list, so
	 * the downloads and the adapter share it, and each change to it has to be followed by
	 * notifyDataSetChanged on the UI thread.
	 */
	Stop stop;
	ArrayAdapter<Route> adapter;
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTheme(Common.theme);
		setContentView(R.layout.stop);
		setupActionBar();
		invalidateOptionsMenu();
		
		menuButton();
		
		// get station data from intent
		Intent intent = getIntent();
		// The caller must put a Stop under "stop"; without one, stop is null and the next line
		// throws.
		stop = (Stop) intent.getSerializableExtra("stop");
		
		// An empty name falls back to the stop id; the favorite insert below uses the same
		// fallback.
		if(stop.stopName.equals("")){
			setTitle(stop.stopId);
		}else{
			setTitle(stop.stopName);
		}
		
		// The adapter is handed stop.routes itself rather than a copy, so routes appended later by
		// DownloadSBS and DownloadLink appear once notifyDataSetChanged is called.
		adapter = new ArrayAdapter<Route>(StopActivity.this, R.layout.simple_list_item_1_stop, android.R.id.text1, stop.routes) {
			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				// super.getView inflates or recycles the row and fills text1 from Route.toString.
				// Both text views are overwritten just below.
				View view = super.getView(position, convertView, parent); 
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				text1.setLines(1); // 1 line height
				TextView text2 = (TextView) view.findViewById(android.R.id.text2);
				text2.setLines(1); // 1 line height
				Route route = stop.routes.get(position);
				text1.setText(route.routeName);
				text2.setText(route.timing);
				ImageView image = (ImageView) view.findViewById(R.id.menu);
				// Rows are recycled, so a new listener is set on every getView call and each one
				// captures this row's route.
				image.setOnClickListener(new View.OnClickListener(){
	        		@Override
		    		public void onClick(View v)
		    		{
	        			Intent intent = new Intent(getContext(), RouteActivity.class);
	        			intent.putExtra("route", route);
	        			startActivity(intent);
		    		}
	    		});
		        View.OnClickListener clickListener =
		            new View.OnClickListener() {
		                @Override
		                public void onClick(View v) {
		                	// The "..." placeholder stays until DownloadTimingTask writes the
		                	// fetched timing into text2.
		                	text2.setText("...");
		        			new DownloadTimingTask(getContext(), text2, route.routeName, stop.stopId).execute();
		        			
		        			// Each tap inserts the stop and service as a favorite, in addition to
		        			// fetching its timing.
		        			DBAdapter myDB = new DBAdapter(getApplicationContext());
		        			myDB.open();
		        			if(stop.stopName.equals("")){
		        				myDB.insertFavorite(stop.stopId, stop.stopId, route.routeName);
		        			}else{
		        				myDB.insertFavorite(stop.stopId, stop.stopName, route.routeName);
		        			}
		        			myDB.close();
		        			
		        			// refresh any running widget services so the new favorite shows up
		        			ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
		        			// Lists every running service; only the two widget service classes are
		        			// acted on. A new start command makes the service reread favorites,
		        			// and notifyAppWidgetViewDataChanged makes the widget list call
		        			// onDataSetChanged so the new row is picked up.
		        			for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
		        				Log.d("service", service.service.getClassName());
		        				if (WidgetSingleService.class.getName().equals(service.service.getClassName())) {
		        					startService(new Intent(StopActivity.this, WidgetSingleService.class));
		        					AppWidgetManager appManager = AppWidgetManager.getInstance(StopActivity.this);
		        					int[] appWidgetIds = appManager.getAppWidgetIds(new ComponentName(StopActivity.this, WidgetSingle.class));
		    						appManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.stackView);
		        				}
		        				if (WidgetBusService.class.getName().equals(service.service.getClassName())) {
		        					startService(new Intent(StopActivity.this, WidgetBusService.class));
		        					AppWidgetManager appManager = AppWidgetManager.getInstance(StopActivity.this);
		        					int[] appWidgetIds = appManager.getAppWidgetIds(new ComponentName(StopActivity.this, WidgetBus.class));
		    						appManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
		        				}
		        			}
		                }};
		        view.setOnClickListener(clickListener);
				return view;
			}
		};
		
		ListView listView = getListView();
		
		// On older Android releases addHeaderView must come before setAdapter, which is why the
		// header is added first.
		TextView tv = new TextView(this);
		tv.setText("Tap bus number for waiting time");
		listView.addHeaderView(tv);
		listView.setAdapter(adapter);
		setListAdapter(adapter);
		
		 // Both tasks run concurrently and append in whichever order they finish, so the row order
		 // can differ between visits. DownloadLink skips names already present when it finishes; a
		 // DownloadSBS result that arrives after it is still appended in full.
		 new DownloadSBS().execute();
		 new DownloadLink().execute();
	}
	
	
	
	/**
	 * Posts the stop id as JSON, collects service numbers from the "busServices" array in the
	 * background, then adds to stop.routes only those names not already there.
	 */
	class DownloadLink extends AsyncTask<String, Void, Void> {
		ArrayList<String> buses = new ArrayList<String>();
		
		protected void onPostExecute(Void result) {
			
			// Each name is checked against the live list, including routes added earlier in this
			// same loop. For example, buses ["10", "10"] adds "10" once.
			if(buses.size()>0){
				for(String bus:buses){
					boolean exists = false;
					for(Route route:stop.routes){	
						if(route.routeName.equals(bus)){
							exists = true;
							break;
						}
					}
					if(!exists){
						Route routeNew = new Route();
						routeNew.routeName = bus;
						routeNew.stopId = stop.stopId;
						routeNew.stopName = stop.stopName;
						stop.routes.add(routeNew);
					}
				}
			}
			// This still runs when the download failed and buses is empty, so it is a no-op
			// refresh in that case.
			adapter.notifyDataSetChanged();
	    }
		
		@Override
		protected Void doInBackground(String... params) {

			try {
				// Failures are logged and swallowed, and onPostExecute still runs with whatever
				// buses holds.
				downloadUrl();
	        } catch (Exception e) {
	        	Log.e("DownloadLink doInBackground", e.toString());
	        }
			return null;
		}
	
		private void downloadUrl() throws IOException {
		
			String response = "";
			
			String l_urlStr = "http://www.transitlink.com.sg/eservice/mobile/eguide_bus_stop_info.php";
			
			String SM_TEMPLATE = "{\"code\":\"82081\"}";
	        // replace swaps every occurrence of the literal, and the template contains it exactly
	        // once, as the code value.
	        String data = SM_TEMPLATE.replace("82081", stop.stopId);
	       
	        HttpPost httppost = new HttpPost(l_urlStr);
	        StringEntity se;
	        se = new StringEntity(data,"UTF-8");
	        se.setContentType("text/xml");
	        httppost.setHeader("User-Agent", "TransitLink%20Mobile%20Services/1.0.3 CFNetwork/672.0.2 Darwin/14.0.0");
	        httppost.setHeader("Content-Type","application/json"); 
	        httppost.setEntity(se);
	        
	        //Set timeout in milliseconds until a connection is established and timeout when waiting for the server's reply.
			HttpParams httpParameters = new BasicHttpParams();
			// Waits 5 seconds for the connection and 10 seconds between reads before giving up.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	        
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        
	        try {
	        	HttpResponse nextBusResponse = httpclient.execute(httppost);
	        	HttpEntity nextBusEntity = nextBusResponse.getEntity();
	        	InputStream is = nextBusEntity.getContent();
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String s = "";
		       
		        // readLine drops line breaks, so response is every line joined with nothing
		        // between them.
		        while((s = reader.readLine()) != null){
		        	response += s;
		        } 
		        
		        Log.d("downloadLink", "response: "+response);
		        	// A missing "busServices" key or a malformed entry throws into the catch
		        	// below. An exception partway through leaves buses holding the numbers read
		        	// before it.
		        	JSONObject jsonResponse = new JSONObject(response);
					JSONArray jsonBus = jsonResponse.getJSONArray("busServices");
					for(int i = 0; i < jsonBus.length(); i++){
						JSONObject routeDict = jsonBus.getJSONObject(i);
			        	String bus = routeDict.getString("no");
			        	// Any '#' becomes 'C'; for example, "12#" is stored as "12C".
			        	bus = bus.replace("#", "C");
			        	buses.add(bus);
			        }
	        } catch (Exception e) {
				Log.e("downloadLink downloadUrl", e.toString());
			}
	
		}
	}
	/**
	 * Fetches the stop's service list as XML and, on the UI thread, appends every service number
	 * to stop.routes without a duplicate check.
	 */
	class DownloadSBS extends AsyncTask<String, Void, Void> {
		/**
		 * Filled on the background thread and read only in onPostExecute, which runs after
		 * doInBackground returns.
		 */
		ArrayList<Route> routes = new ArrayList<Route>();
		
		protected void onPostExecute(Void result) {
			stop.routes.addAll(routes);
			adapter.notifyDataSetChanged();
	    }
		
		@Override
		protected Void doInBackground(String... params) {

			try {
				downloadUrl();
	        } catch (Exception e) {
	        	Log.e("DownloadSBS", e.toString());
	        }
			return null;
		}
	
		private void downloadUrl() throws IOException {
		
	        String l_urlStr = "http://www.sbstransit.com.sg/iris_api/busstop_svc_list.aspx?" +
	        		"stop="+stop.stopId +"&iriskey=YOUR_IRIS_KEY";
	        
	        Log.d("DownloadSBS downloadUrl", l_urlStr);
			ArrayList<String> itemsSBS = new ArrayList<String>();
			
			String response = "";
	        HttpParams httpParameters = new BasicHttpParams();
			HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
			HttpConnectionParams.setSoTimeout(httpParameters, 10000);
	        HttpClient httpclient = new DefaultHttpClient(httpParameters);
	        HttpGet httpget = new HttpGet(l_urlStr);
	        
	        try {
	        	HttpResponse sbsResponse = httpclient.execute(httpget);
	        	HttpEntity sbsEntity = sbsResponse.getEntity();
	        	InputStream is = sbsEntity.getContent();
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String s = "";
		        while((s = reader.readLine()) != null){
		        	response += s;
		        } 
		        
		        Log.d("DownloadSBS response", response);
		        // retry with the second key when the first one is refused
		        if(response.contains("deny")){
		        	// The second body is appended to the first rather than replacing it, so the
		        	// split below scans both. Only tags present in either body produce routes.
		        	l_urlStr = "http://www.sbstransit.com.sg/iris_api/busstop_svc_list.aspx?" +
			        		"stop="+stop.stopId +"&iriskey=YOUR_IRIS_KEY_2";
					httpget = new HttpGet(l_urlStr);
					sbsResponse = httpclient.execute(httpget);
					sbsEntity = sbsResponse.getEntity();
					is = sbsEntity.getContent();
		    	    reader = new BufferedReader(new InputStreamReader(is));
			        s = "";
			       
			        while((s = reader.readLine()) != null){
			        	response += s;
			        } 
		        }
		        
		        // Splitting on the opening tag leaves each service number at the start of a piece.
		        // For example, "x<service_no>010</service_no><service_no>7</service_no>" gives
		        // "x", "010</service_no>" and "7</service_no>", and only the last two contain the
		        // closing tag.
		        String[] items = response.split("<service_no>");
		        for(int i = 0; i < items.length; i++){
		        	if(items[i].contains("</service_no>")){
		        		String item = items[i].split("</service_no>")[0];
		        		// Strips leading zeros but keeps a final zero: the lookahead fails at end
		        		// of string, so "007" becomes "7" and "000" becomes "0".
		        		item = item.replaceFirst("^0+(?!$)", "");
		        		Route routeNew = new Route();
		        		routeNew.routeName = item;
		        		routeNew.stopId = stop.stopId;
		        		routeNew.stopName = stop.stopName;
		        		routes.add(routeNew);
		        	}
		        }
	        } catch (Exception e) {
				Log.e("DownloadSBS downloadUrl", e.toString());
			}
			// Logs the count of the routes already on the stop; those found here are added later.
			Log.d("DownloadSBS downloadUrl itemsSBS", stop.routes.size()+"");
			
		}
		
	}
	
	
	
	/**
	 * Sends a SOAP envelope carrying the stop id, collects every Bus_Service_Number value into
	 * routes, and appends them all to stop.routes on the UI thread.
	 */
	class DownloadSMRT extends AsyncTask<String, Void, Void> {
		ArrayList<Route> routes = new ArrayList<Route>();
		
		protected void onPostExecute(Void result) {
			stop.routes.addAll(routes);
			adapter.notifyDataSetChanged();
	    }
		
		@Override
		protected Void doInBackground(String... params) {

			try {
				downloadUrl();
	        } catch (Exception e) {
	        	Log.e("DownloadSMRT doInBackground", e.toString());
	        }
			return null;
		}
	
		private ArrayList<String> downloadUrl() throws IOException {
			ArrayList<String> itemsSMRT = new ArrayList<String>();
			String response = "";
			
			String l_urlStr = "http://122.248.253.165/SMRTWebServices/UserWebService.asmx";
			String SM_TEMPLATE = "<v:Envelope xmlns:i='http://www.w3.org/2001/XMLSchema-instance' " +
					"xmlns:d='http://www.w3.org/2001/XMLSchema' xmlns:c='http://schemas.xmlsoap.org/soap/encoding/' xmlns:v='http://schemas.xmlsoap.org/soap/envelope/'>" +
					"<v:Header /><v:Body><getSMRTBusArrService xmlns='http://userProfile/' id='o0' c:root='1'>" +
					"<pBusStop i:type='d:string'>10099</pBusStop></getSMRTBusArrService></v:Body></v:Envelope>";
	        // The literal stop code inside pBusStop is the only place it appears in the template,
	        // so replace changes just that element.
	        String data = SM_TEMPLATE.replace("10099", stop.stopId);
	      
	    	HttpPost httppost = new HttpPost(l_urlStr);
	        StringEntity se;
	        se = new StringEntity(data,"UTF-8");
	        se.setContentType("text/xml");
	        httppost.setHeader("User-Agent", "kSOAP/2.0");
	        httppost.setHeader("SOAPAction", "http://userProfile/getSMRTBusArrService"); 
	        httppost.setEntity(se);
	        
	        HttpClient httpclient = new DefaultHttpClient();
	        
	        try {
	        	HttpResponse smrtResponse = httpclient.execute(httppost);
	        	HttpEntity smrtEntity = smrtResponse.getEntity();
	        	InputStream is = smrtEntity.getContent();
	        	BufferedReader reader = new BufferedReader(new InputStreamReader(is));
		        String s = "";
		       
		        while((s = reader.readLine()) != null){
		        	response += s;
		        } 
		        
		        Log.d("DownloadTimingTask downloadSMRT", "response: "+response);
		        // Tags are split out the same way as in DownloadSBS, but leading zeros are kept
		        // here.
		        String[] items = response.split("<Bus_Service_Number>");
		        for(int i = 0; i < items.length; i++){
		        	if(items[i].contains("</Bus_Service_Number>")){
		        		String item = items[i].split("</Bus_Service_Number>")[0];
		        		
		        		Route routeNew = new Route();
		        		routeNew.routeName = item;
		        		routeNew.stopId = stop.stopId;
		        		routeNew.stopName = stop.stopName;
		        		routes.add(routeNew);
		        	}
		        }
	        } catch (Exception e) {
				Log.e("DownloadSMRT downloadUrl", e.toString());
			}
			Log.d("DownloadSMRT downloadUrl itemsSMRT", itemsSMRT.toString());
			return itemsSMRT;
		}
		
	}
	
	
	//====================================================================
    // titlebar & menu
    //====================================================================

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return true;
    }

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home id comes from the up arrow enabled in setupActionBar, and it simply finishes
        // this activity.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        // getActionBar exists only from Honeycomb on, so older devices skip the up arrow entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    
    //====================================================================
	// screen content
	//====================================================================

    void menuButton(){
		final int defaultMargin = 4;
		linearLayout = (LinearLayout) findViewById(R.id.linearLayoutHorizontalStop);
		// Clears earlier buttons, so calling this again does not stack duplicates.
		linearLayout.removeAllViews();
		
		ArrayList<String> menu = new ArrayList<String> ();
		
		final View.OnClickListener onClickListener = new View.OnClickListener() {
		      public void onClick(View v) {
		    	  String text = ((Button) v).getText().toString();
		          menuClick(text);
		      }
		};
		
		// One button per menu entry. The list is created empty above, so no buttons are added as
		// written.
		for (final String text : menu) {
			Button btn = new Button(this);
			btn.setText(text);
		    linearLayout.addView(btn);
		    // btn.getLayoutParams() is non-null only after addView has assigned default params, so
		    // addView must come first.
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btn.getLayoutParams());
		    params.rightMargin = defaultMargin;
		    btn.setLayoutParams(params);
		    btn.setOnClickListener(onClickListener);
		  }
	}
    
    public void menuClick(String text){
    	
    }
}
