/*
 * Main screen that hosts four tabs in a ViewPager and switches tabs when the application reports
 * events. It registers itself with the application as a listener in onCreate and removes itself in
 * onDestroy. The options menu toggles the news setting, runs searches and exits the app. Exiting
 * resets the home-screen widget's play button and stops the music service.
 */
package com.ralvitia.player;

import android.app.PendingIntent;
import android.app.SearchManager;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.widget.RemoteViews;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.SearchView;
import com.ralvitia.player.async.InitialNowPlayingInfoPollTimer;
import com.ralvitia.player.async.NowPlayingTimer;
import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.model.CategorySelectedListener;
import com.ralvitia.player.model.StationChangedListener;
import com.ralvitia.player.model.StationsLoadedListener;
import com.ralvitia.player.service.MusicService;
import com.ralvitia.player.ui.TabsAdapter;
import com.ralvitia.player.widget.MyRadioPlayerWidget;

public class MainActivity extends SherlockFragmentActivity implements
		CategorySelectedListener, StationChangedListener, StationsLoadedListener {

	private MyradioApplication application;

	private Menu menu;

	private ViewPager mViewPager;
	private TabsAdapter mTabsAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Inflate the layout
		setContentView(R.layout.main);

		mViewPager = new ViewPager(this);
		mViewPager.setId(R.id.pager);
		// The pager replaces the layout set just above as the content view, and it is given an id
		// before it is shown.
		setContentView(mViewPager);

		final ActionBar bar = getSupportActionBar();
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
		bar.setDisplayShowTitleEnabled(false);

		// Tab order fixes the indices used by setSelectedNavigationItem below: 0 favourites, 1 now
		// playing, 2 station list, 3 categories.
		mTabsAdapter = new TabsAdapter(this, mViewPager);
		mTabsAdapter.addTab(bar.newTab().setText(R.string.tab_title_favorites),
				FavoritesFragment.class, null);
		mTabsAdapter.addTab(bar.newTab().setText(
				R.string.tab_title_now_playing), PlaybackFragment.class, null);
		mTabsAdapter.addTab(
				bar.newTab().setText(R.string.tab_title_station_list),
				StationsListFragment.class, null);
		mTabsAdapter.addTab(
				bar.newTab().setText(R.string.tab_title_categories),
				CategoriesListFragment.class, null);

		application = (MyradioApplication) getApplication();
		application.addCategorySelectedListener(this);
		application.addStationChangedListener(this);
		application.addStationsLoadedListener(this);

		// With no favourites the app opens on the now-playing tab, index 1; otherwise it opens on
		// favourites.
		if (application.getFavorites().isEmpty()) {
			getSupportActionBar().setSelectedNavigationItem(1);
		} else {
			getSupportActionBar().setSelectedNavigationItem(0);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getSupportMenuInflater().inflate(R.menu.main, menu);
		this.menu = menu;
		MenuItem item = menu.findItem(R.id.action_changeBitrate);
		// The check mark mirrors the application's stored news setting each time the menu is
		// built.
		item.setChecked(application.isWithNews());
		// Get the SearchView and set the searchable configuration
		SearchManager searchManager = (SearchManager) getSystemService(Context.SEARCH_SERVICE);
		SearchView searchView = (SearchView) menu.findItem(R.id.action_search)
				.getActionView();
		searchView.setSearchableInfo(searchManager
				.getSearchableInfo(getComponentName()));
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
		case R.id.action_changeBitrate:
			// The check state is toggled by hand, because a checkable menu item does not change
			// its own check state.
			item.setChecked(!item.isChecked());

			application.setWithNews(item.isChecked());
			// ACTION_PLAY is sent again only while playing; setting the package limits the intent
			// to this app.
			if (application.getPlaybackState() == MusicService.State.Playing) {
				startService(new Intent(MusicService.ACTION_PLAY).setPackage(getPackageName()));
			}
			return true;

		// Before the process ends, the widget's button gets the play image and a click intent that
		// sends ACTION_PLAY, so the widget can start playback again.
		case R.id.action_exit:
			AppWidgetManager appWidgetManager = AppWidgetManager
					.getInstance(this);
			RemoteViews remoteViews = new RemoteViews(getPackageName(),
					R.layout.widget_player_layout);
			ComponentName thisWidget = new ComponentName(this,
					MyRadioPlayerWidget.class);
			// Reset the widget's button to the play image
			remoteViews.setImageViewResource(R.id.widget_button_play,
					R.drawable.play_widget);

			Intent intent = new Intent(MusicService.ACTION_PLAY).setPackage(getPackageName());
			PendingIntent pendingIntent = PendingIntent.getService(this, 0,
					intent, 0);
			remoteViews.setOnClickPendingIntent(R.id.widget_button_play,
					pendingIntent);

			appWidgetManager.updateAppWidget(thisWidget, remoteViews);
			stopService(new Intent(this, MusicService.class));
			System.exit(0);
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	protected void onStart() {
		super.onStart();

	}

	@Override
	protected void onDestroy() {
		// The now-playing timers are static and would keep running after the activity is gone, so
		// they are cancelled here when it finishes. A rotation keeps them, since the new activity
		// does not start them again. The listeners that onCreate registered are always removed.
		if (isFinishing()) {
			NowPlayingTimer.cancel();
			InitialNowPlayingInfoPollTimer.cancel();
		}
		application.removeCategorySelectedListener(this);
		application.removeStationChangedListener(this);
		application.removeStationsLoadedListener(this);
		super.onDestroy();
	}
	@Override
	public void onCategorySelected() {
		// Index 2 is the station list tab.
		getSupportActionBar().setSelectedNavigationItem(2);
	}

	@Override
	public void onStationChanged(StationInfo newStation) {
		// Index 1 is the now-playing tab.
		getSupportActionBar().setSelectedNavigationItem(1);
	}

	private void updateMenuForStation(StationInfo station, Menu menu) {
		MenuItem item = menu.findItem(R.id.action_changeBitrate);
		// For FM stations the bitrate item is hidden; for any other station it is shown.
		if (station.getIs_fm()) {
			item.setVisible(false);
		} else {
			item.setVisible(true);
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {

		// Stores the new intent so later calls to getIntent return it rather than the one that
		// started the activity.
		setIntent(intent);

		handleIntent(intent);
	}

	/**
	 * Handles intent.
	 * 
	 * @param intent - new intent to handle
	 * 
	 */
	private void handleIntent(Intent intent) {
		// Only search intents are handled; the query text goes to the application's search.
		if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
			String query = intent.getStringExtra(SearchManager.QUERY);
			application.search(query);

		}

	}

	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
			// Each edit runs a search with the whole current text, not just the changed part.
			application.search(s.toString());
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Runs before each showing of the menu, so the bitrate item matches the current station.
		updateMenuForStation(application.getCurrentStation(), menu);

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onStationsLoaded() {
		// Once stations load, the view moves to the favourites tab only if at least one favourite
		// exists.
		if(!application.getFavorites().isEmpty()){
			getSupportActionBar().setSelectedNavigationItem(0);
		}
		
	}

}
