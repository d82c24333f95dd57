/*
 * Drives MainActivity's Now Playing tab and MusicService against served station data. It covers
 * play and stop with the button's drawables, the current and next tracks, the FM description, a
 * track change across a rotation, volume and mute, the news-stream menu item, and the service on
 * its own. Waits poll application state or view text, and the players created during a test are
 * read back through their Robolectric shadows.
 */
package com.ralvitia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ralvitia.player.async.StationsLoadingAsyncTask;
import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.service.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.time.Clock;
import java.time.Duration;
import java.time.Instant;

/** Now Playing, following the track, volume, the news stream, the service. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest {

	@Rule
	public final SystemPart system = new SystemPart();
	private final MyradioApplication application = (MyradioApplication) RuntimeEnvironment.getApplication();

	private int background(View view) {
		// The shadow records which drawable resource the background came from, so a button state
		// can be compared by resource id.
		return shadowOf(view.getBackground()).getCreatedFromResId();
	}

	private static String text(MainActivity main, int id) {
		return ((TextView) main.findViewById(id)).getText().toString();
	}

	@Test
	public void nowPlayingPlaysTheLastStationStopsAndShowsTracksOrDescription() {
		SystemPart.lastPlayed("102");
		MainActivity main = system.startApp();
		View play = main.findViewById(R.id.button_play);
		assertEquals("Jazz Corner", application.getCurrentStation().getName());
		// Until playback starts, the button shows an animation rather than a fixed drawable.
		assertTrue(play.getBackground() instanceof AnimationDrawable);

		system.runUntil("playback", () -> application.getPlaybackState() == MusicService.State.Playing);
		assertEquals(R.drawable.stop_button, background(play));
		// The same button toggles: it stops while Playing and plays while Stopped.
		play.performClick();
		system.runUntil("stop", () -> application.getPlaybackState() == MusicService.State.Stopped);
		assertEquals(R.drawable.play, background(play));
		play.performClick();
		system.runUntil("playback again", () -> application.getPlaybackState() == MusicService.State.Playing);

		system.runUntil("the next five", () -> text(main, R.id.next_track5).length() > 0);
		String track = application.getNowPlayingInfo().getGroup_name() + " - " + application.getNowPlayingInfo().getTrack_name();
		assertEquals(track, text(main, R.id.trackInfo));
		assertEquals(application.getNext5().get(4).getGroup_name() + " - " + application.getNext5().get(4).getTrack_name(),
				text(main, R.id.next_track5));

		// Index 2 is an FM station, and FM stations show a description in place of the track
		// lists.
		application.setCurrentStation(application.getStations().get(2));
		system.runUntil("the FM description", () -> text(main, R.id.stationDescriptionInfo).length() > 0);
		assertEquals("Talk, traffic and the city's hits, live on 101.5 FM.", text(main, R.id.stationDescriptionInfo));
		assertEquals(View.VISIBLE, main.findViewById(R.id.fm_content).getVisibility());
		assertEquals(View.GONE, main.findViewById(R.id.non_fm_content).getVisibility());
	}

	@Test
	public void theNextTrackShowsWhenTheCurrentOneEndsAlsoAfterARotation() throws Exception {
		// Rock Wave's first song lasts 40 s: start the service's clock 34 s into it.
		SystemPart.startStreamService(Clock.offset(Clock.systemUTC(), Duration.between(Instant.now(), Instant.ofEpochSecond(34))));
		SystemPart.lastPlayed("101");
		MainActivity main = system.startApp();
		system.runUntil("the first song", () -> text(main, R.id.trackInfo).equals("The Loud Placeholders - Thunder Road Trip"));
		assertEquals("Amp Eleven - Feedback Loop", text(main, R.id.next_track1));

		// The rotation happens before the first song's 40 s are up, so the new activity must pick
		// up the change of track by itself.
		system.activity.recreate();
		MainActivity rotated = (MainActivity) system.activity.get();
		system.runUntil("the second song", () -> text(rotated, R.id.trackInfo).equals("Amp Eleven - Feedback Loop"));
		// The upcoming list moves up by one along with the track.
		assertEquals("Granite Drums - Stone Cold Beat", text(rotated, R.id.next_track1));
		assertEquals("Granite Drums - Heavy Rain", text(rotated, R.id.next_track5));
	}

	@Test
	public void seekBarSetsTheVolumeAndMuteRestoresItAlsoAfterLeavingTheScreen() {
		MainActivity main = system.startApp();
		AudioManager audio = (AudioManager) main.getSystemService(Context.AUDIO_SERVICE);
		((SeekBar) main.findViewById(R.id.volume_control)).setProgress(5);
		// Progress maps one to one onto the music stream volume.
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		View mute = main.findViewById(R.id.mute_button);
		mute.performClick();
		// Mute sets the stream to 0 and remembers the level for unmute.
		assertEquals(0, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		mute.performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		mute.performClick();
		// Leaves the screen and comes back while muted; the remembered level must survive, so
		// unmute still restores 5.
		system.activity.pause().stop().restart().start().resume();
		mute.performClick();
		assertEquals(5, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
	}

	@Test
	public void newsItemSwitchesTheStreamIsKeptAndHiddenForFm() {
		SystemPart.lastPlayed("101");
		MainActivity main = system.startApp();
		system.runUntil("playback", () -> application.getPlaybackState() == MusicService.State.Playing);
		StationInfo station = application.getCurrentStation();
		RoboMenu menu = new RoboMenu(main);
		// The options menu is built and prepared by hand, as the system would do before showing
		// it.
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		android.view.MenuItem news = menu.findItem(R.id.action_changeBitrate);
		// The item is visible because station 101 is not FM.
		assertTrue(news.isVisible());

		// Toggling the item saves the preference and restarts playback, so a new player gets the
		// news URL.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, news);
		system.runUntil("the news stream", () -> lastSource().equals(DataSource.toDataSource(station.getStream_url_news())));
		assertTrue(application.getSharedPreferences(MyradioApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.getBoolean(MyradioApplication.WITH_NEWS_PREFERENCE, false));
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, news);
		system.runUntil("the plain stream", () -> lastSource().equals(DataSource.toDataSource(station.getStream_url())));

		// A third toggle turns news back on; a freshly created menu shows it checked, so the check
		// comes from the preference.
		main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, news);
		RoboMenu again = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, again);
		assertTrue(again.findItem(R.id.action_changeBitrate).isChecked());
		application.setCurrentStation(application.getStations().get(2));
		main.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, again);
		// For an FM station the item is hidden the next time the menu is prepared.
		assertFalse(again.findItem(R.id.action_changeBitrate).isVisible());
	}

	private DataSource lastSource() {
		// Each PLAY creates a new MediaPlayer, so the last shadow holds the current source.
		return system.players.get(system.players.size() - 1).getDataSource();
	}

	@Test
	public void serviceStartsAndStopsTheCurrentStream() {
		// Loads the stations without any activity, so the service is tested on its own.
		new StationsLoadingAsyncTask(application).execute();
		system.runUntil("the stations", () -> application.getCurrentStation() != null);
		StationInfo station = application.getCurrentStation();
		// setPackage makes the intent explicit, which startService requires on newer Android
		// versions.
		application.startService(new Intent(MusicService.ACTION_PLAY).setPackage(application.getPackageName()));
		system.runUntil("playback", () -> application.getPlaybackState() == MusicService.State.Playing);
		ShadowMediaPlayer player = system.players.get(0);
		// The news preference is unset here, so the plain stream is used.
		assertEquals(DataSource.toDataSource(station.getStream_url()), player.getDataSource());
		assertSame(ShadowMediaPlayer.State.STARTED, player.getState());

		application.startService(new Intent(MusicService.ACTION_STOP).setPackage(application.getPackageName()));
		system.runUntil("stop", () -> application.getPlaybackState() == MusicService.State.Stopped);
		// END is the shadow's state after release.
		assertSame(ShadowMediaPlayer.State.END, player.getState());
		// stop calls stopSelf, so no service is left running.
		assertEquals(null, system.service);
	}
}
