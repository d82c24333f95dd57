/*
 * Shows stations as groups, each with one child panel that holds either an FM description or the
 * now-playing and next-five rows. Expanding a group collapses the others and, by the FM flag,
 * either starts a description load or restarts the static poll timer for that station's format_id.
 * The adapter registers for now-playing and playlist callbacks, which write into TextViews cached
 * by the last getChildView call, so they reach the screen only once a non-FM child exists.
 */
package com.ralvitia.player.ui;

import android.content.Context;
import android.graphics.Color;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.R;
import com.ralvitia.player.async.StationsListDescriptionLoadingAsyncTask;
import com.ralvitia.player.async.StationsListInitialNowPlayingInfoPollTimer;
import com.ralvitia.player.async.StationsListNowPlayingTimer;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.data.SongInfo;
import com.ralvitia.player.data.StationDescriptionInfo;
import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.model.NowPlayingChangedListener;
import com.ralvitia.player.model.PlaylistUpdatedListener;

import java.util.List;

public class ExpandableStationsAdapter extends BaseExpandableListAdapter implements NowPlayingChangedListener, PlaylistUpdatedListener {

    private static final String TAG = ExpandableStationsAdapter.class.getName();
    private static final String COLOR_TEXT_PREFIX = "<font color=#00d8ff>";
    private static final String COLOR_TEXT_SUFFIX = "</font>";
    private static final String COLOR_TEXT_MIDDLE = "</font> <font color=#FFFFFF>";

    private Context context;
    private List<StationInfo> stations;
    private MyradioApplication application;
    /**
     * Views of the most recently built non-FM child, cached there and written by both listener
     * callbacks; null until such a child is built.
     */
    private TextView nowPlayingText;
    private TextView nextPlayingText1;
    private TextView nextPlayingText2;
    private TextView nextPlayingText3;
    private TextView nextPlayingText4;
    private TextView nextPlayingText5;
    /**
     * Description view of the last built FM child; setStationDescription writes into it when a
     * load finishes.
     */
    private TextView fmDescriptionText;
    /**
     * The description loaded for the expanded FM station, and the task loading it.
     */
    private String fmDescription;
    private StationsListDescriptionLoadingAsyncTask descriptionTask;
    private ExpandableListView listView;
    /**
     * format_id of the last expanded non-FM station, handed to the repeat timer in
     * onNowPlayingChanged; null until such a station is expanded.
     */
    private String expandedStationId;

    public ExpandableStationsAdapter(Context context, List<StationInfo> stations, ExpandableListView listView, MyradioApplication application) {
        this.context = context;
        this.stations = stations;
        this.listView = listView;
        this.application = application;

        // Registering in the constructor means callbacks can arrive before any child view exists,
        // which the null checks below allow for.
        this.application.addStationsListNowPlayingChangedListener(this);
        this.application.addStationsListPlaylistUpdatedListener(this);
    }

