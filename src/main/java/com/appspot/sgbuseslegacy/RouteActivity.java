/*
 * Shows the stops of one bus route, taken from the Route passed in the Intent. onCreate builds an
 * adapter over subsequentRoute and starts DownloadLtaRoute. Its doInBackground fetches an HTML
 * page for the route name and splits it into two direction lists, which replace subsequentRoute1
 * and subsequentRoute2. onPostExecute then runs on the UI thread and fills subsequentRoute: from
 * the matching stop onward if the Route has a stop id, otherwise with all of direction 1. The
 * Direction button swaps the shown list between the two directions, and tapping a row opens
 * StopActivity with that Stop.
 */
package com.appspot.sgbuseslegacy;

import android.annotation.TargetApi;
import android.app.ListActivity;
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
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class RouteActivity extends ListActivity{
	/**
	 * Static, so it holds the Route of the most recently created RouteActivity; the download task
	 * reads routeName and stopId from it.
	 */
	private static Route route;
	/**
	 * Set in onPostExecute to the Stop whose id equals route.stopId.
	 */
	Stop stopFound;
    ArrayAdapter<Stop> adapter;
    /**
     * The list the adapter displays; it is only cleared and refilled, never reassigned, so the
     * adapter keeps seeing it.
     */
    ArrayList<Stop> subsequentRoute = new ArrayList<Stop>();
    /**
     * Replaced as a whole by the download with the direction 1 and direction 2 stops; both stay
     * empty until a parse completes.
     */
    ArrayList<Stop> subsequentRoute1 = new ArrayList<Stop>();
    ArrayList<Stop> subsequentRoute2 = new ArrayList<Stop>();
    LinearLayout linearLayout;
    /**
     * Holds, as text, the index of the matched stop in its direction list; if no stop matched, it
     * holds the size of direction 2, because the second loop ran to its end.
     */
    String stop_count_correct;
 
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Applied before setContentView so that the inflated layout uses this theme.
        setTheme(Common.theme);
        setContentView(R.layout.route);
		setupActionBar();
		this.invalidateOptionsMenu();
        // Needs the layout from setContentView, since it looks up the button row with
        // findViewById.
        menuButton();
    
        // Set before setTitle and the download task, which both read it.
        route = (Route) getIntent().getSerializableExtra("route");
        
        // getView takes each row from subsequentRoute, the list that the adapter was built on;
        // the download and Direction fill that list in place.
        adapter = new ArrayAdapter<Stop>(this, R.layout.simple_list_item_1, android.R.id.text1, subsequentRoute) {
          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
              View view = super.getView(position, convertView, parent);
              TextView text1 = (TextView) view.findViewById(android.R.id.text1);
              // Keeps each row one line tall, however long the stop name is.
              text1.setLines(1);
              TextView text2 = (TextView) view.findViewById(android.R.id.text2);
              text2.setLines(1);

              final Stop stop = subsequentRoute.get(position);
              text1.setText(stop.stopId + " " + stop.stopName);
              text2.setText("");
              
              // A new listener is made on each getView call and bound to this row's Stop; Stop is
              // Serializable, so it can travel in the Intent.
              View.OnClickListener clickListener = new View.OnClickListener() {
                  public void onClick(View v) {
                	  Log.d("StopActivity onClick","");
                	  Intent intent = new Intent(RouteActivity.this, StopActivity.class);
                	  intent.putExtra("stop", stop);
                	  startActivity(intent);
                  }
              };
              view.setOnClickListener(clickListener); 
         
              return view;
          }
        };
        
        setTitle("Route " + route.routeName);
        this.setListAdapter(adapter);
        
        // Started after the adapter is attached, so the list shows empty until onPostExecute adds
        // stops.
        new DownloadLtaRoute().execute();
    }
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setupActionBar() {
		// The Up arrow is only enabled on API 11 and later; pressing it reaches the
		// android.R.id.home case below.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getActionBar().setDisplayHomeAsUpEnabled(true);
		}
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Adds no items; returning true still lets the menu be shown.
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // The Up arrow closes this screen and returns to the previous one.
	        case android.R.id.home:
	            finish();
	            return true;
	    }
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Builds one button per label in the menu list, and each click passes that label to menuClick.
	 */
	void menuButton(){
		linearLayout = (LinearLayout) findViewById(R.id.linearLayoutHorizontalRoute);
		linearLayout.removeAllViews();//in case already populated
		ArrayList<String> menu = new ArrayList<String>();
		menu.add("Direction");
		for (final String text : menu) {
		    Button btn = new Button(this);
		    btn.setText(text);
		    linearLayout.addView(btn);
		    // The button only gets layout params once addView has run, so it must be added before
		    // they are copied here; the rightMargin of 4 is in pixels.
		    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(btn.getLayoutParams());
		    params.rightMargin = 4;
		    btn.setLayoutParams(params);
		    
		    btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	menuClick(text);
                }
            });
		    
		}
	}
	
	public void menuClick(String text){//called by the menu buttons
		// Toggles only once both directions have loaded. The list on screen holds direction 1
		// when it equals direction 1 (the same Stop objects); anything else, a view from a stop
		// onward included, goes to direction 1. The other direction is copied into the list that
		// the adapter was built on, so its count and rows stay in step.
		if(text.equals("Direction") && subsequentRoute1.size()>0 && subsequentRoute2.size()>0){
			ArrayList<Stop> other = subsequentRoute.equals(subsequentRoute1) ? subsequentRoute2 : subsequentRoute1;
			subsequentRoute.clear();
			subsequentRoute.addAll(other);
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * doInBackground runs on a worker thread and onPostExecute runs later on the UI thread, so the
	 * lists written in the background are only read once the parse is done.
	 */
	class DownloadLtaRoute extends AsyncTask<String, Void, Void>{
		@Override
		protected void onPostExecute(Void result) {
			try{
				// An empty stopId means the route was opened by name alone, so the else branch
				// shows all of direction 1.
				if(!route.stopId.equals("")){//has stopId
					int start = -1;
					int i= 0;
					// Direction 1 is searched first, so a stop id found in both directions
					// resolves to direction 1.
					for(Stop stop: subsequentRoute1){
						if(stop.stopId.equals(route.stopId)){
							start = i;
							stopFound = stop;
							break;
						}
						i++;
					}
					if(start > -1){
						// addAll copies the subList view's elements. With 10 stops and a match at
						// index 3, this copies indices 3 to 9.
						List<Stop> extractedSubList = subsequentRoute1.subList(start, subsequentRoute1.size());
						subsequentRoute.addAll(extractedSubList);
					}
					else{
						i=0;
						for(Stop stop: subsequentRoute2){
							if(stop.stopId.equals(route.stopId)){
								start = i;
								stopFound = stop;
								break;
							}
							i++;
						}
						if(start > -1){
							List<Stop> extractedSubList = subsequentRoute2.subList(start, subsequentRoute2.size());
							subsequentRoute.addAll(extractedSubList);
						}
					}
					stop_count_correct = i + "";
				}
				else{
					subsequentRoute.addAll(subsequentRoute1);
				}
				adapter.notifyDataSetChanged();
			}
			catch(Exception e){
				Log.d("DownloadLtaRoute onPostExecute", e.toString());
			}
		}	
		
		@Override
		protected Void doInBackground(String... arg0) {
			try {
				String response = "";
				// The route name is inserted into the URL path exactly as typed.
				String uri = "http://www.mytransport.sg/content/mytransport/ajax_lib/map_ajaxlib.getBusRouteByServiceId."+route.routeName+".html";
				
				HttpParams httpParameters = new BasicHttpParams();
				// Connect and read timeouts are both 5000 ms. A timeout jumps to the catch before
				// the lists are assigned, so both directions stay empty.
				HttpConnectionParams.setConnectionTimeout(httpParameters, 5000);
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				
	    		HttpClient httpClient = new DefaultHttpClient(httpParameters);
	    		HttpGet httpGet = new HttpGet(uri);
	    		HttpResponse httpResponse = httpClient.execute(httpGet);
	    		
	    		InputStream inputStream = httpResponse.getEntity().getContent();
	    		BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
	    		String line = "";
				// readLine drops the line terminators, so the page becomes one string with no line
				// breaks.
				while ((line = bufferedReader.readLine()) != null){
					response += line;
				}
				Log.d("DownloadLtaRoute response", response);
				
				// Both counters start at 1, so stop_count is numbered from 1 within each
				// direction.
				int direction = 1;
				int direction1_stop_count = 1;
				int direction2_stop_count = 1;
				
				ArrayList<Stop> stop_list1 = new ArrayList<Stop>();
				ArrayList<Stop> stop_list2 = new ArrayList<Stop>();
				
				// Each chunk after a class='br_line' marker, and the text before the first marker,
				// is checked; chunks without a bus_stop_name hold no stops and are skipped.
				String[] directions = response.split("class='br_line'");
				for(String direction_n: directions){
					if(direction_n.contains("class='bus_stop_name'")){
						String[] stops = direction_n.split("class='bus_stop_code'");
						// Reset for each chunk. Within a chunk, directionNumber takes the values
						// "1", "2", "3" and so on; a chunk with three stops puts the first in list
						// 1 and the other two in list 2.
						direction = 1;
						for(String str : stops){ //first stop of a line goes to direction 1, the rest to direction 2
							if(str.contains("class='bus_stop_name'")){
								Stop stop = new Stop();
								
			                    if(!str.contains("'float:left'>")) stop.stopId = ""; //no stop number
			                    else{
			                    	String temp = str.split("'float:left'>")[1];
			                    	temp = temp.split("</a>")[0];
			                    	
			                    	stop.stopId = temp;
			                    }
			                    
			                    // If this exact marker is missing, [1] throws and the outer catch
			                    // abandons the whole parse before the lists are assigned.
			                    stop.stopName = str.split("class='bus_stop_name'>")[1];
			                    stop.stopName = stop.stopName.split("</div>")[0];
			                    stop.directionNumber = direction + "";
			                    
			                    if(direction==1){
				                    // A stop with an empty name is dropped and uses no count, but
				                    // direction still advances below.
				                    if(stop.stopName.length()>0){
				                    	stop.stop_count = direction1_stop_count + "";
			                    		direction1_stop_count++;
			                    		stop_list1.add(stop);
				                    }
			                	}
			                	else{
			                		if(stop.stopName.length()>0){
			                			stop.stop_count = direction2_stop_count + "";
			                    		direction2_stop_count++;
			                    		stop_list2.add(stop);
			                		}
			                	}
			                	direction++;
							}
						}
					}
				}
				
				// The lists are swapped in only after the full parse, so a failure partway through
				// leaves the earlier lists unchanged.
				subsequentRoute1 = stop_list1;
				subsequentRoute2 = stop_list2;
				Log.d("In BusRouteHttp sub1: sub2:", subsequentRoute1.size() + " " + subsequentRoute2.size());
			} catch (Exception e) {
				Log.e("DownloadLtaRoute doInBackground", e.toString());
			}
			return null;
		}
	}
}
