/*
 * Shows the favourite stations as list rows, each with the station name and a logo that Picasso
 * loads. The list is held by reference, and updateData swaps in a new list and asks the list view
 * to redraw.
 */
package com.ralvitia.player;

import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.ralvitia.player.data.StationInfo;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

public class FavoritesAdapter extends BaseAdapter {
	private Context mContext;
	private List<StationInfo> favorites;

	private LayoutInflater inflater;
	private TextView txtOne;
	private ImageView imageView;

	/**
	 * The list passed in is kept as given, not copied, so a caller that changes it must still call
	 * notifyDataSetChanged.
	 */
	public FavoritesAdapter(Context context, List<StationInfo> favorites) {
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		this.favorites = favorites;
		this.mContext = context;
	}

	@Override
	public int getCount() {
		return favorites.size();
	}

	@Override
	public StationInfo getItem(int position) {
		return favorites.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// When convertView is not null, we can reuse it directly, there is no
		// need to re-inflate it. We only inflate a new View when the convertView
		// supplied by ListView is null.
		View returnView = convertView;
		StationInfo station = getItem(position);

		if (returnView == null) {
			returnView = inflater.inflate(R.layout.favorites_item, null);
		}
		txtOne = (TextView) returnView.findViewById(R.id.item_text);
		imageView = (ImageView) returnView.findViewById(R.id.item_image);
		txtOne.setText(station.getName());
		// Clearing the image first stops a recycled row from showing the previous station's logo
		// while the new one loads.
		imageView.setImageDrawable(null);
		Log.e("Tag", favorites.get(position).getLogo().toString());
		// Picasso loads the logo asynchronously into the row's image view, so the image can appear
		// after the row is shown.
		Picasso.with(mContext).load(favorites.get(position).getLogo())
				.into(imageView);
		return returnView;

	}

	/**
	 * Replaces the whole list and redraws every visible row.
	 */
	public void updateData(ArrayList<StationInfo> favorites) {
		this.favorites = favorites;
		notifyDataSetChanged();
	}
}
