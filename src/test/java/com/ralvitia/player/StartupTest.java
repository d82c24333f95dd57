/*
 * Drives the app from its splash screen under Robolectric, with SystemPart serving the feeds from
 * the local stream-service replacement and pumping the main looper between checks. One test checks
 * the loaded stations and categories, and that neither a repeated setStations nor a second splash
 * brings main up again. One test stops the replacement so the first load fails, restarts it and
 * retries. One test walks the action bar tabs out of order, checks the pager page and the visible
 * fragment for each, then moves the pager and checks that the tab follows.
 */
package com.ralvitia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.util.Arrays;

/** The splash loads the stations, and the main screen's tabs and pager. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	@Rule
	public final SystemPart system = new SystemPart();

	@Test
	public void splashLoadsTheStationsOpensMainAndIsGoneAfterwards() {
		MainActivity main = system.startApp();
		MyradioApplication application = (MyradioApplication) main.getApplication();

		// The count, names and categories come from the data file the replacement reads,
		// StreamService.DATA_FILE, so they change with that file.
		assertEquals(4, application.getStations().size());
		// The category's stations are mapped to their names, so both the members of "Lounge" and
		// their order are checked.
		assertEquals(Arrays.asList("Jazz Corner", "Chill Lounge"),
				Arrays.asList(application.getStationCategories().get("Lounge").stream().map(s -> s.getName()).toArray()));
		assertTrue(application.getStations().contains(application.getCurrentStation()));

		// With main already up, setting the same list again must not ask for another activity; the
		// check reads the started-activity queue before any step could turn a request into a
		// launch.
		application.setStations(application.getStations());
		assertNull(shadowOf(application).getNextStartedActivity());
		SplashActivity again = system.launch(SplashActivity.class);
		assertTrue(again.isFinishing());
	}

	@Test
	public void failedLoadShowsRetryAndRetryLoadsAgain() throws Exception {
		// The rule's before() started the replacement; stopping it before the launch makes the
		// splash's first load fail.
		SystemPart.stopStreamService();
		SplashActivity splash = system.launch(SplashActivity.class);
		View retry = splash.findViewById(R.id.retryContainer);
		// The load runs off the main thread, so the retry view is polled with runUntil instead of
		// being checked at once.
		system.runUntil("the retry view", () -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, splash.findViewById(R.id.splashProgressBar).getVisibility());

		// The restart picks a new port and rewrites http.proxyPort before the click, so the
		// retried load reaches the new server; the click goes to the retry container's first
		// child.
		SystemPart.startStreamService(Clock.systemUTC());
		((ViewGroup) retry).getChildAt(0).performClick();
		system.runUntil("MainActivity", () -> system.activity.get() instanceof MainActivity);
	}

	@Test
	public void fourTabsEachShowItsFragmentAndFollowThePager() {
		MainActivity main = system.startApp();
		ActionBar bar = main.getSupportActionBar();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		assertEquals(4, bar.getTabCount());
		assertEquals(1, bar.getSelectedNavigationIndex());

		// Indexed by tab position: fragments[i] is the class expected on page i.
		Class<?>[] fragments = {FavoritesFragment.class, PlaybackFragment.class, StationsListFragment.class,
				CategoriesListFragment.class};
		// Tabs are visited out of order, so some switches jump over pages instead of only moving
		// to a neighbour.
		for (int i : new int[] {3, 0, 2, 1}) {
			bar.setSelectedNavigationItem(i);
			// Without settle the pager's smooth scroll has not run, and the fragment's view may
			// not yet be on screen for the visible-rect check.
			system.settle();
			assertEquals(i, pager.getCurrentItem());
			// FragmentPagerAdapter tags its fragments "android:switcher:" + pager view id + ":" +
			// item id, and the item id defaults to the position.
			Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			assertSame(fragments[i], fragment.getClass());
			assertTrue(fragment.getView().getGlobalVisibleRect(new Rect()));
		}

		// The other direction: moving the pager itself must move the selected tab.
		pager.setCurrentItem(2);
		system.settle();
		assertEquals(2, bar.getSelectedNavigationIndex());
	}
}
