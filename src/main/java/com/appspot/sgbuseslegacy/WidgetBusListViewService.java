/*
 * Supplies the rows of the favorites widget's list. The factory copies the reference to
 * WidgetBusService.list in onDataSetChanged, which the widget host calls before asking for the
 * count and the rows. It builds one row per Route, each with a fill-in intent carrying the row
 * index that the "refresh" template delivers to WidgetBus.
 */
package com.appspot.sgbuseslegacy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

public class WidgetBusListViewService extends RemoteViewsService{
	/**
	 * Starts null and is set only in onDataSetChanged, so getCount and getViewAt rely on that call
	 * having happened first.
	 */
	ArrayList<Route> list;
	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new ListProvider(this.getApplicationContext(), intent);
	}
	
	class ListProvider implements RemoteViewsFactory {
	    private Context context = null;

	    public ListProvider(Context context, Intent intent) {
	        this.context = context;
	    }

	    @Override
	    public int getCount() {
	        return list.size();
	    }

	    @Override
	    public long getItemId(int position) {
	        return position;
	    }

	    @Override
	    public RemoteViews getLoadingView() {
	        return null;
	    }

	    @Override
	    public RemoteViews getViewAt(int position) {
	    	RemoteViews remoteView = new RemoteViews(context.getPackageName(), R.layout.widget_bus_item);
	    	Route route = list.get(position);
	        remoteView.setTextViewText(R.id.text1, route.routeName + " " + route.stopName);
	        // A missing timing, or the literal text "null", is shown as a blank second line.
	        if(route.timing == null||route.timing.equals("null")){
	        	remoteView.setTextViewText(R.id.text2, "");
	        }else{
	        	remoteView.setTextViewText(R.id.text2, route.timing);
	        }
	        
	        Bundle extras = new Bundle();
	        // The row index fills in the "refresh" template intent, and WidgetBus.refresh uses it
	        // to pick list.get(row).
	        extras.putInt("row", position);
	        
	        Intent fillInIntent = new Intent();
	        fillInIntent.putExtras(extras);
	        remoteView.setOnClickFillInIntent(R.id.text1, fillInIntent);  	
	        remoteView.setOnClickFillInIntent(R.id.text2, fillInIntent);
	        return remoteView;
	    }

	    @Override
	    public int getViewTypeCount() {
	        return 1;
	    }

	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }

	    @Override
	    public void onCreate() {
	    	Log.d("WidgetDepartureService", "onCreate");
	    	
	    }

	    @Override
	    public void onDataSetChanged() {
	    	if (WidgetBusService.list == null) {
	    		// Before the service has loaded any favorites the list is empty, so getCount
	    		// returns 0 and the empty view set in WidgetBusService is shown.
	    		list = new ArrayList<Route>();
			}else {
				// Shares the service's list object rather than copying it, so a timing written
				// into a Route shows on the next refresh of the views.
				list = WidgetBusService.list;
			}
	    }

	    @Override
	    public void onDestroy() {
	    }

	}
}
