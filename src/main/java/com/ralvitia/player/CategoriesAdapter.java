/*
 * Lists the station category names for a list view, each row showing a name and how many stations
 * that category holds. The constructor builds the list of names once from the category map, and
 * getView looks each name up in that same map to get its count. Later changes to the map's keys do
 * not reach the name list, but the counts are read from the map each time a row is drawn.
 */
package com.ralvitia.player;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.ralvitia.player.data.StationInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CategoriesAdapter extends BaseAdapter {

	private List<String> categoriesList;
	private Map<String, List<StationInfo>> categories;

	private LayoutInflater inflater;

	private TextView txtOne;

	public CategoriesAdapter(Context context,
			Map<String, List<StationInfo>> categories) {
		this.categories = categories;

		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		// The all-stations category always goes first; the other keys follow in the map's
		// iteration order, and the all-stations key is skipped so it never appears twice.
		categoriesList = new ArrayList<String>();

		categoriesList.add(MyradioApplication.ALL_CATEGORY_NAME);
		for (String category : categories.keySet()) {
			if (!MyradioApplication.ALL_CATEGORY_NAME.equals(category)) {
				categoriesList.add(category);
			}
		}
	}

	@Override
	public int getCount() {
		return categoriesList.size();
	}

	@Override
	public String getItem(int position) {
		return categoriesList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public int getItemViewType(int position) {
		return 1;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// When convertView is not null, we can reuse it directly, there is no
		// need to re-inflate it. We only inflate a new View when the convertView
		// supplied by ListView is null.
		View returnView = convertView;
		String category = getItem(position);

		if (returnView == null) {
			returnView = inflater.inflate(R.layout.category_item, null);
		}
		// The text view is looked up again on every call because a recycled row may come from any
		// position.
		txtOne = (TextView) returnView.findViewById(R.id.text1);

		// Row text is the name plus the size of that category's station list; for example, "Jazz"
		// with 4 stations shows "Jazz (4)".
		txtOne.setText(category + " (" + categories.get(category).size() + ")");

		return returnView;
	}
}
