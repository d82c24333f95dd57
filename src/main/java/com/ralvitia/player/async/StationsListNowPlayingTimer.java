/*
 * Stations-list counterpart of NowPlayingTimer, working against the application's stations-list
 * now-playing slot. startTimer records the track length and station on the shared instance and
 * starts a GetRunningTimeAsyncTask with it as listener. runningTimeReceived cancels any earlier
 * timer and schedules polling every 5 seconds from the expected track end. Each result is compared
 * by file id with getStationsListNowPlayingInfo, and a change stores the new info and stops the
 * timer.
 */
package com.ralvitia.player.async;

import android.util.Log;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.model.NowPlayingPollCompleteListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class StationsListNowPlayingTimer implements NowPlayingPollCompleteListener, GetRunningTimeListener {

    public static final String TAG = NowPlayingTimer.class.getName();

    /**
     * Poll period in ms after the expected track end.
     */
    public static final long NEW_TRACK_DATA_POLL_PERIOD_MS = 5000;

    protected static StationsListNowPlayingTimer instance;

    protected MyradioApplication application;

    /**
     * Track length in seconds, matching the unit of the running time it is compared with.
     */
    protected int trackDuration;

    protected String stationId;

    protected Timer timer;

    public static void startTimer(int trackDuration, String stationId, MyradioApplication application) {

        if (instance == null) {
            instance = new StationsListNowPlayingTimer();
        }

        instance.trackDuration = trackDuration;
        instance.stationId = stationId;
        instance.application = application;

        GetRunningTimeAsyncTask task = new GetRunningTimeAsyncTask(instance);
        task.execute(stationId);
    }

    protected StationsListNowPlayingTimer() {

    }

    public static void cancel() {

        if (instance != null && instance.timer != null) {
            instance.timer.cancel();
        }
    }

    @Override
    public void runningTimeReceived(int runningTimeSecs) {

        // start polling when the current track is expected to end
        Date startTime = new Date();

        // Example: a 180 s track that has run for 30 s gives a start 150,000 ms from now. A
        // running time past the duration puts the date in the past, so the first poll runs at
        // once.
        startTime.setTime(startTime.getTime() + (instance.trackDuration - runningTimeSecs) * 1000);

        // A timer from an earlier start is stopped, so only one polls.
        cancel();
        timer = new Timer(true);
        // Polls every 5 seconds from that date until cancelled.
        timer.schedule(new NowPlayingPollTask(stationId), startTime, NEW_TRACK_DATA_POLL_PERIOD_MS);
    }

    @Override
    public void onNowPlayingPollCompleted(NowPlayingInfo result) {

        if (result == null) {
            timer.cancel();
        }

        Log.e(getClass().getSimpleName(), "onNowPlayingPollCompleted:" + result.getGroup_name());

        NowPlayingInfo oldInfo = application.getStationsListNowPlayingInfo();


        // A different file id marks a new track, so the new info is stored and polling stops. The
        // same id lets polling continue.
        if (!oldInfo.getFile_id().equals(result.getFile_id())) {

            application.setStationsListNowPlayingInfo(result);
            timer.cancel();
        }
    }

    private class NowPlayingPollTask extends TimerTask {

        private String stationId;

        public NowPlayingPollTask(String stationId) {

            this.stationId = stationId;
        }

        @Override
        public void run() {

            // Fetches the station id held by this task and does not check it against the shared
            // one.
            NowPlayingInfoLoadingAsyncTask task = new NowPlayingInfoLoadingAsyncTask(StationsListNowPlayingTimer.this);

            task.execute(stationId);
        }
    }
}
