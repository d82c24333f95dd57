/*
 * A JUnit rule that plays the Android system around the app under Robolectric. Before each test it
 * starts the stream-service replacement and points the JVM's HTTP proxy at it; after each test it
 * cancels the app's static timers and stops the replacement. Tests start activities with launch or
 * startApp, then advance with step, runUntil or settle. step idles the main looper and then turns
 * the activity and service starts and stops that the app requested into Robolectric controllers,
 * so activity and service hold the current ones. The constructor sets ShadowMediaPlayer hooks so
 * every data source gets the same media info and every created player lands in players.
 */
package com.ralvitia.player;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.ralvitia.player.async.InitialNowPlayingInfoPollTimer;
import com.ralvitia.player.async.NowPlayingTimer;
import com.ralvitia.player.async.StationsListInitialNowPlayingInfoPollTimer;
import com.ralvitia.player.async.StationsListNowPlayingTimer;
import com.ralvitia.player.service.MusicService;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.IOException;
import java.time.Clock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import streamservice.StreamService;

/**
 * Plays the Android system's part around the app under Robolectric, for the tests and the start:
 * the stream-service replacement behind the JVM's proxy, the main looper, the activities and the
 * MusicService that the app starts, and a MediaPlayer shadow that plays every stream.
 */
public class SystemPart extends ExternalResource {

	/**
	 * Static, so the static startStreamService and stopStreamService that tests call without the
	 * rule instance work on the same server; at most one runs at a time.
	 */
	private static StreamService streamService;

	/**
	 * Filled by the create listener set in the constructor, in the order the players are created.
	 */
	public final List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
	public ActivityController<? extends Activity> activity;
	/**
	 * Null while no MusicService runs; step creates it on the first start request, and stopService
	 * destroys it and sets it back to null.
	 */
	public ServiceController<MusicService> service;
	/**
	 * Incremented before each start command, so the first command gets start id 1 and every later
	 * one a new id.
	 */
	private int startId;

	public SystemPart() {
		// Every data source reports a duration of 600000 ms and a preparation delay of 200 ms,
		// whatever its URL.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(600000, 200));
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
	}

	/** As a test rule: the stream-service replacement runs on the system clock for each test. */
	@Override
	protected void before() throws IOException {
		startStreamService(Clock.systemUTC());
	}

	@Override
	protected void after() {
		finish();
	}

	/** (Re)starts the stream-service replacement on a free loopback port with the clock given. */
	public static void startStreamService(Clock clock) throws IOException {
		// Any earlier server is stopped first, so a restart never leaves two running.
		stopStreamService();
		streamService = new StreamService(StreamService.DATA_FILE, clock);
		// Port 0 lets start pick a free port and return it; the proxy properties then send the
		// app's HTTP requests for its fixed URLs to this loopback server.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(streamService.start(0)));
	}

	public static void stopStreamService() {
		if (streamService != null) {
			streamService.stop();
			streamService = null;
		}
	}

	/** Saves the station that the app takes as the last one played. */
	public static void lastPlayed(String stationId) {
		// commit writes synchronously, so the value is in place before the app's next read.
		RuntimeEnvironment.getApplication().getSharedPreferences(MyradioApplication.SHARED_PREFS_NAME, Context.MODE_PRIVATE)
				.edit().putString(MyradioApplication.LAST_PLAYED_PREFERENCE, stationId).commit();
	}

	/** Starts the app from its launcher and runs it until MainActivity is on screen. */
	public MainActivity startApp() {
		// The splash asks for MainActivity through an activity start, which only step turns into a
		// launch; runUntil keeps stepping until that has happened.
		launch(SplashActivity.class);
		runUntil("MainActivity", () -> activity.get() instanceof MainActivity);
		return (MainActivity) activity.get();
	}

	/** Cancels the app's timers, which outlive a test, and stops the stream-service replacement. */
	public static void finish() {
		// The timers are held statically, so without cancelling them here a timer started in one
		// test could fire during the next.
		NowPlayingTimer.cancel();
		InitialNowPlayingInfoPollTimer.cancel();
		StationsListNowPlayingTimer.cancel();
		StationsListInitialNowPlayingInfoPollTimer.cancel();
		stopStreamService();
	}

	public <T extends Activity> T launch(Class<T> activityClass) {
		// setup takes the activity through create, start, postCreate, resume and visible.
		activity = Robolectric.buildActivity(activityClass).setup();
		return activityClass.cast(activity.get());
	}

	/** Runs the system until the condition holds; fails after about 20 s. */
	public void runUntil(String what, BooleanSupplier condition) {
		// 400 rounds with a 50 ms sleep give about 20 s of real time, during which background
		// threads and HTTP requests can finish; each round also advances the looper by 100 ms.
		for (int i = 0; i < 400; i++) {
			step();
			if (condition.getAsBoolean()) {
				return;
			}
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				// An interrupt ends the wait as a test failure.
				throw new AssertionError(e);
			}
		}
		throw new AssertionError("timed out waiting for " + what);
	}

	/** Lets MainActivity's pager finish its smooth scroll to the page selected. */
	public void settle() {
		View decor = activity.get().getWindow().getDecorView();
		// Drawing the decor view each round runs ViewPager.computeScroll, which moves the smooth
		// scroll forward; 10 rounds of 200 ms give the scroll 2 s of looper time.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		for (int i = 0; i < 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
			decor.draw(new Canvas(bitmap));
		}
	}

	/** Runs the main looper for 100 ms of its time, then starts what the app asked for. */
	public void step() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
		Intent intent;
		// Each requested activity becomes the current one; the previous one is torn down only if
		// it is finishing, so an activity that stays open keeps its controller alive.
		while ((intent = app.getNextStartedActivity()) != null) {
			ActivityController<? extends Activity> previous = activity;
			activity = Robolectric.buildActivity(activityClass(intent), intent).setup();
			// previous is null when the app requests an activity before any launch, for example
			// from a widget broadcast.
			if (previous != null && previous.get().isFinishing()) {
				previous.pause().stop().destroy();
			}
		}
		while ((intent = app.getNextStartedService()) != null) {
			// Only one MusicService instance exists, as on Android: later start requests go to
			// onStartCommand of the same one.
			if (service == null) {
				service = Robolectric.buildService(MusicService.class, intent).create();
			}
			service.withIntent(intent).startCommand(0, ++startId);
			// A service that called stopSelf during the command is destroyed at once.
			if (shadowOf(service.get()).isStoppedBySelf()) {
				stopService();
			}
		}
		// One stop request per step is taken from the queue, and it is acted on only while a
		// service exists.
		if (app.getNextStoppedService() != null && service != null) {
			stopService();
		}
	}

	@SuppressWarnings("unchecked")
	private static Class<? extends Activity> activityClass(Intent intent) {
		try {
			// The class is loaded from the intent's component name; a name that no class has fails
			// the test.
			return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	private void stopService() {
		service.destroy();
		service = null;
	}
}
