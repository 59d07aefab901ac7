/*
 * Opens MainActivity and checks it has three pages with Favourites second, that the Nearby and
 * Favourites button bars are in the view tree, and that the search field appears once the pager
 * moves to page 2.
 */
package com.appspot.sgbuseslegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.ViewPager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	@Test
	public void opensTheThreePages() {
		FragmentActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		assertEquals(3, pager.getAdapter().getCount());
		assertEquals("Favourites", pager.getAdapter().getPageTitle(1));
		assertNotNull(activity.findViewById(R.id.linearLayoutHorizontal));
		assertNotNull(activity.findViewById(R.id.linearLayoutHorizontalFavorite));
		pager.setCurrentItem(2);
		assertNotNull(activity.findViewById(R.id.search));
	}
}
