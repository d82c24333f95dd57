/*
 * Tests favorites from end to end on MainActivity. The like button on Now Playing writes the
 * favorite flag, and the Favorites tab, index 0, lists the station with its name and logo;
 * unliking clears both. A start with a stored favorite must open on that tab with nothing playing,
 * and a tap there plays the station and turns to Now Playing.
 */
package com.ralvitia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.service.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


/** Liking stations, the Favorites tab, and a start with favorites. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesTest {

	@Rule
	public final SystemPart system = new SystemPart();
	private final MyradioApplication application = (MyradioApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = application.getSharedPreferences(MyradioApplication.SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);

	private ListView favoritesList(MainActivity main) {
		// Page 0's fragment, found under the tag that FragmentPagerAdapter stores it with.
		return (ListView) main.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.pager + ":0")
				.getView().findViewById(R.id.listView1);
	}

	@Test
	public void likingListsTheStationWithItsLogoAndUnlikingRemovesIt() {
		MainActivity main = system.startApp();
		StationInfo station = application.getCurrentStation();
		// The flag key is the prefix, the format id, an underscore and the station name.
		String key = MyradioApplication.FAVORITE_PREFERENCE_PREFIX + station.getFormat_id() + "_" + station.getName();
		main.findViewById(R.id.like_button).performClick();
		assertTrue(prefs.getBoolean(key, false));

		main.getSupportActionBar().setSelectedNavigationItem(0);
		system.settle();
		ListView list = favoritesList(main);
		assertEquals(1, list.getChildCount());
		assertEquals(station.getName(), ((TextView) list.getChildAt(0).findViewById(R.id.item_text)).getText().toString());
		ImageView logo = (ImageView) list.getChildAt(0).findViewById(R.id.item_image);
		// The logo appears only after the row is drawn, so the test waits for a drawable instead
		// of checking at once.
		system.runUntil("the logo", () -> logo.getDrawable() != null);

		// The like button sits on tab 1, so the test turns back to that tab before unliking.
		main.getSupportActionBar().setSelectedNavigationItem(1);
		system.settle();
		main.findViewById(R.id.like_button).performClick();
		assertFalse(prefs.contains(key));
		assertTrue(application.getFavorites().isEmpty());
		system.settle();
		// The list empties only after system.settle(), once the favorites change has reached the
		// fragment.
		assertEquals(0, favoritesList(main).getChildCount());
	}

	@Test
	public void startWithAFavoriteOpensOnFavoritesWithoutPlayingAndTapPlaysIt() {
		// Station 102 is a favorite and 101 was last played: the favorite decides the start tab,
		// and autoplay is skipped.
		prefs.edit().putBoolean(MyradioApplication.FAVORITE_PREFERENCE_PREFIX + "102_Jazz Corner", true)
				.putString(MyradioApplication.LAST_PLAYED_PREFERENCE, "101").commit();
		MainActivity main = system.startApp();
		system.settle();
		assertEquals(0, main.getSupportActionBar().getSelectedNavigationIndex());
		assertNull(application.getCurrentStationPlaying());
		// No MusicService was started.
		assertNull(system.service);

		ListView list = favoritesList(main);
		list.performItemClick(list.getChildAt(0), 0, 0);
		system.runUntil("playback", () -> application.getPlaybackState() == MusicService.State.Playing);
		assertEquals("Jazz Corner", application.getCurrentStationPlaying().getName());
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
	}
}
