/*
 * No-argument callback; ExpandableStationsAdapter implements it to refill next-five rows.
 */
package com.ralvitia.player.model;

public interface PlaylistUpdatedListener {
    void onPlaylistUpdated();
}
