package com.ralvitia.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralvitia.player.model.StationsLoadedListener;
import com.ralvitia.player.ui.ExpandableCategoriesAdapter;

/**
 * Shows stations grouped by category. It redraws whenever the application reports that stations
 * have loaded.
 */
public class CategoriesListFragment extends SherlockFragment implements
		StationsLoadedListener {

	private static final String TAG = CategoriesListFragment.class.getName();

	private ExpandableCategoriesAdapter adapter;

	private MyradioApplication application;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		application = (MyradioApplication) getActivity().getApplication();
		application.addStationsLoadedListener(this);

		View v = inflater.inflate(R.layout.categories_list_fragment, null);

		// Draws at once if categories are already loaded. Otherwise onStationsLoaded draws them
		// later.
		showStations(v);

		return v;
	}

	@Override
	public void onStart() {
		// This is called when the Fragment's Activity is ready to go, after its
		// content view has been installed; it is called both after the initial
		// fragment creation and after the fragment is re-attached to a new
		// activity.
		super.onStart();

		application.addStationsLoadedListener(this);
		// Repaints on every start, so categories loaded while the fragment was stopped still show
		// up. onStop unregisters, so no callbacks arrive while stopped.
		showStations(getView());
	}

	@Override
	public void onStop() {
		application.removeStationsLoadedListener(this);
		super.onStop();
	}
	// /////////////////////
	// / Drawing list
	// /////////////////////

	// / This method draws list of stations if the list exist.
	public void showStations(View v) {
		// Does nothing before the view exists or while no categories are loaded. A new adapter is
		// built on each call, so the list reflects the current categories.
		if (v != null && !application.getStationCategories().isEmpty()) {
			// now draw the list of the stations
			ExpandableListView list = (ExpandableListView) v
					.findViewById(R.id.listView1);

			adapter = new ExpandableCategoriesAdapter(application
					.getStationCategories(), application);
			list.setAdapter(adapter);
		}
	}

	@Override
	public void onStationsLoaded() {
		showStations(getView());
	}
}
