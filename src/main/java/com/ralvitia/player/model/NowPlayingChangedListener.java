/*
 * Callback delivering a NowPlayingInfo; ExpandableStationsAdapter implements it to redraw text.
 */
package com.ralvitia.player.model;

import com.ralvitia.player.data.NowPlayingInfo;

public interface NowPlayingChangedListener {
    void onNowPlayingChanged(NowPlayingInfo info);
}
