/*
 * Home-screen widget provider for the favorites list. onUpdate starts WidgetBusService, which
 * loads favorites into its static list and builds the widget views. onReceive handles the
 * "refresh" and "main" broadcasts that those views send, either fetching a new timing for one row
 * or opening MainActivity.
 */
package com.appspot.sgbuseslegacy;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import java.util.ArrayList;

public class WidgetBus extends AppWidgetProvider {
	ArrayList<Route> list;
	@Override
	public void onUpdate(Context ctx, AppWidgetManager widgetManager, int[] widgetIds) {
		ctx.startService(new Intent(ctx, WidgetBusService.class));
		Log.d("Service starts", "WidgetBusService");
		super.onUpdate(ctx, widgetManager, widgetIds);
    }
	
	@Override
    public void onReceive(final Context ctx, Intent intent) {
		super.onReceive(ctx, intent);
		Log.d("WidgetBus onReceive", intent.getAction());
		if (intent.getAction().equals("refresh")) {
			// "row" comes from the per-row fill-in intent set in WidgetBusListViewService and
			// merged into the "refresh" template; it defaults to 0.
			int row = intent.getIntExtra("row", 0);
			int appWidgetId = intent.getIntExtra("appWidgetId", 0);
			refresh(ctx, row, appWidgetId);
		}else if (intent.getAction().equals("main")) {
			try {
				Intent i = new Intent(ctx, MainActivity.class);
				i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				ctx.startActivity(i);	
			} catch (Exception e) {
				Log.e("status", "App open fails: " + e);
			}
		}
	}
	
	public void refresh(final Context ctx, int row, int appWidgetId) {
		// When the static list has not been loaded yet, this only starts the service; the tapped
		// row's refresh is not retried afterwards.
		if (WidgetBusService.list == null) {
			ctx.startService(new Intent(ctx, WidgetBusService.class));
		}else {
			list = WidgetBusService.list;
			Log.d("WidgetBus refresh", "list count" + list.size());
			// row indexes the same list object that the widget's list factory displays.
			Route route = list.get(row);
			// The placeholder is set and the views notified first, so "..." shows while
			// DownloadTimingTask fetches the timing for this route.
			route.timing = "...";
			AppWidgetManager manager = AppWidgetManager.getInstance(ctx);
			ComponentName thisWidget = new ComponentName(ctx, WidgetBus.class);
			int[] appWidgetIds = manager.getAppWidgetIds(thisWidget);
			manager.notifyAppWidgetViewDataChanged(appWidgetIds, R.id.listView);
			new DownloadTimingTask(ctx, route).execute();
		}
	}
}
