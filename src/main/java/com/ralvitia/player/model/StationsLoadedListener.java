/*
 * No-argument callback with a single method for implementers to run.
 */
package com.ralvitia.player.model;

public interface StationsLoadedListener {
    void onStationsLoaded();
}
