package com.appspot.sgbuseslegacy;

import android.location.LocationManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * Starts the app under Robolectric as a user would open it (see README), against the stand-in bus
 * data server, with the device placed by a GPS fix; prints what each page of MainActivity shows.
 * Not one of the tests: surefire runs it only when asked by name.
 */
public class Start extends ServerTest {
	@Test
	public void run() throws Exception {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		fix(activity, LocationManager.GPS_PROVIDER, 1.312655, 103.8941436, 0);
		finishTasks();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		for (int page = 0; page < pager.getAdapter().getCount(); page++) {
			pager.setCurrentItem(page);
			System.out.println("== " + pager.getAdapter().getPageTitle(page));
			print(page(activity, page).getView());
		}
	}

	static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		} else if (view instanceof TextView) {
			System.out.println("  [" + ((TextView) view).getText() + "]");
		} else if (view instanceof ListView) {
			for (String row : rows(((ListView) view).getAdapter(), (ListView) view)) {
				System.out.println("  " + row);
			}
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
