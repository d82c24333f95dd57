/*
 * Drives MainActivity through its station-list tab (index 2), its category tab (index 3) and
 * search. Each test starts the app with station 101 saved as last played. showList selects a tab,
 * calls system.settle() and then finds that tab's list through the fragment's pager tag.
 */
package com.ralvitia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Intent;
import android.view.View;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.service.MusicService;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The station list, the categories and search. */
@RunWith(RobolectricTestRunner.class)
public class BrowseTest {

	@Rule
	public final SystemPart system = new SystemPart();
	private final MyradioApplication application = (MyradioApplication) RuntimeEnvironment.getApplication();
	private MainActivity main;

	@Before
	public void startApp() throws Exception {
		SystemPart.lastPlayed("101");
		main = system.startApp();
	}

	private ExpandableListView showList(int tab) {
		main.getSupportActionBar().setSelectedNavigationItem(tab);
		system.settle();
		// FragmentPagerAdapter stores each page under "android:switcher:" plus the pager id and
		// the position, so the fragment can be found without holding a reference to it.
		return (ExpandableListView) main.getSupportFragmentManager()
				.findFragmentByTag("android:switcher:" + R.id.pager + ":" + tab).getView().findViewById(R.id.listView1);
	}

	private static View row(ExpandableListView list, long packedPosition) {
		// getChildAt counts only the visible rows, so the flat position is shifted by the first
		// visible one; a row scrolled out of view gives null.
		return list.getChildAt(list.getFlatListPosition(packedPosition) - list.getFirstVisiblePosition());
	}

	private static String text(View view, int id) {
		return ((TextView) view.findViewById(id)).getText().toString();
	}

	private static List<String> groups(ExpandableListAdapter adapter) {
		List<String> groups = new ArrayList<String>();
		for (int i = 0; i < adapter.getGroupCount(); i++) {
			groups.add(adapter.getGroup(i).toString());
		}
		return groups;
	}

	@Test
	public void stationListShowsTheOpenStationsTracksOrDescriptionAndPlaysIt() {
		ExpandableListView list = showList(2);
		// Opening group 1 loads that station's current and next songs; the wait ends once the
		// fifth line is filled.
		list.expandGroup(1);
		system.runUntil("Jazz Corner's next five", () -> list.findViewById(R.id.next_track5) != null
				&& text(list, R.id.next_track5).length() > 0);
		// The song changes over time, so the line is checked against the station's artists and
		// then against the application's stations-list data, not against a fixed title.
		assertTrue(text(list, R.id.trackInfo).matches("(Blue Note Trio|Sax and the City|Velvet Keys) - .*"));
		assertEquals(application.getStationsListNowPlayingInfo().getGroup_name() + " - "
				+ application.getStationsListNowPlayingInfo().getTrack_name(), text(list, R.id.trackInfo));
		assertEquals(application.getStationsListNext5().get(0).getGroup_name() + " - "
				+ application.getStationsListNext5().get(0).getTrack_name(), text(list, R.id.next_track1));

		list.expandGroup(2);
		// Opening another station closes the previous one, so at most one group is expanded.
		assertFalse(list.isGroupExpanded(1));
		system.runUntil("City FM's description", () -> text(list, R.id.stationDescriptionInfo).length() > 0);
		assertEquals("Talk, traffic and the city's hits, live on 101.5 FM.", text(list, R.id.stationDescriptionInfo));
		((BaseExpandableListAdapter) list.getExpandableListAdapter()).notifyDataSetChanged();
		system.settle();
		// After notifyDataSetChanged rebinds the rows, the description already loaded must still
		// be shown, not blanked.
		assertEquals("Talk, traffic and the city's hits, live on 101.5 FM.", text(list, R.id.stationDescriptionInfo));

		// The play button on City FM's group row turns to tab 1 and starts that station.
		row(list, ExpandableListView.getPackedPositionForGroup(2)).findViewById(R.id.goToPlaybackButton).performClick();
		system.settle();
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		system.runUntil("City FM playing", () -> application.getPlaybackState() == MusicService.State.Playing
				&& application.getCurrentStationPlaying().getName().equals("City FM"));
	}

	@Test
	public void categoriesAreSortedAndOpenToTheirStations() {
		ExpandableListView list = showList(3);
		assertEquals(Arrays.asList("Hits", "Jazz", "Lounge", "News", "Rock"), groups(list.getExpandableListAdapter()));

		list.expandGroup(2);
		system.settle();
		View chillLounge = row(list, ExpandableListView.getPackedPositionForChild(2, 1));
		assertEquals("Chill Lounge", text(chillLounge, R.id.text1));
		chillLounge.performClick();
		// The station becomes current at once; the tab turns only after system.settle().
		assertEquals("Chill Lounge", application.getCurrentStation().getName());
		system.settle();
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void afterARotationOnlyTheNewScreenSearchesAndTurnsToTheStation() {
		// Keeps the activity from before the rotation, left on tab 3, to check below that it no
		// longer reacts.
		MainActivity rotated = main;
		showList(3);
		system.activity.recreate();
		main = (MainActivity) system.activity.get();
		// A search sent to the new activity turns it to the station-list tab.
		system.activity.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "rock"));
		system.settle();
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());

		application.setCurrentStation(application.getStations().get(1));
		system.settle();
		assertEquals(1, main.getSupportActionBar().getSelectedNavigationIndex());
		// A change of current station turns only the live activity to Now Playing; the destroyed
		// one stays on the categories tab.
		assertEquals(3, rotated.getSupportActionBar().getSelectedNavigationIndex());
	}

	@Test
	public void searchShowsTheMatchingStationsUnderTheQueryAndClearShowsAll() {
		// The mixed case shows that the query matches regardless of case, while the label shows it
		// as typed.
		system.activity.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "jAZZ"));
		system.settle();
		assertEquals(2, main.getSupportActionBar().getSelectedNavigationIndex());
		ExpandableListView list = showList(2);
		View label = main.findViewById(R.id.categorySelectedLabelContainer);
		assertEquals(View.VISIBLE, label.getVisibility());
		assertEquals("jAZZ", text(label, R.id.categorySelectedLabel));
		assertEquals(Arrays.asList("Jazz Corner"), groups(list.getExpandableListAdapter()));

		label.findViewById(R.id.clearCategoryButton).performClick();
		system.settle();
		assertEquals(View.GONE, label.getVisibility());
		// After clearing, the list shows every station in the application's order.
		List<String> all = new ArrayList<String>();
		for (StationInfo station : application.getStations()) {
			all.add(station.getName());
		}
		assertEquals(all, groups(list.getExpandableListAdapter()));
	}
}
