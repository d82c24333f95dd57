package com.ralvitia.player.service;

/**
 * Receives audio focus changes; canDuck tells whether lowered-volume playback may continue.
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained. */
    public void onGainedAudioFocus();
    /** Signals that audio focus was lost. */
    public void onLostAudioFocus(boolean canDuck);
}
