package com.ralvitia.player.model;

/**
 * Playback events listener.
 */
public interface MediaEventsListener {

    /**
     * On playback started.
     */
    void onPlaybackStarted();

    /**
     * On playback stopped.
     */
    void onPlaybackStopped();
}
