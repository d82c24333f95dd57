/*
 * Shows the application's favorite stations in a list and keeps it current: the view is built in
 * onCreateView, and between onStart and onStop the fragment listens for favorite changes and
 * reloads the adapter from the application. A tap makes the tapped station the application's
 * current station.
 */
package com.ralvitia.player;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;

/**
 * Lists the favorite stations. Tapping one makes it the current station.
 */
public class FavoritesFragment extends SherlockFragment implements FavoritesChangedListener {

	private FavoritesAdapter adapter;

	private MyradioApplication application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		application = (MyradioApplication) getActivity().getApplication();

		View v = inflater.inflate(R.layout.favorites_fragment, null);
		ListView list = (ListView) v.findViewById(R.id.listView1);
		adapter = new FavoritesAdapter(getActivity(), application.getFavorites());
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				application.setCurrentStation(adapter.getItem(position));
			}
		});
		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
		// Registered only while started; the reload right after it catches any changes made while
		// the fragment was stopped and not listening.
		application.addFavoritesChangedListener(this);
		adapter.updateData(application.getFavorites());
	}

	@Override
	public void onStop() {
		application.removeFavoritesChangedListener(this);
		super.onStop();
	}

	@Override
	public void onFavoritesChanged() {
		adapter.updateData(application.getFavorites());
	}
}
