/*
 * One-method callback that hands an implementer the newly chosen StationInfo.
 */
package com.ralvitia.player.model;

import com.ralvitia.player.data.StationInfo;

public interface StationChangedListener {
    void onStationChanged(StationInfo newStation);
}
