/*
 * One-method callback that hands an implementer a NowPlayingInfo object.
 */
package com.ralvitia.player.model;

import com.ralvitia.player.data.NowPlayingInfo;

public interface NowPlayingPollCompleteListener {
    void onNowPlayingPollCompleted(NowPlayingInfo nowPlayingInfo);
}