    @Override
    public int getGroupCount() {
        return stations.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each station has exactly one child, its details panel, and getChild returns the same
        // StationInfo as getGroup.
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return stations.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return stations.get(groupPosition);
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
    public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.stations_item, null);
        }

        TextView textView = (TextView)convertView.findViewById(R.id.text1);
        textView.setText(stations.get(groupPosition).getName());

        ImageButton playButton = (ImageButton)convertView.findViewById(R.id.goToPlaybackButton);
        TextView divider = (TextView)convertView.findViewById(R.id.item_divider);

        if (isExpanded) {
            playButton.setVisibility(View.VISIBLE);
            divider.setVisibility(View.GONE);
            convertView.setBackgroundColor(Color.parseColor("#1A7CA1"));
        } else {
            playButton.setVisibility(View.GONE);
            divider.setVisibility(View.VISIBLE);
            convertView.setBackgroundColor(Color.parseColor("#166584"));
        }

        playButton.setFocusable(false);

        // groupPosition is captured and the station is read at click time, so after setStations
        // the button picks the station now at that position.
        View.OnClickListener onItemClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                application.setCurrentStation((StationInfo)getGroup(groupPosition));
            }
        };

        // Only the play button gets the listener; tapping the header itself is left to the list's
        // expand and collapse.
        playButton.setOnClickListener(onItemClickListener);

        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        StationInfo info = (StationInfo)getGroup(groupPosition);

        if (convertView == null) {
            LayoutInflater layoutInflater =
                    (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = layoutInflater.inflate(R.layout.station_expandable_view, null);
        }

        // Runs on every bind, since a recycled view may last have shown the other kind of station.
        setPlaybackInfoVisibility(info, convertView);

        if (info.getIs_fm()) {
            // The description is blank until setStationDescription fills it in after loading, and
            // a child built again shows the one loaded.
            fmDescriptionText = (TextView)convertView.findViewById(R.id.stationDescriptionInfo);
            fmDescriptionText.setText(fmDescription);
        } else {
            nowPlayingText = (TextView)convertView.findViewById(R.id.trackInfo);

            nextPlayingText1 = (TextView)convertView.findViewById(R.id.next_track1);
            nextPlayingText2 = (TextView)convertView.findViewById(R.id.next_track2);
            nextPlayingText3 = (TextView)convertView.findViewById(R.id.next_track3);
            nextPlayingText4 = (TextView)convertView.findViewById(R.id.next_track4);
            nextPlayingText5 = (TextView)convertView.findViewById(R.id.next_track5);
        }

        return convertView;
    }

    private void setPlaybackInfoVisibility(StationInfo info, View parent) {
        boolean isShowPlaybackDetails = info != null && !info.getIs_fm();
        //(Re)set playback info visibility (song now playing, 5 next songs etc.)
        View nonFMContent = parent.findViewById(R.id.non_fm_content);
        View fmContent = parent.findViewById(R.id.fm_content);
        nonFMContent.setVisibility(isShowPlaybackDetails ? View.VISIBLE:View.GONE);
        fmContent.setVisibility(isShowPlaybackDetails ? View.GONE:View.VISIBLE);
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    @Override
    public void onGroupExpanded(int groupPosition) {
        int groupCount = getGroupCount();

        //Collapse all list elements, except newly expanded
        for (int i = 0; i < groupCount; i ++) {
            // Calls collapseGroup for every other index, collapsed or not, so at most one station
            // stays open.
            if (i != groupPosition) {
               listView.collapseGroup(i);
            }
        }

        StationInfo info = (StationInfo)getGroup(groupPosition);
        if (info.getIs_fm()) {
            // A load still running for a station expanded before is cancelled, so its result never
            // shows here.
            if (descriptionTask != null) {
                // Passing false does not interrupt the background work, but a cancelled AsyncTask
                // does not run onPostExecute.
                descriptionTask.cancel(false);
            }
            // Cleared so a child built before the new result arrives shows no text rather than the
            // previous station's description.
            fmDescription = null;
            // A new task each time, because an AsyncTask instance can execute only once; its input
            // is the station's description string.
            descriptionTask = new StationsListDescriptionLoadingAsyncTask(this);
            descriptionTask.execute(info.getDescription());
        } else {
            // Stops any initial poll still pending for the previous station before one starts for
            // this station's format_id.
            StationsListInitialNowPlayingInfoPollTimer.cancel();
            // Saved before the timer starts, so later now-playing results restart polling for this
            // same station.
            expandedStationId = info.getFormat_id();
            StationsListInitialNowPlayingInfoPollTimer.startTimer(info.getFormat_id(), application);
        }
    }

    public void setStations(List<StationInfo> stations) {
        // Only swaps the list reference; group count and click lookups follow the new list, and
        // nothing here redraws the view.
        this.stations = stations;
    }

    @Override
    public void onNowPlayingChanged(NowPlayingInfo info) {
        // Cancelled on every call, so a null result leaves the repeat timer stopped.
        StationsListNowPlayingTimer.cancel();

        // For a result, the cached now-playing row is redrawn and the repeat timer restarted with
        // duration_sec for expandedStationId; with no non-FM child built yet, only the timer
        // restarts.
        if (info != null) {
            setColoredText(nowPlayingText, info.getGroup_name(), info.getTrack_name());
            //Restart timer
            StationsListNowPlayingTimer.startTimer(info.getDuration_sec(), expandedStationId, application);
        }
    }

    private void setColoredText(TextView textView, String band, String track) {
        if (textView != null) {
            // E.g. band A and track B give <font color=#00d8ff>A</font> <font color=#FFFFFF> -
            // B</font>; inputs are inserted as given, so a null band shows as null.
            String htmlString = COLOR_TEXT_PREFIX + band + COLOR_TEXT_MIDDLE + " - " + track + COLOR_TEXT_SUFFIX;
            textView.setText(Html.fromHtml(htmlString));
        }
    }

    @Override
    public void onPlaylistUpdated() {
        // The rows are blanked first. With fewer than five songs, the first missing index throws.
        // Earlier rows are already updated, and later rows stay blank. If no non-FM child has been
        // built, setText on a null view throws and is caught the same way.
        List<SongInfo> list = application.getStationsListNext5();
        try {
            nextPlayingText1.setText("");
            nextPlayingText2.setText("");
            nextPlayingText3.setText("");
            nextPlayingText4.setText("");
            nextPlayingText5.setText("");
            setColoredText(nextPlayingText1, list.get(0).getGroup_name(), list.get(0).getTrack_name());
            // Marking the row selected lets a TextView with marquee ellipsizing scroll text that
            // does not fit.
            nextPlayingText1.setSelected(true);
            setColoredText(nextPlayingText2, list.get(1).getGroup_name(), list.get(1).getTrack_name());
            nextPlayingText2.setSelected(true);
            setColoredText(nextPlayingText3, list.get(2).getGroup_name(), list.get(2).getTrack_name());
            nextPlayingText3.setSelected(true);
            setColoredText(nextPlayingText4, list.get(3).getGroup_name(), list.get(3).getTrack_name());
            nextPlayingText4.setSelected(true);
            setColoredText(nextPlayingText5, list.get(4).getGroup_name(), list.get(4).getTrack_name());
            nextPlayingText5.setSelected(true);
        } catch (Exception e) {
          Log.d(TAG, "Not all Next 5 present", e);
        }
    }

    /**
     * Saved first so a child built later shows this text too, then written into the current FM
     * view if one exists; info must be non-null.
     */
    public void setStationDescription(StationDescriptionInfo info) {
        fmDescription = info.getDescription();
        if (fmDescriptionText != null) {
            fmDescriptionText.setText(info.getDescription());
        }
    }
}
