/*
 * Runs the widget's update and click handling. Each update starts WidgetSingleService, which
 * rebuilds the favorites list and rebinds the views. Clicks arrive as broadcasts: "main" opens
 * MainActivity, and "refresh" marks one row as loading and starts a DownloadTimingTask for it.
 * Refresh works on WidgetSingleService's static Route list, so it can only run after that service
 * has built the list.
 */
package com.appspot.sgbuseslegacy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class WidgetSingle extends AppWidgetProvider {

	ArrayList<Route> list;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {
		context.startService(new Intent(context, WidgetSingleService.class));
		Log.d("Service starts", "WidgetSingleService");
		super.onUpdate(context, appWidgetManager, appWidgetIds);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		super.onReceive(context, intent);
		Log.d("WidgetSingle onReceive", intent.getAction());
		// The action strings match those set in WidgetSingleService.updateWidget. For "refresh",
		// the row and "appWidgetId" extras come from the stack row's fill-in intent, and
		// "appWidgetId" is the value of AppWidgetManager.EXTRA_APPWIDGET_ID.
		if (intent.getAction().equals("refresh")) {
			final int row = intent.getIntExtra("row", 0);
			final int appWidgetId = intent.getIntExtra("appWidgetId", 0);
			refresh(context, row, appWidgetId);
		} else if(intent.getAction().equals("main")) {
			try {
				Intent i = new Intent(context, MainActivity.class);
				// A broadcast receiver context has no task of its own, so starting an activity
				// from it needs NEW_TASK.
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	        	context.startActivity(i);
			} catch (Exception e) {
				Log.e("status", "App open fails: " + e);
			}
		}
	}

	public void refresh(Context context, final int row, int appWidgetId) {
		
		if(WidgetSingleService.list!=null) {
			// Holds the same Route objects the stack view factory reads, so timing changes here
			// show up in its rows.
			list = WidgetSingleService.list;
			Log.d("WidgetSingle refresh", "list count" + list.size());
			// Clears every timing first so that only the tapped row reads "...". For example,
			// tapping row 2 blanks rows 0, 1 and 3.
			for(Route route:list) route.timing="";
			Route currRoute = list.get(row);
			currRoute.timing = "...";
			
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
			// Makes the factory reload and redraw, so "..." is shown before the download finishes.
			appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetId, R.id.stackView);
			new DownloadTimingTask(context, currRoute, appWidgetId).execute();
		} else {
			// No favorites loaded yet: let the service build the list first
			context.startService(new Intent(context, WidgetSingleService.class));
		}
	}
}
