/*
 * Runs a home-screen radio widget that shows a play/stop button, the station name and the current
 * track. Every broadcast passes through onReceive, which stores the action and context and then
 * calls onUpdate for all of this provider's widget ids. onUpdate registers the instance as a
 * playback and now-playing listener, starts station loading when asked, and rebuilds each widget
 * with a button image and a click PendingIntent to MusicService. The listener callbacks then do
 * partial updates from the mContext and mAppWidgetIds saved by those earlier calls on the same
 * instance.
 */
package com.ralvitia.player.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.Log;
import android.widget.RemoteViews;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.R;
import com.ralvitia.player.async.StationsLoadingAsyncTask;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.model.MediaEventsListener;
import com.ralvitia.player.model.NowPlayingChangedListener;
import com.ralvitia.player.service.MusicService;

public class MyRadioPlayerWidget extends AppWidgetProvider implements NowPlayingChangedListener, MediaEventsListener {
	/**
	 * Compared with the last received action; a Play or Stop action sets the button directly
	 * instead of reading the application's playback state.
	 */
	public static final String ACTION_WIDGET_PLAY = "Play";
	public static final String ACTION_WIDGET_PAUSE = "Stop";

	public static final String ACTION_WIDGET_STATION = "Station";

	/**
	 * Same string as AppWidgetManager.ACTION_APPWIDGET_UPDATE.
	 */
	public static final String ACTION_WIDGET_UPDATE = "android.appwidget.action.APPWIDGET_UPDATE";

	/**
	 * Saved by onUpdate; the listener callbacks reuse these ids for their partial updates.
	 */
	private int[] mAppWidgetIds;
	private MyradioApplication application;

	private AppWidgetManager mAppWidgetManager;
	/**
	 * Action of the last broadcast, or null before onReceive has run, in which case onUpdate takes
	 * the playback-state branch.
	 */
	private String mActions;

