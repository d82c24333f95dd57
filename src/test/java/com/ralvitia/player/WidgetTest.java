/*
 * Tests the home-screen widget provider and the Exit menu item, with SystemPart running the app
 * and WidgetHost acting as the launcher. Each test binds widget id 1 to MyRadioPlayerWidget, then
 * reads the play button's drawable and the text views from the view the shadow manager built for
 * that id. The first test sends update and station broadcasts, plays and stops through the widget
 * button, and checks that a rebuilt view keeps the state of later partial updates. The second
 * starts the app, exits through the options menu while a security manager turns System.exit into
 * an exception, and checks the widget reset and the service stop.
 */
package com.ralvitia.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Intent;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.service.MusicService;
import com.ralvitia.player.widget.MyRadioPlayerWidget;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLog;

import java.security.Permission;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

/** The home-screen widget, and Exit. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = WidgetTest.WidgetHost.class)
public class WidgetTest {

	/**
	 * The launcher's part that Robolectric leaves out: an update by provider reaches its widgets, and
	 * a partial update is merged into the views a widget was last given.
	 */
	@Implements(AppWidgetManager.class)
	public static class WidgetHost extends ShadowAppWidgetManager {
		/**
		 * The last full views given to each widget id, kept as the base that later partial updates
		 * are merged into.
		 */
		private final Map<Integer, RemoteViews> given = new HashMap<Integer, RemoteViews>();

		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// An update by provider is passed to the per-id method for each id bound to that
			// provider, so it is recorded in given like a direct update.
			updateAppWidget(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()).getAppWidgetIds(provider), views);
		}

		@Override
		@Implementation
		protected void updateAppWidget(int appWidgetId, RemoteViews views) {
			// Recorded before the shadow builds the view, so a later partial update merges into
			// exactly these views.
			given.put(appWidgetId, views);
			super.updateAppWidget(appWidgetId, views);
		}

		@Implementation
		protected void partiallyUpdateAppWidget(int[] appWidgetIds, RemoteViews views) {
			for (int appWidgetId : appWidgetIds) {
				// A partial update needs a full update for that id beforehand; the merged views
				// are then given as a full update, so the shadow rebuilds the widget's view from
				// them.
				given.get(appWidgetId).mergeRemoteViews(views);
				updateAppWidget(appWidgetId, given.get(appWidgetId));
			}
		}
	}

	@Rule
	public final SystemPart system = new SystemPart();
	/**
	 * The field initializer runs per test, after Robolectric has created the application.
	 */
	private final MyradioApplication application = (MyradioApplication) RuntimeEnvironment.getApplication();
	private ShadowAppWidgetManager widgets;

	@Before
	public void addWidget() throws Exception {
		widgets = shadowOf(AppWidgetManager.getInstance(application));
		// After this binding, getAppWidgetIds for the provider returns [1], so the provider's
		// updates by component reach this widget.
		widgets.bindAppWidgetId(1, new ComponentName(application, MyRadioPlayerWidget.class));
	}

	private int image() {
		// The drawable resource id the play button's image was created from, compared with
		// R.drawable values.
		return shadowOf(((ImageView) widgets.getViewFor(1).findViewById(R.id.widget_button_play)).getDrawable()).getCreatedFromResId();
	}

	private View button() {
		return widgets.getViewFor(1).findViewById(R.id.widget_button_play);
	}

	private String text(int id) {
		return ((TextView) widgets.getViewFor(1).findViewById(id)).getText().toString();
	}

	@Test
	public void widgetShowsPlaybackAndItsButtonPlaysAndStopsWhateverUpdatesCame() {
		// The last-played station is saved before any broadcast reaches the app.
		SystemPart.lastPlayed("101");
		application.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		// The broadcast is only handled when the looper runs, so one step is needed before the
		// widget shows the play image.
		system.step();
		assertEquals(R.drawable.play_widget, image());

		application.sendBroadcast(new Intent(MyRadioPlayerWidget.ACTION_WIDGET_STATION));
		// The station and the now-playing info arrive from background loads, so both are waited
		// for in turn before the click.
		system.runUntil("the stations", () -> application.getCurrentStation() != null);
		system.runUntil("now playing", () -> application.getNowPlayingInfo() != null);
		button().performClick();
		system.runUntil("playback", () -> application.getPlaybackState() == MusicService.State.Playing);
		// One more step lets the widget update that follows the state change reach the views.
		system.step();
		assertEquals(R.drawable.stop_button_widget, image());
		assertEquals(application.getCurrentStation().getName(), text(R.id.widget_station_name));
		assertEquals(application.getNowPlayingInfo().getGroup_name() + " - " + application.getNowPlayingInfo().getTrack_name(),
				text(R.id.widget_trackInfo));
		// Exactly one "started" log line under tag "RadioAplication": the click started playback
		// once, whatever the earlier broadcasts did.
		assertEquals(Arrays.asList("started 1"), ShadowLog.getLogsForTag("RadioAplication").stream()
				.map(log -> log.msg).filter(msg -> msg.startsWith("started")).collect(Collectors.toList()));

		// A second station broadcast and then new now-playing info arrive while playing;
		// rebuilding the view from the stored views shows whether those updates were merged into
		// what the widget was last given.
		application.sendBroadcast(new Intent(MyRadioPlayerWidget.ACTION_WIDGET_STATION));
		system.step();
		NowPlayingInfo next = new NowPlayingInfo();
		next.setGroup_name("Amp Eleven");
		next.setTrack_name("Feedback Loop");
		application.setNowPlayingInfo(next);
		widgets.reconstructWidgetViewAsIfPhoneWasRotated(1);
		assertEquals(R.drawable.stop_button_widget, image());
		assertEquals("Amp Eleven - Feedback Loop", text(R.id.widget_trackInfo));
		button().performClick();
		system.runUntil("stop", () -> application.getPlaybackState() == MusicService.State.Stopped);
		system.step();
		assertEquals(R.drawable.play_widget, image());
	}

	@Test
	public void exitResetsTheWidgetStopsTheServiceAndEndsTheProcess() {
		// The update broadcast comes first, so id 1 has full views that later partial updates
		// merge into.
		application.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE));
		MainActivity main = system.startApp();
		system.runUntil("playback", () -> application.getPlaybackState() == MusicService.State.Playing);
		system.step();
		assertEquals(R.drawable.stop_button_widget, image());

		// onCreatePanelMenu fills the RoboMenu from the activity, so findItem can find the exit
		// item.
		RoboMenu menu = new RoboMenu(main);
		main.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// checkPermission allows everything, so the test can still remove this manager; checkExit
		// throws, so System.exit(0) surfaces as a SecurityException with the status in its
		// message.
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			main.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.action_exit));
			fail("the process goes on");
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Removed in finally, so the exit block never outlives this test even when an
			// assertion fails.
			System.setSecurityManager(null);
		}
		// The stop request is read straight from the shadow without a step, so it must have been
		// made during the menu handling.
		assertEquals(MusicService.class.getName(), shadowOf(application).getNextStoppedService().getComponent().getClassName());
		assertEquals(R.drawable.play_widget, image());
		// After the reset the button's click must ask for MusicService with ACTION_PLAY again.
		button().performClick();
		assertEquals(MusicService.ACTION_PLAY, shadowOf(application).getNextStartedService().getAction());
	}
}
