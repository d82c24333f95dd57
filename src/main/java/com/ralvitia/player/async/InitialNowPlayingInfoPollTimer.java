/*
 * Keeps one shared instance that, once started for a station, fetches that station's now-playing
 * info almost at once and then every 20 minutes on a daemon Timer. Each tick starts a
 * NowPlayingInfoLoadingAsyncTask with this instance as listener. Its result comes back to
 * onNowPlayingPollCompleted, which stores it on the application and then starts a
 * PlaylistLoadingAsyncTask for the same station. A later startTimer overwrites the shared station
 * id, so ticks from a task scheduled for an older station stop fetching.
 */
package com.ralvitia.player.async;

import android.util.Log;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.model.NowPlayingPollCompleteListener;

import java.util.Timer;
import java.util.TimerTask;

public class InitialNowPlayingInfoPollTimer implements NowPlayingPollCompleteListener {

    public static final String TAG = InitialNowPlayingInfoPollTimer.class.getName();

    /**
     * 20 * 60 * 1000 = 1,200,000 ms between repeat fetches.
     */
    public static final long NEW_TRACK_DATA_POLL_PERIOD_MS = 20 * 60 * 1000; // 20 minutes

    /**
     * Created on the first startTimer and reused by every later one; the shown code never sets it
     * back to null.
     */
    private static InitialNowPlayingInfoPollTimer instance;

    protected MyradioApplication application;

    protected String stationId;

    private Timer timer;

    public static void startTimer(String stationId, MyradioApplication application) {

        if (instance == null) {
            instance = new InitialNowPlayingInfoPollTimer();
        }

        instance.stationId = stationId;
        instance.application = application;
        instance.scheduleTimer();
    }

    protected InitialNowPlayingInfoPollTimer() {

    }

    private void scheduleTimer() {

        // A daemon timer thread does not keep the process alive on its own.
        timer = new Timer(true);

        // The first run comes after 1 ms and then repeats at the fixed period. The task keeps its
        // own copy of the station id so run can compare it with the shared one.
        timer.schedule(new PlaylistPollTask(stationId), 1, NEW_TRACK_DATA_POLL_PERIOD_MS);
    }

    public static void cancel() {

        if (instance != null) {
            // Reaches only the timer stored by the most recent scheduleTimer.
            instance.timer.cancel();
        }
    }

    @Override
    public void onNowPlayingPollCompleted(NowPlayingInfo result) {

        // The info is stored before the playlist load is started.
        application.setNowPlayingInfo(result);

        Log.e(getClass().getSimpleName(), "onNowPlayingPollCompleted:" + result.getGroup_name());

        PlaylistLoadingAsyncTask task = new PlaylistLoadingAsyncTask(application);
        task.execute(stationId);
    }

    private class PlaylistPollTask extends TimerTask {

        private String stationId;

        public PlaylistPollTask(String stationId) {

            this.stationId = stationId;
        }

        @Override
        public void run() {

            // only poll while this task's station is still the current one
            if (stationId.equals(InitialNowPlayingInfoPollTimer.instance.stationId)) {

                // The outer instance is the listener, so the fetched info lands in
                // onNowPlayingPollCompleted.
                NowPlayingInfoLoadingAsyncTask task = new NowPlayingInfoLoadingAsyncTask(InitialNowPlayingInfoPollTimer.this);

                task.execute(stationId);
            }
        }
    }
}
