/*
 * Callback that receives a running time in whole seconds; NowPlayingTimer and
 * StationsListNowPlayingTimer implement it.
 */
package com.ralvitia.player.async;

public interface GetRunningTimeListener {

    public void runningTimeReceived(int runningTimeSecs);
}
