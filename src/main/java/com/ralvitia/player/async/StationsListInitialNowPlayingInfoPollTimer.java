/*
 * Stations-list counterpart of InitialNowPlayingInfoPollTimer. A shared instance fetches
 * now-playing info for a station almost at once and then every 20 minutes. Each result is stored
 * as the application's stations-list now-playing info, and a StationsListPlaylistLoadingAsyncTask
 * then reloads that list's songs. Unlike the player version, each tick fetches its own station id
 * without comparing it with the shared one.
 */
package com.ralvitia.player.async;

import android.util.Log;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.model.NowPlayingPollCompleteListener;

import java.util.Timer;
import java.util.TimerTask;

public class StationsListInitialNowPlayingInfoPollTimer implements NowPlayingPollCompleteListener{

    public static final String TAG = InitialNowPlayingInfoPollTimer.class.getName();

    /**
     * 20 * 60 * 1000 = 1,200,000 ms between repeat fetches.
     */
    public static final long NEW_TRACK_DATA_POLL_PERIOD_MS = 20 * 60 * 1000; // 20 minutes

    private static StationsListInitialNowPlayingInfoPollTimer instance;

    protected MyradioApplication application;

    protected String stationId;

    private Timer timer;

    public static void startTimer(String stationId, MyradioApplication application) {

        if (instance == null) {
            instance = new StationsListInitialNowPlayingInfoPollTimer();
        }

        instance.stationId = stationId;
        instance.application = application;
        instance.scheduleTimer();
    }

    protected StationsListInitialNowPlayingInfoPollTimer() {

    }

    private void scheduleTimer() {

        timer = new Timer(true);

        // The first fetch comes after 1 ms and then repeats at the fixed period on a daemon
        // thread.
        timer.schedule(new PlaylistPollTask(stationId), 1, NEW_TRACK_DATA_POLL_PERIOD_MS);
    }

    public static void cancel() {

        if (instance != null) {
            instance.timer.cancel();
        }
    }

    @Override
    public void onNowPlayingPollCompleted(NowPlayingInfo result) {

       // Stored in the stations-list slot, which is separate from the player's now-playing info.
       application.setStationsListNowPlayingInfo(result);

        Log.e(TAG, "onNowPlayingPollCompleted:" + result.getGroup_name());

        StationsListPlaylistLoadingAsyncTask task = new StationsListPlaylistLoadingAsyncTask(application);
        // Uses the shared station id, which is the one given to the latest startTimer.
        task.execute(stationId);
    }

    private class PlaylistPollTask extends TimerTask {

        private String stationId;

        public PlaylistPollTask(String stationId) {

            this.stationId = stationId;
        }

        @Override
        public void run() {

            // This instance is the listener, so the result comes back to
            // onNowPlayingPollCompleted.
            NowPlayingInfoLoadingAsyncTask task = new NowPlayingInfoLoadingAsyncTask(StationsListInitialNowPlayingInfoPollTimer.this);

            task.execute(stationId);
        }
    }
}
