/*
 * Supplies the widget's stack view with one row per Route. onDataSetChanged takes
 * WidgetSingleService's static list, or an empty list if it is not loaded yet. getCount and
 * getViewAt read from that list, so rows pick up timings set by WidgetSingle.refresh after it
 * calls notifyAppWidgetViewDataChanged.
 */
package com.appspot.sgbuseslegacy;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.RemoteViews;
import android.widget.RemoteViewsService;

import java.util.ArrayList;

public class WidgetSingleStackViewService extends RemoteViewsService {

	/**
	 * Lives on the service, so it is shared by every factory the service creates. onDataSetChanged
	 * assigns it.
	 */
	ArrayList<Route> list;

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		   return (new ListProvider(this.getApplicationContext(), intent) );
	}

	class ListProvider implements RemoteViewsFactory {
		private Context context = null;
		private int appWidgetId;
		
		public ListProvider(Context context, Intent intent) {
			this.context=context;
			appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,
					AppWidgetManager.INVALID_APPWIDGET_ID);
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
		   // Returning null keeps the default loading view.
		   return null;
		}

		@Override
		public RemoteViews getViewAt(int position) {

			RemoteViews row=new RemoteViews(context.getPackageName(), R.layout.widget_single_item);
		
			Route route = list.get(position);
			row.setTextViewText(R.id.text1, route.routeName + " " + route.stopName);
			// A timing of null or the text "null" is shown as blank.
			if(route.timing == null || route.timing.equals("null")) {
				row.setTextViewText(R.id.text2, "");
			} else {
				String timing = route.timing;
				// Shortens the timing text. For example, "3 min 12 min" becomes "3,12 min" after
				// the first replace and "3,12" after the second.
				timing = timing.replace(" min ", ",");
				timing = timing.replace(" min", "");
				row.setTextViewText(R.id.text2, timing);			
			}

			Bundle extras = new Bundle();
			extras.putInt("row", position);
			extras.putInt(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
			Intent fillInIntent = new Intent();
			fillInIntent.putExtras(extras);
			// The fill-in is merged into the "refresh" template, which gives WidgetSingle the row
			// and widget ID.
			row.setOnClickFillInIntent(R.id.text1, fillInIntent);
			row.setOnClickFillInIntent(R.id.text2, fillInIntent);

			return(row);
		}

		@Override
		public int getViewTypeCount() {
		   return(1);
		}

		@Override
		public boolean hasStableIds() {
		   // IDs are just positions, so they change whenever the list changes.
		   return(false);
		}

		@Override
		public void onCreate() {}

		@Override
		public void onDataSetChanged() {
			if(WidgetSingleService.list==null) {
				list=new ArrayList<Route>();
			} else {
				list=WidgetSingleService.list;
			}
		}

		@Override
		public void onDestroy() {}
   }
}
