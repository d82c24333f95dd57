/*
 * Feeds an expandable list with station categories as groups and their stations as child rows,
 * taken from a map of category name to station list. The constructor sorts the map's keys, leaving
 * out the all category, and that list turns each group position into a key. Group count comes
 * instead from the application's category collection minus one, so both must hold the same keys.
 * Tapping a child row or its play button makes that station current.
 */
package com.ralvitia.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.R;
import com.ralvitia.player.data.StationInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

public class ExpandableCategoriesAdapter extends BaseExpandableListAdapter {

    /**
     * Held by reference, not copied; child lookups read it live, while orderedCategories is fixed
     * at construction.
     */
    private Map<String, List<StationInfo>> categories;
    private MyradioApplication application;
    /**
     * Maps group position to key; e.g. keys all, Rock and Jazz give [Jazz, Rock], so group 0 is
     * Jazz.
     */
    private List<String> orderedCategories;

    private static final String TAG = ExpandableCategoriesAdapter.class.getName();

    public ExpandableCategoriesAdapter(Map<String, List<StationInfo>> categories, MyradioApplication application) {
        this.categories = categories;
        this.application = application;

        //Проходим по имеющимся категориям и строим список ключей
        //(категорий), при этом пропускаем категорию all

        orderedCategories = new ArrayList<>();

        for (String category: categories.keySet()) {
            if (!MyradioApplication.ALL_CATEGORY_NAME.equals(category)) {
                orderedCategories.add(category);
            }
        }

        // Natural String order is case-sensitive, so for Latin letters uppercase initials sort
        // before lowercase ones.
        Collections.sort(orderedCategories);
        Log.e(TAG, "list " + orderedCategories.toString());
    }

    @Override
    public int getGroupCount() {
        // Four application categories, the all category among them, give three groups, the size of
        // orderedCategories when the keys match.
        return application.getStationCategories().size() - 1;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Looks up the station list for the sorted key at this position; that key must be present
        // in the map.
        return categories.get(orderedCategories.get(groupPosition)).size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return orderedCategories.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        List<StationInfo> currentCategory = categories.get(orderedCategories.get(groupPosition));
        return currentCategory.get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return groupPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.category_item, null);
        }

        TextView textView =  (TextView)convertView.findViewById(R.id.text1);
        textView.setText((String)getGroup(groupPosition));
        // An expanded header takes the same shade as its child rows, and a collapsed one a darker
        // shade.
        if (isExpanded) {
            convertView.setBackgroundColor(Color.parseColor("#1A7CA1"));
        } else {
            convertView.setBackgroundColor(Color.parseColor("#166584"));
        }
        return convertView;
     }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) application.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.category_child_station_item, null);
        }

        // Final so the listener below captures this row's current station, even in a recycled
        // view.
        final StationInfo stationInfo = (StationInfo)getChild(groupPosition, childPosition);
        TextView textView = (TextView)convertView.findViewById(R.id.text1);
        textView.setText(stationInfo.getName());
        convertView.setBackgroundColor(Color.parseColor("#1A7CA1"));

        ImageButton playButton = (ImageButton)convertView.findViewById(R.id.goToPlaybackButton);
        // Keeping the button out of focus lets the row itself still receive clicks inside the
        // list.
        playButton.setFocusable(false);

        View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.setCurrentStation(stationInfo);
            }
        };

        playButton.setOnClickListener(onItemClickListener);
        // Button and whole row share one listener, so either tap selects the station.
        convertView.setOnClickListener(onItemClickListener);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }
}
