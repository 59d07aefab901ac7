/*
 * Shows three pages in a ViewPager whose adapter builds each fragment on demand: Nearby,
 * Favourites and Search at positions 0, 1 and 2, titled from TITLES.
 */
package com.appspot.sgbuseslegacy;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

/**
 * The app's start: the Nearby, Favourites and Search pages, side by side under their titles.
 */
public class MainActivity extends FragmentActivity {
	/**
	 * Sets both the page count and the titles, so a fourth title needs its own case in getItem.
	 */
	static final String[] TITLES = { "Nearby", "Favourites", "Search" };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);

		ViewPager pager = (ViewPager) findViewById(R.id.pager);
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// Any position other than 0 and 1 gives the Search page.
				switch (position) {
				case 0:
					return NearbyFragment.newInstance();
				case 1:
					return FavoriteFragment.newInstance();
				default:
					return SearchFragment.newInstance();
				}
			}

			@Override
			public int getCount() {
				return TITLES.length;
			}

			@Override
			public CharSequence getPageTitle(int position) {
				return TITLES[position];
			}
		});
	}
}
