/*
 * ArrayAdapter of StationInfo adding nothing; each row shows the station's toString, its name, in
 * the given layout.
 */
package com.ralvitia.player.ui;

import android.content.Context;
import android.widget.ArrayAdapter;

import com.ralvitia.player.data.StationInfo;

import java.util.List;

public class StationAdapter extends ArrayAdapter<StationInfo> {
    public StationAdapter(Context context, int resource, List<StationInfo> objects) {
        super(context, resource, objects);
    }
}