	/**
	 * For group "A" and track "B" the pieces give <font color=#00d8ff>A</font> <font
	 * color=#FFFFFF> - B</font>, so the group is colored and the dash and track are white.
	 */
	private static final String COLOR_TEXT_PREFIX = "<font color=#00d8ff>";
	private static final String COLOR_TEXT_MIDDLE = "</font> <font color=#FFFFFF>";
	private static final String COLOR_TEXT_SUFFIX = "</font>";
	/**
	 * Set by onReceive; onNowPlayingChanged and changeButtonPlayState build their views from it.
	 */
	private Context mContext;
	/**
	 * Each broadcast comes to a new provider instance. Only the newest one stays registered with the
	 * application.
	 */
	private static MyRadioPlayerWidget registered;

	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
		Log.e("Widget", "onUpdate");
		// Stored so that later listener callbacks on this instance update the same widgets.
		mAppWidgetIds = appWidgetIds;
		mAppWidgetManager = appWidgetManager;
		application = (MyradioApplication) context.getApplicationContext();
		// Registered on every onUpdate, in place of the provider registered before, so playback and
		// now-playing callbacks reach this provider. They are removed in onDisabled.
		application.removeMediaEventsListener(registered);
		application.removeNowPlayingChangedListener(registered);
		registered = this;
		application.addMediaEventsListener(this);
		application.addNowPlayingChangedListener(this);
		// Loading starts only for the Station action when the list is null or empty; the task runs
		// asynchronously, so the log shows the list before it has loaded.
		if (ACTION_WIDGET_STATION.equals(mActions)) {
			if ((application.getStations() == null) || application.getStations().isEmpty()) {
				StationsLoadingAsyncTask task = new StationsLoadingAsyncTask(context);
				task.execute();
				Log.e(getClass().getSimpleName(), "onUpdate first:" + application.getStations());
			}
		}
		// Each widget gets a new RemoteViews that fully replaces its previous layout.
		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.widget_player_layout);
			// For any action but Play and Stop, the button follows the current playback state, so
			// the fresh layout always gets its click intent.
			if (!ACTION_WIDGET_PLAY.equals(mActions) && !ACTION_WIDGET_PAUSE.equals(mActions)) {

				// States other than Playing and Stopped leave the button image and click intent
				// unset in this fresh layout.
				if (application.getPlaybackState() == MusicService.State.Playing) {
					
					Log.e("WidgetTest", "Playing " + mActions);
					updateWidgetPlay(remoteViews, context);
				}else if (application.getPlaybackState() ==MusicService. State.Stopped ) {
					updateWidgetStop(remoteViews, context);
					Log.e("WidgetTest", "Stopped " + mActions);
				}
			}
		
			if (ACTION_WIDGET_PLAY.equals(mActions)) {
				updateWidgetPlay(remoteViews, context);
				Log.e("WidgetTest", "ACTION_WIDGET_PLAY " + mActions);
			} else if (ACTION_WIDGET_PAUSE.equals(mActions)) {
				updateWidgetStop(remoteViews, context);
				Log.e("WidgetTest", "ACTION_WIDGET_PAUSE " + mActions);
			}

			appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
		}
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// The action is stored before onUpdate runs so that onUpdate can branch on it, and the ids
		// come from the manager rather than from the intent extras.
		mActions = intent.getAction();
		Log.e("Widget", "onRecieve " + mActions);
		mContext = context;
		AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
		int[] ids = appWidgetManager.getAppWidgetIds(new ComponentName(context, MyRadioPlayerWidget.class));
		onUpdate(context, appWidgetManager, ids);
		// The base class dispatches on the action. For an update broadcast it calls onUpdate a
		// second time, and for a disabled broadcast it calls onDisabled after onUpdate has
		// registered this instance.
		super.onReceive(context, intent);
	}

	@Override
	public void onNowPlayingChanged(NowPlayingInfo nowPlayingInfo) {
		Log.e("Widget", "onNowPlayingInfo = " + nowPlayingInfo);
		// A null info leaves the widgets unchanged.
		if (nowPlayingInfo != null) {
			RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_player_layout);
			final String trackName = COLOR_TEXT_PREFIX + nowPlayingInfo.getGroup_name() + COLOR_TEXT_MIDDLE + " - " + nowPlayingInfo.getTrack_name() + COLOR_TEXT_SUFFIX;
			remoteViews.setTextViewText(R.id.widget_station_name, application.getCurrentStation().getName());
			remoteViews.setTextViewText(R.id.widget_trackInfo, Html.fromHtml(trackName));
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
			Log.e("11111", "update all widgets track name" + nowPlayingInfo.getGroup_name());
			// A partial update keeps the button's image and click intent.
			appWidgetManager.partiallyUpdateAppWidget(mAppWidgetIds, remoteViews);
		}
	}

	@Override
	public void onPlaybackStarted() {
		Log.e("Widget", "widget onplaybackstart context = " + mContext);
		// While playing, the button shows the stop image. Only the image changes, because the
		// click intent is set in onUpdate.
		changeButtonPlayState(R.drawable.stop_button_widget);
	}

	@Override
	public void onPlaybackStopped() {
		Log.e("Widget", "widget onplaybackstop context = " + mContext);
		changeButtonPlayState(R.drawable.play_widget);
	}

	@Override
	public void onDisabled(Context context) {
		// application stays null if onUpdate never ran on this instance, and then there is nothing
		// to remove.
		if (application != null) {
			application.removeMediaEventsListener(this);
			application.removeNowPlayingChangedListener(this);
			Log.e("RadioAplication", "widget removelistener = " + this);
		}
		super.onDisabled(context);
	}

	/**
	 * Does nothing until onReceive has stored a context. A partial update keeps the click intent
	 * and the texts.
	 */
	private void changeButtonPlayState(int resourceId) {
		if (mContext != null) {
			RemoteViews remoteViews = new RemoteViews(mContext.getPackageName(), R.layout.widget_player_layout);
			remoteViews.setImageViewResource(R.id.widget_button_play, resourceId);
			AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(mContext);
			appWidgetManager.partiallyUpdateAppWidget(mAppWidgetIds, remoteViews);
		}
	}

	/**
	 * Used in the stopped state: the button shows the play image, and a tap sends
	 * MusicService.ACTION_PLAY to this package's service. Both button methods use request code 0,
	 * and their PendingIntents differ only by intent action.
	 */
	private void updateWidgetStop(RemoteViews remoteViews, Context context) {
		remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.play_widget);
		Intent playIntent = new Intent(MusicService.ACTION_PLAY).setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, playIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_button_play, pendingIntent);
		Log.e(getClass().getSimpleName(), "updateWidgetStop");
	}

	/**
	 * Used in the playing state: the button shows the stop image, and a tap sends
	 * MusicService.ACTION_STOP.
	 */
	private void updateWidgetPlay(RemoteViews remoteViews, Context context) {
		remoteViews.setImageViewResource(R.id.widget_button_play, R.drawable.stop_button_widget);
		Intent stopIntent = new Intent(MusicService.ACTION_STOP).setPackage(context.getPackageName());
		PendingIntent pendingIntent = PendingIntent.getService(context, 0, stopIntent, 0);
		remoteViews.setOnClickPendingIntent(R.id.widget_button_play, pendingIntent);
		// The texts are set only when both the station and the now-playing info exist; otherwise
		// the fresh layout keeps its default text.
		if (application.getCurrentStation() != null && application.getNowPlayingInfo() != null) {
			NowPlayingInfo nowPlayingInfo = application.getNowPlayingInfo();
			final String currentTrackName = COLOR_TEXT_PREFIX + nowPlayingInfo.getGroup_name() + COLOR_TEXT_MIDDLE + " - " + nowPlayingInfo.getTrack_name() + COLOR_TEXT_SUFFIX;
			remoteViews.setTextViewText(R.id.widget_station_name, application.getCurrentStation().getName());
			remoteViews.setTextViewText(R.id.widget_trackInfo, Html.fromHtml(currentTrackName));
		}
	}
}
