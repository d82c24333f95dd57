/*
 * Checks MyradioApplication directly, with no screen. It covers category lists built from
 * stations, the current station chosen from the saved id, favorite flags in shared preferences,
 * the five songs after the one now playing, change notification, and the all-stations category
 * that depends on the language. Stations are built in memory by station().
 */
package com.ralvitia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.data.SongInfo;
import com.ralvitia.player.data.StationInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The rules of MyradioApplication that the screens rest on. */
@RunWith(RobolectricTestRunner.class)
public class ApplicationRulesTest {

	@Rule
	public final SystemPart system = new SystemPart();
	private final MyradioApplication application = (MyradioApplication) RuntimeEnvironment.getApplication();
	private final SharedPreferences prefs = application.getSharedPreferences(MyradioApplication.SHARED_PREFS_NAME,
			Context.MODE_PRIVATE);
	private final StationInfo rock = station("1", "Rock One", "Rock", "Pop");
	private final StationInfo pop = station("2", "Pop Two", "Pop");

	/**
	 * Sets is_fm to "0" by reflection; the other fields go through setters.
	 */
	static StationInfo station(String id, String name, String... categories) {
		StationInfo station = new StationInfo();
		station.setFormat_id(id);
		station.setName(name);
		station.setCategories(Arrays.asList(categories));
		ReflectionHelpers.setField(station, "is_fm", "0");
		return station;
	}

	@Test
	public void setStationsBuildsTheCategoriesAndPicksTheSavedStationWhileItIsListed() {
		prefs.edit().putString(MyradioApplication.LAST_PLAYED_PREFERENCE, "2").commit();
		application.setStations(Arrays.asList(rock, pop));

		// Every station is in the all category in input order, and each station also appears under
		// each of its own categories: rock under Rock and Pop, pop only under Pop.
		assertEquals(Arrays.asList(rock, pop), application.getStationCategories().get(MyradioApplication.ALL_CATEGORY_NAME_EN));
		assertEquals(Arrays.asList(rock), application.getStationCategories().get("Rock"));
		assertEquals(Arrays.asList(rock, pop), application.getStationCategories().get("Pop"));
		assertSame(pop, application.getCurrentStation());

		// The saved id "2" is no longer listed, so the current station falls back to one that is,
		// here the only one.
		application.setStations(Arrays.asList(rock));
		assertSame(rock, application.getCurrentStation());
	}

	@Test
	public void withoutASavedStationOneFromTheListIsPickedAndFavoritesComeFromThePrefs() {
		prefs.edit().putBoolean(MyradioApplication.FAVORITE_PREFERENCE_PREFIX + "2_Pop Two", true).commit();
		// No last-played id is saved here, so the test only requires that the current station be
		// one of the listed ones.
		application.setStations(Arrays.asList(rock, pop));

		assertTrue(application.getStations().contains(application.getCurrentStation()));
		assertEquals(Arrays.asList(pop), application.getFavorites());
		assertTrue(application.isFavoritesStart());
	}

	@Test
	public void favoritesWriteAndRemoveTheirKeyAndARenamedStationLosesItsFlag() {
		application.setStations(Arrays.asList(rock, pop));
		String key = MyradioApplication.FAVORITE_PREFERENCE_PREFIX + "1_Rock One";
		application.addFavorite(rock);
		assertTrue(prefs.getBoolean(key, false));
		application.removeFavorite(rock);
		// Removing deletes the key rather than writing false.
		assertFalse(prefs.contains(key));

		application.addFavorite(rock);
		// The same id under a new name gives a different key, prefix plus "1_Rock One FM", so the
		// old flag no longer matches and the favorites list is empty.
		application.setStations(Arrays.asList(station("1", "Rock One FM", "Rock"), pop));
		assertTrue(application.getFavorites().isEmpty());
	}

	@Test
	public void next5FollowsTheFileNowPlaying() {
		List<SongInfo> songs = new ArrayList<SongInfo>();
		// Eight songs with file ids f0 to f7, in list order.
		for (int i = 0; i < 8; i++) {
			SongInfo song = new SongInfo();
			ReflectionHelpers.setField(song, "file_id", "f" + i);
			songs.add(song);
		}
		application.setNowPlayingInfo(nowPlaying("f1"));
		application.setSongsList(songs);
		// f1 is at index 1, so the next five are indices 2 to 6, which is subList(2, 7).
		assertEquals(songs.subList(2, 7), application.getNext5());

		application.setNowPlayingInfo(nowPlaying("f5"));
		// f5 is at index 5: only f6 and f7 follow, and the list stays five long with nulls after
		// them.
		assertEquals(Arrays.asList(songs.get(6), songs.get(7), null, null, null), application.getNext5());

		application.setNowPlayingInfo(nowPlaying("unknown"));
		// An id that is not in the list gives five nulls, not an empty list.
		assertEquals(Arrays.asList(null, null, null, null, null), application.getNext5());
	}

	private static NowPlayingInfo nowPlaying(String fileId) {
		NowPlayingInfo info = new NowPlayingInfo();
		info.setFile_id(fileId);
		return info;
	}

	@Test
	public void nowPlayingListenersHearOnlyAChange() {
		List<NowPlayingInfo> heard = new ArrayList<NowPlayingInfo>();
		application.addNowPlayingChangedListener(heard::add);
		NowPlayingInfo first = nowPlaying("f1");
		application.setNowPlayingInfo(first);
		// Setting the same instance again is not announced, so the heard list holds only first and
		// second.
		application.setNowPlayingInfo(first);
		NowPlayingInfo second = nowPlaying("f2");
		application.setNowPlayingInfo(second);
		assertEquals(Arrays.asList(first, second), heard);
	}

	@Test
	@Config(qualifiers = "ru")
	public void allCategoryNameFollowsTheLanguage() {
		// ALL_CATEGORY_NAME follows the configured locale; under "ru" the Russian name is used,
		// and no English category exists.
		assertEquals(MyradioApplication.ALL_CATEGORY_NAME_RU, MyradioApplication.ALL_CATEGORY_NAME);
		application.setStations(Arrays.asList(rock));
		assertEquals(Arrays.asList(rock), application.getStationCategories().get(MyradioApplication.ALL_CATEGORY_NAME_RU));
		assertNull(application.getStationCategories().get(MyradioApplication.ALL_CATEGORY_NAME_EN));
	}
}
