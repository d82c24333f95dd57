/*
 * Watches for the end of the current track on one station. startTimer fills the shared instance
 * with the track length and station id, then starts a GetRunningTimeAsyncTask with the instance as
 * listener. runningTimeReceived schedules a daemon Timer that begins at the expected track end and
 * fetches now-playing info every 5 seconds. Each result reaches onNowPlayingPollCompleted, which
 * compares its file id with the one stored on the application. When the ids differ, it stores the
 * new info and stops polling.
 */
package com.ralvitia.player.async;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.model.NowPlayingPollCompleteListener;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class NowPlayingTimer implements NowPlayingPollCompleteListener, GetRunningTimeListener {

    public static final String TAG = NowPlayingTimer.class.getName();

    /**
     * Poll period in ms once the expected track end is reached.
     */
    public static final long NEW_TRACK_DATA_POLL_PERIOD_MS = 5000;

    protected static NowPlayingTimer instance;

    protected MyradioApplication application;

    /**
     * Track length in seconds; it is subtracted from the running time, which is also in seconds.
     */
    protected int trackDuration;

    protected String stationId;

    protected Timer timer;

    public static void startTimer(int trackDuration, String stationId, MyradioApplication application) {

        if (instance == null) {
            instance = new NowPlayingTimer();
        }

        instance.trackDuration = trackDuration;
        instance.stationId = stationId;
        instance.application = application;

        GetRunningTimeAsyncTask task = new GetRunningTimeAsyncTask(instance);
        task.execute(stationId);
    }

    protected NowPlayingTimer() {

    }

    @Override
    public void onNowPlayingPollCompleted(NowPlayingInfo result) {

        if (result == null) {
            timer.cancel();
        }

        NowPlayingInfo oldInfo = application.getNowPlayingInfo();


        // A changed file id means a new track is playing. The same id leaves the timer running, so
        // it polls again 5 seconds later.
        if (!oldInfo.getFile_id().equals(result.getFile_id())) {

            application.setNowPlayingInfo(result);
            timer.cancel();
        }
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

        // Example: a 240 s track that has run for 200 s gives (240 - 200) * 1000 = 40,000 ms from
        // now. If the running time exceeds the duration, the date lies in the past and Timer runs
        // the task at once.
        startTime.setTime(startTime.getTime() + (instance.trackDuration - runningTimeSecs) * 1000);

        // A timer from an earlier start is stopped, so only one polls.
        cancel();
        timer = new Timer(true);
        // Runs first at that date, then every 5 seconds until cancel is called.
        timer.schedule(new NowPlayingPollTask(stationId), startTime, NEW_TRACK_DATA_POLL_PERIOD_MS);
    }

    private class NowPlayingPollTask extends TimerTask {

        private String stationId;

        public NowPlayingPollTask(String stationId) {

            this.stationId = stationId;
        }

        @Override
        public void run() {

            // Skips the fetch when a later startTimer has switched the shared instance to another
            // station.
            if (stationId.equals(NowPlayingTimer.instance.stationId)) {

                NowPlayingInfoLoadingAsyncTask task = new NowPlayingInfoLoadingAsyncTask(NowPlayingTimer.this);

                task.execute(stationId);
            }
        }
    }
}
