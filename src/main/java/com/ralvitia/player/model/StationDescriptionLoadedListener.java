/*
 * One-method callback delivering a StationDescriptionInfo to its implementer when called.
 */
package com.ralvitia.player.model;

import com.ralvitia.player.data.StationDescriptionInfo;

public interface StationDescriptionLoadedListener {
    void onStationDescriptionLoaded(StationDescriptionInfo info);
}
