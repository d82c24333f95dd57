/*
 * Drives one MediaPlayer for the current station in response to PLAY and STOP intents. play
 * releases any earlier player and prepares a new one asynchronously; onPrepared then starts it and
 * reports Playing. A preparation failure or a player error goes through stop, which releases the
 * player, reports the stop, tells the widget and ends the service. The player field is the only
 * state and is null whenever nothing is prepared or playing.
 */
package com.ralvitia.player.service;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.IBinder;
import android.util.Log;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.widget.MyRadioPlayerWidget;

/**
 * Plays the current station's stream on the PLAY action and stops on the STOP action. It reports
 * each change to the application and to the home-screen widget.
 */
public class MusicService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {

    private static final String TAG = MusicService.class.getName();

    public static final String ACTION_PLAY = "com.example.android.musicplayer.action.PLAY";
    public static final String ACTION_STOP = "com.example.android.musicplayer.action.STOP";

    public enum State {
        Stopped, Playing
    }

    private MyradioApplication application;

    private MediaPlayer player;

    @Override
    public void onCreate() {
        super.onCreate();
        application = (MyradioApplication) getApplication();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (ACTION_PLAY.equals(intent.getAction())) {
            play();
        } else if (ACTION_STOP.equals(intent.getAction())) {
            stop();
        }
        // With START_NOT_STICKY, a service killed along with its process is not recreated, so
        // playback stays stopped until a new PLAY arrives.
        return START_NOT_STICKY;
    }

    /**
     * A PLAY while playing starts over, so a changed news setting picks the other stream.
     */
    private void play() {
        StationInfo station = application.getCurrentStation();
        if (station == null) {
            return;
        }
        releasePlayer();
        player = new MediaPlayer();
        player.setAudioStreamType(AudioManager.STREAM_MUSIC);
        player.setOnPreparedListener(this);
        player.setOnErrorListener(this);
        try {
            // setDataSource or prepareAsync can throw at once; that path ends in stop, so the
            // service does not stay running with a half-set player.
            player.setDataSource(application.isWithNews() ? station.getStream_url_news() : station.getStream_url());
            player.prepareAsync();
        } catch (Exception e) {
            Log.d(TAG, "Error preparing media", e);
            stop();
        }
    }

    private void stop() {
        releasePlayer();
        application.playbackStopped();
        sendBroadcast(new Intent(MyRadioPlayerWidget.ACTION_WIDGET_PAUSE, null, this, MyRadioPlayerWidget.class));
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Runs once prepareAsync completes, so playbackStarted is reported only after the stream
        // has actually started, never at PLAY time.
        mp.start();
        application.playbackStarted();
        sendBroadcast(new Intent(MyRadioPlayerWidget.ACTION_WIDGET_PLAY, null, this, MyRadioPlayerWidget.class));
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        stop();
        // Returning true marks the error as handled, so MediaPlayer does not also call an
        // OnCompletionListener.
        return true;
    }

    @Override
    public void onDestroy() {
        // Also releases the player when the system destroys the service without a STOP.
        releasePlayer();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
