/*
 * Runs the search screen, where text is submitted either by pressing Enter or by tapping a button.
 * submit() picks a path from the text. Five digits open StopActivity, short text that contains a
 * digit opens RouteActivity, and anything else starts DownloadRoadTask. That task fetches stops
 * matching the text as a keyword or road name and copies them into the stops list that the adapter
 * shows, starting another task when nothing is found. The taskCount field, reset by submit and
 * advanced by each task, limits those extra attempts. Tapping a result row opens StopActivity with
 * that Stop.
 */
package com.appspot.sgbuseslegacy;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SearchFragment extends Fragment {
	private static final int SUBMIT_ID = 0;
    private ArrayAdapter<Stop> adapter;
    /**
     * Replaced by setupAdapter on every submit; a task fills whichever list this field refers to
     * when its onPostExecute runs.
     */
    private ArrayList<Stop> stops;
    /**
     * The last submitted text, which DownloadRoadTask reads in the background to build its URL.
     */
    String search;
    /**
     * Incremented after every road-search attempt and reset by each submit.
     */
    private int taskCount=0;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view itself.
		View v = inflater.inflate(R.layout.search, container, false);
	    return v;	    
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		Log.d("SearchFragment", "onActivityCreated");
		// setupAdapter uses getView(), so it can only run after onCreateView has returned the
		// layout.
		setupAdapter();
		
		EditText edittext = (EditText)getActivity().findViewById(R.id.search);
		edittext.setOnKeyListener(new View.OnKeyListener() {
		    @Override
		    public boolean onKey(View v, int keyCode, KeyEvent event) {
		        // Only the key-down event submits, so one Enter press runs submit once; the key-up
		        // event is passed on.
		        if(event.getAction() == KeyEvent.ACTION_DOWN && 
		                (keyCode == KeyEvent.KEYCODE_ENTER)) {
		        	submit();
		            return true;
		        }
		        return false;
		    }
		});
		Button button = (Button) getActivity().findViewById(R.id.submit);
	    button.setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	        	submit();
	        }
	    });
	}
	
	public void setupAdapter(){
		ListView listView = (ListView) getView().findViewById(R.id.listView);
        // A fresh list and adapter per search, so results start empty; the task fills this list
        // through the stops field on the UI thread.
        stops = new ArrayList<Stop>();
        adapter = new ArrayAdapter<Stop>(getActivity(), R.layout.simple_list_item_1, android.R.id.text1, stops) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
              View view = super.getView(position, convertView, parent);
              TextView text1 = (TextView) view.findViewById(android.R.id.text1);
              text1.setLines(1);
              TextView text2 = (TextView) view.findViewById(android.R.id.text2);
              text2.setLines(1);

              final Stop stop = stops.get(position);
              text1.setText(stop.stopName);
              text2.setText("");
              
              View.OnClickListener clickListener = new View.OnClickListener() {
                  public void onClick(View v) {
                	  Intent intent = new Intent(getActivity(), StopActivity.class);
                	  intent.putExtra("stop", stop);
                	  startActivity(intent);
                  }
              };
              view.setOnClickListener(clickListener); 
         
              return view;
          }
        };
        listView.setAdapter(adapter);
        // The empty view is shown while stops has no entries, for example while a road search is
        // running.
        listView.setEmptyView(getView().findViewById(R.id.emptyView));
	}

