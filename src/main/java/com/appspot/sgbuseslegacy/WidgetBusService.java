/*
 * Loads saved favorites from the database into a static list, which WidgetBus and the widget list
 * factory read, then rebuilds the views of every WidgetBus instance. Each start replaces list with
 * a new ArrayList. Readers holding the old one keep showing it until onDataSetChanged fetches the
 * new reference.
 */
package com.appspot.sgbuseslegacy;

import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.RemoteViews;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WidgetBusService extends Service {
	/**
	 * Shared process-wide and null until the first onStart; WidgetBus checks for null and starts
	 * this service in that case.
	 */
	public static ArrayList<Route> list;
	
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
    public void onStart(Intent intent, int startId) {
		try {
			DBAdapter myDB = new DBAdapter(this);
			myDB.open();
			JSONArray routes = myDB.getFavoriteJson();
			myDB.close();
			
			// If a JSONException interrupts the loop, list keeps the routes parsed before it, and
			// the widgets are still rebuilt below.
			list = new ArrayList<Route>();
			
			for (int i = 0; i < routes.length(); i++) {
				JSONObject object = routes.getJSONObject(i);
				String route_name = object.getString("routeName");
				String stop_id = object.getString("stopId");
				String stop_name = object.getString("stopName");
				
				Route route = new Route();
				route.stopId = stop_id;
				route.stopName = stop_name;
				route.routeName = route_name;
				// Timing starts empty, so the second line stays blank until a row is refreshed.
				route.timing = "";
				list.add(route);
			}
		} catch (JSONException e) {
			Log.e("WidgetBusService onStart", e.toString());
		}
		
		AppWidgetManager manager = AppWidgetManager.getInstance(this);
		int[] appWidgetIds = manager.getAppWidgetIds(new ComponentName(this, WidgetBus.class));
		
		for (int id : appWidgetIds) {
			RemoteViews updateViews = updateWidget(this, id);
			manager.updateAppWidget(id, updateViews);
		}
	}

	private RemoteViews updateWidget(Context ctx, int appWidgetId) {
		RemoteViews remoteViews = new RemoteViews(ctx.getPackageName(), R.layout.widget_bus);
		Intent svcIntent = new Intent(ctx, WidgetBusListViewService.class);
		svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
		// Intent.filterEquals ignores extras, so putting the intent's own URI in its data makes
		// each widget id's intent distinct and gives each widget its own list adapter.
		svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
		
		remoteViews.setRemoteAdapter(appWidgetId, R.id.listView, svcIntent);
		remoteViews.setEmptyView(R.id.listView, R.id.emptyView);
		
        //main activity
		Intent intentMain = new Intent(ctx, WidgetBus.class);
	    intentMain.setAction("main");
	    // The title, icon and empty view all broadcast "main", which WidgetBus turns into opening
	    // MainActivity.
	    PendingIntent pendingIntent = PendingIntent.getBroadcast(ctx, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
		remoteViews.setOnClickPendingIntent(R.id.title, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
		remoteViews.setOnClickPendingIntent(R.id.emptyView, pendingIntent);
		
		Intent updateIntent = new Intent(ctx, WidgetBus.class);
		updateIntent.setAction("refresh");
		updateIntent.setData(Uri.parse(updateIntent.toUri(Intent.URI_INTENT_SCHEME)));
        // The template has no row of its own. Each row's fill-in intent adds "row", and
        // WidgetBus.onReceive reads it on "refresh".
        PendingIntent updatePendingIntent = PendingIntent.getBroadcast(ctx, 0, updateIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setPendingIntentTemplate(R.id.listView, updatePendingIntent);
        
		return remoteViews;
	}
}
