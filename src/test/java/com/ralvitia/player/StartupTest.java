package com.ralvitia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.ActionBar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Clock;
import java.util.Arrays;

/** Jobs 1 and 2: the splash loads the stations, and the main screen's tabs and pager. */
@RunWith(RobolectricTestRunner.class)
public class StartupTest {

	private final SystemPart system = new SystemPart();

	@Before
	public void startStreamService() throws Exception {
		SystemPart.startStreamService(Clock.systemUTC());
	}

	@After
	public void finish() {
		SystemPart.finish();
	}

	@Test
	public void splashLoadsTheStationsAndOpensMain() {
		MainActivity main = system.startApp();
		MyradioApplication application = (MyradioApplication) main.getApplication();

		assertEquals(4, application.getStations().size());
		assertEquals(Arrays.asList("Jazz Corner", "Chill Lounge"),
				Arrays.asList(application.getStationCategories().get("Lounge").stream().map(s -> s.getName()).toArray()));
		assertTrue(application.getStations().contains(application.getCurrentStation()));
	}

	@Test
	public void failedLoadShowsRetryAndRetryLoadsAgain() throws Exception {
		SystemPart.stopStreamService();
		SplashActivity splash = system.launch(SplashActivity.class);
		View retry = splash.findViewById(R.id.retryContainer);
		system.runUntil("the retry view", () -> retry.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, splash.findViewById(R.id.splashProgressBar).getVisibility());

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

		Class<?>[] fragments = {FavoritesFragment.class, PlaybackFragment.class, StationsListFragment.class,
				CategoriesListFragment.class};
		for (int i : new int[] {3, 0, 2, 1}) {
			bar.setSelectedNavigationItem(i);
			settle(main);
			assertEquals(i, pager.getCurrentItem());
			Fragment fragment = main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":" + i);
			assertSame(fragments[i], fragment.getClass());
			assertTrue(fragment.getView().getGlobalVisibleRect(new Rect()));
		}

		pager.setCurrentItem(2);
		settle(main);
		assertEquals(2, bar.getSelectedNavigationIndex());
	}

	/** Lets the pager's smooth scroll finish. */
	static void settle(MainActivity main) {
		View decor = main.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 10; i++) {
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(200));
			decor.draw(new Canvas(bitmap));
		}
	}
}