public void submit(){
		// Clears old results before each search by building a new empty list and adapter.
		setupAdapter();
		// Resets the attempt counter, so a new road search gets its full set of attempts.
		taskCount = 0;
		EditText searchBox = (EditText) getActivity().findViewById(R.id.search);
		search = searchBox.getText().toString();
		// Digits are counted after non-digits are stripped, and those five digits are the stop
		// id. "12345" opens a stop, "99" opens a route, and "10a12" (3 digits, length 5) runs a
		// road search.
		if(search.replaceAll("\\D+","").length()==5){//stop number only
			Stop stop = new Stop();
	    	stop.stopId = search.replaceAll("\\D+","");
	    	Intent intent = new Intent(getActivity(), StopActivity.class);
	  	  	intent.putExtra("stop", stop);
	  	  	startActivity(intent);
		}
		else if(search.replaceAll("\\D+","").length()>0 && search.length()<5){//route name
			Intent intent = new Intent(getActivity(), RouteActivity.class);
	  	  	Route route = new Route();
	  	  	// The raw text, not just its digits, becomes the route name.
	  	  	route.routeName = search;
	  	  	intent.putExtra("route", route);
	  	  	startActivity(intent);
		}
		else//stop name, road name
			new DownloadRoadTask().execute();
		// The keyboard is hidden after all three paths.
		InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);
	}
	
	public static Fragment newInstance() {
        Fragment f = new SearchFragment();
        return f;
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        case SUBMIT_ID:
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * doInBackground downloads and parses into found off the UI thread; onPostExecute then copies
	 * the results into stops on the UI thread.
	 */
	class DownloadRoadTask extends AsyncTask<String, Void, Void>{
		// The stops parsed in the background; null until a download succeeds.
		ArrayList<Stop> found;

		@Override
		protected Void doInBackground(String... urls) {
			try {
				downloadUrl();
			} 
			catch (Exception e) {
				Log.e("error at doInBackground", e.toString());
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void result) {
			// found stays null if the request failed before parsing; stops then keeps its current
			// contents, which are empty after a submit, and the retry path runs.
			if(found != null){
				stops.clear();
				stops.addAll(found);
			}
			if(stops.size()>0){
				adapter.notifyDataSetChanged();
				Log.d("In onPostExecute for road search", stops.size() + "");
			}
			else{ //no match: retry until three tries have failed
				// After submit sets taskCount to 0, the first three empty results start another
				// task (at taskCount 0, 1 and 2), and the fourth shows the toast.
				if(taskCount>2){
					Toast.makeText(getActivity(),"No result found.",Toast.LENGTH_SHORT).show();
				}
				else{
					new DownloadRoadTask().execute();
				}
			}
			// Incremented after the next task is started, but that task's onPostExecute runs later
			// on the UI thread and sees the new value.
			taskCount++;
		}

		// Download stop info from lta
		private void downloadUrl() throws IOException {
			// The text is encoded as UTF-8 for the query string and sent as both the keywords and
			// roadName parameters.
			String encodedSearch = URLEncoder.encode(search, "UTF-8");
			String urlString = "http://m.mytransport.sg/mtc/bus_services/list.html?keywords=" + encodedSearch + "&type=bus_stop&roadName=" + encodedSearch;
			
			Log.d("DownloadStopListTask", "In downloadUrl " + urlString);
			String line;
			
			String str = "";
			DefaultHttpClient httpClient = new DefaultHttpClient();
    		HttpGet httpGet = new HttpGet(urlString);
    		httpGet.setHeader("User-Agent", "Mozilla/5.0 (iPhone; CPU iPhone OS 6_1_3 like Mac OS X) AppleWebKit/536.26 (KHTML, like Gecko) Version/6.0 Mobile/10B329 Safari/8536.25"); 
    		
    		try {
				HttpResponse httpResponse = httpClient.execute(httpGet);
	    		
	    		InputStream is = httpResponse.getEntity().getContent();
	    		BufferedReader br = new BufferedReader(new InputStreamReader(is));
	    		// Lines are joined without their terminators, so the page becomes one string.
	    		while ((line = br.readLine()) != null){
	    			str += line;
	    		}
				Log.d("DownloadStopListTask", "str: " + str);
				
				// Created only after the page has been read, so a failed request leaves found
				// null.
				found = new ArrayList<Stop>();
				// Each chunk starts after a <tr>; only chunks that contain busStopCode are treated
				// as stops.
				String[] stopArray = str.split("<tr>");
				
				for(int i = 0; i<stopArray.length;i++){
					if(stopArray[i].contains("busStopCode")){
						// From "busStopCode=01012&amp..." this takes "01012"; the name is the text
						// after "01012 " up to "<br>".
						String stopId = stopArray[i].split("busStopCode=")[1].split("&amp")[0];
						// split takes a regex. If "id " is absent, [1] throws, the catch below
						// ends the loop, and found keeps the stops already added.
						String stopName = stopArray[i].split(stopId + " ")[1].split("<br>")[0];
								
						// Only &apos; is unescaped; other entities stay as sent.
						stopName = stopName.replace("&apos;", "'");
						Stop stop = new Stop();
			            stop.stopId = stopId;
			            stop.stopName = stopName;
			            found.add(stop);
					}
	            }
			} catch (Exception e) {
				Log.e("task error", e.toString());
			}
		}
	}
}
