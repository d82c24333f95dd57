/*
 * Lists stations in an expandable list: all stations, the stations of the selected category, or
 * those whose names match a search. Picking a station makes it the application's current station
 * and switches the action bar navigation to index 1. A search switches navigation to index 2. One
 * adapter is reused: the first display creates it and later displays only swap its station list.
 * The label row shows the category name or query and is hidden when showing all stations.
 */
package com.ralvitia.player;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.model.CategorySelectedListener;
import com.ralvitia.player.model.SearchListener;
import com.ralvitia.player.model.StationsLoadedListener;
import com.ralvitia.player.ui.ExpandableStationsAdapter;

import java.util.ArrayList;
import java.util.List;

public class StationsListFragment extends SherlockFragment implements
		StationsLoadedListener, CategorySelectedListener, SearchListener {
	private static final String TAG = StationsListFragment.class.getName();
	private ProgressDialog progressDialog;
	private MyradioApplication application;
	/**
	 * Kept so list and label views can be found again in later callbacks.
	 */
	private View createdView;
	private TextView categoryLabel;
	private ImageButton clearCategoryButton;
	private ExpandableStationsAdapter adapter;
	private RelativeLayout categoryLabelLayout;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (MyradioApplication) this.getActivity()
				.getApplication();
		// Registered once per fragment, until onDestroy, and before the view exists, so callbacks
		// may arrive with no view. showCategories and onNewSearch check getView() for that reason.
		application.addStationsLoadedListener(this);
		application.addCategorySelectedListener(this);
		application.addSearchListener(this);
	}

	@Override
	public void onDestroy() {
		application.removeStationsLoadedListener(this);
		application.removeCategorySelectedListener(this);
		application.removeSearchListener(this);
		// The adapter registered itself with the application when it was made.
		application.removeStationsListNowPlayingChangedListener(adapter);
		application.removeStationsListPlaylistUpdatedListener(adapter);
		super.onDestroy();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		createdView = inflater.inflate(R.layout.station_list_fragment, null);
		categoryLabelLayout = (RelativeLayout) createdView
				.findViewById(R.id.categorySelectedLabelContainer);
		categoryLabel = (TextView) createdView
				.findViewById(R.id.categorySelectedLabel);
		clearCategoryButton = (ImageButton) createdView
				.findViewById(R.id.clearCategoryButton);
		clearCategoryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The clear button only resets the application's category; this fragment redraws
				// when a category callback arrives.
				application.setCurrentCategory(null);
			}
		});
		return createdView;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Every start shows the full list, dropping any category or search shown before.
		showCategories(null);
	}

	/**
	 * Called when the stations have been loaded.
	 */

	@Override
	public void onStationsLoaded() {
		showCategories(null);
	}

	/**
	 * A null name means all stations; otherwise the list is taken from the category map under that
	 * name.
	 */
	private void showCategories(String categoryName) {
		if (getView() != null) {
			if (categoryName == null) {
				categoryLabelLayout.setVisibility(View.GONE);
			} else {
				categoryLabel.setText(categoryName);
				categoryLabelLayout.setVisibility(View.VISIBLE);
			}
			final List<StationInfo> shownStations;
			if (categoryName == null) {
				shownStations = application.getStations();
			} else {
				shownStations = application.getStationCategories().get(
						categoryName);
			}
			ExpandableListView listView = (ExpandableListView) createdView
					.findViewById(R.id.listView1);
			// The same adapter instance is set again each time, now holding the new station list.
			listView.setAdapter(createOrUpdateAdapter(shownStations, listView));
			// The click position indexes the list captured by this call. A later category or
			// search call replaces this listener with one holding its own list.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					application.setCurrentStation(shownStations.get(position));
					getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(1);
				}
			});
		}
	}

	/**
	 * The list view is used only when the adapter is first created. Later calls ignore it.
	 */
	private ExpandableStationsAdapter createOrUpdateAdapter(
			List<StationInfo> shownStations, ExpandableListView listView) {
		if (adapter == null) {
			adapter = new ExpandableStationsAdapter(getActivity(),
					shownStations, listView, application);
		} else {
			adapter.setStations(shownStations);
		}
		return adapter;
	}

	@Override
	public void onCategorySelected() {
		// The category name is read from the application, not passed in.
		showCategories(application.getCurrentCategory());
	}

	@Override
	public void onNewSearch(String query) {
		// Navigation switches even when there is no view to update.
		getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(2);
		if (getView() != null) {
			if (query == null) {
				categoryLabelLayout.setVisibility(View.GONE);
			} else {
				categoryLabel.setText(query);
				categoryLabelLayout.setVisibility(View.VISIBLE);
			}
			final List<StationInfo> shownStations;
			if (query == null) {
				shownStations = application.getStations();
			} else {
				// Matching is a case-insensitive substring test: query "Rock" keeps "Classic ROCK
				// FM". An empty query keeps every station but still shows the label row.
				shownStations = new ArrayList<StationInfo>();
				for (StationInfo stationInfo : application.getStations()) {
					if (stationInfo.getName().toLowerCase()
							.contains(query.toLowerCase())) {
						shownStations.add(stationInfo);
					}
				}
			}
			ExpandableListView listView = (ExpandableListView) createdView
					.findViewById(R.id.listView1);
			listView.setAdapter(createOrUpdateAdapter(shownStations, listView));
			// Same selection behaviour as in showCategories, bound to the filtered list built
			// above.
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					application.setCurrentStation(shownStations.get(position));
					getSherlockActivity().getSupportActionBar().setSelectedNavigationItem(1);
				}
			});
		}
	}
}
