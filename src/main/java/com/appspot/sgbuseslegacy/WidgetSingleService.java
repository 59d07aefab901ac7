/*
 * Loads favorite stops from the database into a static Route list and pushes fresh views to every
 * WidgetSingle instance. onStart builds one Route per JSON entry from routeName, stopId and
 * stopName, with timing left unset. It then builds views whose stack is fed by
 * WidgetSingleStackViewService. Title, icon and empty-view clicks broadcast "main", and row clicks
 * broadcast "refresh" back to WidgetSingle. The static list is the shared state that
 * WidgetSingle.refresh and the stack view factory read.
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

public class WidgetSingleService extends Service {

	/**
	 * Static so that the provider and the factory can reach it. It is null until onStart first
	 * runs.
	 */
	public static ArrayList<Route> list;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
	
	@Override
	public void onStart(Intent intent, int startId) {

		try {
			DBAdapter db = new DBAdapter(this);
			db.open();
			JSONArray array = db.getFavoriteJson();
			db.close();
			
			// A new list is built on each start. A JSONException partway through keeps the routes
			// parsed before it, and the widgets are still updated afterwards.
			list = new ArrayList<Route>();
			for(int i = 0; i < array.length(); i++) {
				JSONObject currObject = array.getJSONObject(i);
				String routeName = currObject.getString("routeName");
				String stopId = currObject.getString("stopId");
				String stopName = currObject.getString("stopName");
				
				Route route = new Route();
				route.stopId = stopId;
				route.stopName = stopName;
				route.routeName = routeName;
				
				list.add(route);
			}
		} catch (JSONException e) {
			Log.e("WidgetSingleService onStart", e.toString());
		}
		
		AppWidgetManager widgetManager = AppWidgetManager.getInstance(this);
		ComponentName widgetComponent = new ComponentName(this, WidgetSingle.class);
		int[] widgetIds = widgetManager.getAppWidgetIds(widgetComponent);
		for (int widgetId : widgetIds) {
			RemoteViews remoteViews =  updateWidget(this, widgetId);
			widgetManager.updateAppWidget(widgetId, remoteViews);
		}
	}

	private RemoteViews updateWidget(Context context, int widgetId) {
		   
	    RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_single);
	    
	    Intent svcIntent = new Intent(context, WidgetSingleStackViewService.class);
	    svcIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId);
	    // Unique data so each widget gets its own adapter intent
	    svcIntent.setData(Uri.parse(svcIntent.toUri(Intent.URI_INTENT_SCHEME)));
	    remoteViews.setRemoteAdapter(widgetId, R.id.stackView, svcIntent); 
	    // The empty view is shown while the adapter reports zero rows, and clicking it also opens
	    // the app.
	    remoteViews.setEmptyView(R.id.stackView, R.id.emptyView);
	    
	    Intent intentMain = new Intent(context, WidgetSingle.class);
	    intentMain.setAction("main");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intentMain, PendingIntent.FLAG_UPDATE_CURRENT);
        remoteViews.setOnClickPendingIntent(R.id.title, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.icon, pendingIntent);
        remoteViews.setOnClickPendingIntent(R.id.emptyView, pendingIntent);
	
	    Intent intent = new Intent(context, WidgetSingle.class);
	    intent.setAction("refresh");
	    intent.setData(Uri.parse(intent.toUri(Intent.URI_INTENT_SCHEME)));
	    // Shares request code 0 with the "main" intent, but the two are distinct PendingIntents
	    // because their actions differ.
	    PendingIntent updatePendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	    // Works as a template: each row's fill-in intent adds its row and widget ID extras, which
	    // are merged in when the row is clicked.
	    remoteViews.setPendingIntentTemplate(R.id.stackView, updatePendingIntent);

	    return remoteViews;
	}
}
