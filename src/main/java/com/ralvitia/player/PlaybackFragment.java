/*
 * Drives the playback screen for the application's current station. It shows the station title,
 * the current track, the next five songs and either the FM description or the non-FM content. It
 * also runs the play/stop button, the favorite toggle, the mute toggle and the volume bar. All
 * playback state lives in the shared application object: the current station, the station playing,
 * the playback state, the now-playing info and the playlist. The fragment registers its listeners
 * in onStart and removes them in onStop, so callbacks reach it only while it is started. play()
 * and stop() record the change and send an intent to MusicService, and the service's events later
 * set the button image.
 */
package com.ralvitia.player;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.ralvitia.player.async.NowPlayingInfoLoadingAsyncTask;
import com.ralvitia.player.async.NowPlayingTimer;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.data.SongInfo;
import com.ralvitia.player.data.StationDescriptionInfo;
import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.model.MediaEventsListener;
import com.ralvitia.player.model.NowPlayingChangedListener;
import com.ralvitia.player.model.PlaylistUpdatedListener;
import com.ralvitia.player.model.StationChangedListener;
import com.ralvitia.player.model.StationDescriptionLoadedListener;
import com.ralvitia.player.service.MusicService;

import java.util.List;

public class PlaybackFragment extends SherlockFragment implements StationChangedListener, NowPlayingChangedListener,
		PlaylistUpdatedListener, StationDescriptionLoadedListener, MediaEventsListener {
	private static final String TAG = PlaybackFragment.class.getName();
	/**
	 * Together with the two lines below, these wrap the group in cyan and " - track" in white:
	 * group "A" and track "B" give "<font color=#00d8ff>A</font> <font color=#FFFFFF> - B</font>".
	 */
	private static final String COLOR_TEXT_PREFIX = "<font color=#00d8ff>";
	private static final String COLOR_TEXT_SUFFIX = "</font>";
	private static final String COLOR_TEXT_MIDDLE = COLOR_TEXT_SUFFIX
			+ " <font color=#FFFFFF>";
	private MyradioApplication application;
	/**
	 * One instance is reused, and each onStart sets it on the newly found like button.
	 */
	private FavoriteClickListener favoriteClickListener = new FavoriteClickListener();
	private ImageButton play;
	private TextView trackNameText;
	private AudioManager audioManager;
	private SeekBar volumeSeekbar;
	private ToggleButton likeButton;
	private ToggleButton muteButton;
	/**
	 * The volume before muting, so unmuting restores it. The fragment keeps it, since each onStart
	 * sets a new mute listener while the button stays muted.
	 */
	private int volumeBeforeMute;
	private Intent widgetIntent;
	private ProgressDialog progressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Fetched here so that onStart, which runs after this, can read the shared state.
		application = (MyradioApplication) this.getActivity()
				.getApplication();
		return inflater.inflate(R.layout.play_activity, null);
	}

	@Override
	public void onStart() {
		super.onStart();
		// Views are looked up in onStart because getView() only returns the inflated layout after
		// onCreateView.
		play = (ImageButton) getView().findViewById(R.id.button_play);
		trackNameText = (TextView) getView().findViewById(
				R.id.trackInfo);
		// Order matters: updatePlayButton needs play assigned above, and initControls must set
		// likeButton before the listeners below are registered, since onStationChanged uses it.
		refreshUI();
		updatePlayButton();
		initControls();
		play.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The button stops only when the shown station is the one playing and the state is
				// Playing. Any other case calls play, which switches playback to the shown
				// station.
				boolean isSameStationPlaying = application.getCurrentStation().equals(application.getCurrentStationPlaying());
				if (application.getPlaybackState() == MusicService.State.Playing && isSameStationPlaying) {
					stop();
				} else {
					play();
				}
			}
		});
		// These registrations are undone in onStop, so each start adds exactly one set.
		application.addStationChangedListener(this);
		application.addNowPlayingChangedListener(this);
		application.addPlaylistUpdatedListener(this);
		application.addStationDescriptionLoadedListener(this);
		application.addMediaEventsListener(this);
		Log.e("RadioAplication", "PlaybackFragment = "+this);
		
		// Auto-play happens when nothing is playing or a different station is playing, unless the
		// screen was opened from favorites. Example: station A is shown, B is playing and there is
		// no favorites start, so A plays.
		boolean shouldPlay = application.getCurrentStationPlaying() == null && !application.isFavoritesStart();
		if(!shouldPlay) {
			shouldPlay = !application.getCurrentStation().equals(application.getCurrentStationPlaying()) && !application.isFavoritesStart();
		}
		if(shouldPlay)
			play();
		// The favorites flag is cleared after one start, so the next onStart decides normally.
		if(application.isFavoritesStart())
			application.setIsFavoritesStarted(false);
	}

	public void play() {
		// The buffering animation stays until onPlaybackStarted, onPlaybackStopped or
		// updatePlayButton replaces the background. The cast below needs this resource to be an
		// animation drawable.
		play.setBackgroundResource(R.drawable.buffering_play_animation);
		AnimationDrawable animation = (AnimationDrawable) play
				.getBackground();
		animation.start();
		// Recorded before the service is started, so the click handler and updatePlayButton
		// already treat this station as playing.
		application.setCurrentStationPlaying(application.getCurrentStation());
		NowPlayingInfoLoadingAsyncTask asyncTask = new NowPlayingInfoLoadingAsyncTask(
				application);
		asyncTask.execute(application.getCurrentStation().getFormat_id());
		// setPackage limits the intent to a service in this app's own package.
		getActivity().startService(new Intent(MusicService.ACTION_PLAY).setPackage(getActivity().getPackageName()));
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	private void stop() {
		// With this null, the next onStart that is not a favorites start calls play again.
		application.setCurrentStationPlaying(null);
		getActivity().startService(new Intent(MusicService.ACTION_STOP).setPackage(getActivity().getPackageName()));
	}

	@Override
	public void onStationChanged(StationInfo newStationInfo) {
		TextView stationTitle = (TextView) getView().findViewById(
				R.id.station_title);
		stationTitle.setText(newStationInfo.getName());
		// likeButton is set by initControls. This listener is only registered after that call.
		likeButton.setChecked(application.getFavorites().contains(
				application.getCurrentStation()));
		setPlaybackInfoVisibility(newStationInfo);
		updatePlayButton();
		play();
	}

	/**
	 * The stop image is shown only when both stations are non-null, equal, and the state is
	 * Playing. Every other case shows the play image.
	 */
	private void updatePlayButton() {
		if (application.getCurrentStation() != null && application.getCurrentStationPlaying() != null) {
			if (application.getCurrentStation().equals(application.getCurrentStationPlaying())) {

				if (application.getPlaybackState() == MusicService.State.Playing) {
					play.setBackgroundResource(R.drawable.stop_button);
				} else {
					play.setBackgroundResource(R.drawable.play);
				}
			} else {
				play.setBackgroundResource(R.drawable.play);
			}
		} else {
			play.setBackgroundResource(R.drawable.play);
		}
	}

	@Override
	public void onNowPlayingChanged(NowPlayingInfo nowPlayingInfo) {
		refreshUI();

		// Cancelling first leaves a single timer running. The duration comes from the
		// application's now-playing info, not from the argument.
		NowPlayingTimer.cancel();
		NowPlayingTimer.startTimer(application.getNowPlayingInfo().getDuration_sec(),
				application.getCurrentStation().getFormat_id(), application);
	}

	private void refreshUI() {
		NowPlayingInfo nowPlaying = application.getNowPlayingInfo();
		// With no current station this shows the FM container, because notFm stays false.
		setPlaybackInfoVisibility(application.getCurrentStation());
		if (application.getCurrentStation() != null) {
			TextView stationTitle = (TextView) getView().findViewById(
					R.id.station_title);
			stationTitle.setText(application.getCurrentStation().getName());
			if (application.getCurrentStation().getIs_fm()) {
				refreshFmInfo();
			}
		}
		if (nowPlaying != null) {
			setColoredText(trackNameText, nowPlaying.getGroup_name(),
					nowPlaying.getTrack_name());

			// The next-five rows are only rebuilt when the playlist is not empty, so otherwise the
			// previous rows remain.
			if (application.isPlaylistNotEmpty()) {
				refreshNext5();
			}
		}
	}

	private void refreshFmInfo() {
		StationDescriptionInfo stationDescriptionInfo = application
				.getCurrentStationDescriptionInfo();
		// If there is no description, the text view keeps whatever it showed before. The view is
		// found through the activity, not the fragment view.
		if (stationDescriptionInfo != null
				&& stationDescriptionInfo.getDescription() != null) {
			TextView stationDescriptionTextView = (TextView) getActivity()
					.findViewById(R.id.stationDescriptionInfo);
			stationDescriptionTextView.setText(application
					.getCurrentStationDescriptionInfo().getDescription());
		}
	}

	@Override
	public void onPlaylistUpdated() {
		refreshNext5();
	}

	@Override
	public void onStop() {
		// Listeners are removed before super.onStop, mirroring their registration in onStart.
		application.removeStationChangedListener(this);
		application.removeNowPlayingChangedListener(this);
		application.removePlaylistUpdatedListener(this);
		application.removeStationDescriptionLoadedListener(this);
		application.removeMediaEventsListener(this);
Log.e("RadioAplication", "Stop PlaybackFragment = "+this);
		super.onStop();
	}

	private void refreshNext5() {
		List<SongInfo> list = application.getNext5();
		TextView text1 = (TextView) getView().findViewById(
				R.id.next_track1);
		TextView text2 = (TextView) getView().findViewById(
				R.id.next_track2);
		TextView text3 = (TextView) getView().findViewById(
				R.id.next_track3);
		TextView text4 = (TextView) getView().findViewById(
				R.id.next_track4);
		TextView text5 = (TextView) getView().findViewById(
				R.id.next_track5);
		// Rows are blanked, then filled in order. Any exception, such as a list shorter than five,
		// stops at that row, and the later rows stay blank.
		text1.setText("");
		text2.setText("");
		text3.setText("");
		text4.setText("");
		text5.setText("");
		try {
			setColoredText(text1, list.get(0).getGroup_name(), list.get(0)
					.getTrack_name());
			text1.setSelected(true);
			setColoredText(text2, list.get(1).getGroup_name(), list.get(1)
					.getTrack_name());
			text2.setSelected(true);
			setColoredText(text3, list.get(2).getGroup_name(), list.get(2)
					.getTrack_name());
			text3.setSelected(true);
			setColoredText(text4, list.get(3).getGroup_name(), list.get(3)
					.getTrack_name());
			text4.setSelected(true);
			setColoredText(text5, list.get(4).getGroup_name(), list.get(4)
					.getTrack_name());
			text5.setSelected(true);
		} catch (Exception e) {
			Log.d(TAG, "Not all Next 5 present", e);
		}
	}

	private void setColoredText(TextView textView, String groupName,
			String trackName) {
		// Concatenation turns a null group or track into the text "null".
		String coloredText = COLOR_TEXT_PREFIX + groupName + COLOR_TEXT_MIDDLE
				+ " - " + trackName + COLOR_TEXT_SUFFIX;
		textView.setText(Html.fromHtml(coloredText));
	}

	private void initControls() {
		likeButton = (ToggleButton) getView().findViewById(
				R.id.like_button);
		muteButton = (ToggleButton) getView().findViewById(
				R.id.mute_button);
		// The toggle's checked state mirrors whether the current station is in the favorites list.
		likeButton.setChecked(application.getFavorites().contains(
				application.getCurrentStation()));
		likeButton.setOnClickListener(favoriteClickListener);

		// audioManager is assigned further down in this method, and this listener only reads it
		// when the toggle changes.
		muteButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton toggleButton,
					boolean isChecked) {
				if (isChecked) {
					// The current volume is saved before it is set to 0. A flags value of 0 asks
					// for no system volume UI.
					volumeBeforeMute = audioManager
							.getStreamVolume(AudioManager.STREAM_MUSIC);
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 0,
							0);
				} else {
					audioManager.setStreamVolume(AudioManager.STREAM_MUSIC,
							volumeBeforeMute, 0);
				}
			}
		});

		// If any step here throws, the trace is printed and the seek bar may be left without range
		// or listener.
		try {
			volumeSeekbar = (SeekBar) getView().findViewById(
					R.id.volume_control);
			audioManager = (AudioManager) getActivity()
					.getSystemService(Context.AUDIO_SERVICE);
			// The range is 0 to the music stream's maximum, so progress maps directly to a volume
			// index: with a maximum of 15, progress 7 sets volume 7.
			volumeSeekbar.setMax(audioManager
					.getStreamMaxVolume(AudioManager.STREAM_MUSIC));
			// This call runs before the listener is attached, so it does not write the volume
			// back.
			volumeSeekbar.setProgress(audioManager
					.getStreamVolume(AudioManager.STREAM_MUSIC));

			volumeSeekbar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {

							// This runs for user drags and for programmatic progress changes
							// alike.
							audioManager.setStreamVolume(
									AudioManager.STREAM_MUSIC, progress, 0);
						}
					});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private void setPlaybackInfoVisibility(StationInfo currentStationInfo) {
		// Exactly one of the two containers is visible, and a null station counts as FM.
		boolean notFm = false;
		if (currentStationInfo != null) {
			notFm = !currentStationInfo.getIs_fm();
		}
		getActivity().findViewById(R.id.non_fm_content).setVisibility(
				notFm ? View.VISIBLE : View.GONE);
		getActivity().findViewById(R.id.fm_content).setVisibility(
				!notFm ? View.VISIBLE : View.GONE);
	}

	@Override
	public void onStationDescriptionLoaded(StationDescriptionInfo stationDescriptionInfo) {
		// The argument is ignored; refreshFmInfo reads the description from the application.
		refreshFmInfo();
	}

	private class FavoriteClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The toggle has already flipped when onClick runs, so a checked button means the
			// station was just added as a favorite.
			if (((ToggleButton) v).isChecked()) {
				application.addFavorite(application.getCurrentStation());
			} else {
				application.removeFavorite(application.getCurrentStation());
			}
		}
	}

	@Override
	public void onPlaybackStarted() {
		// Replaces the buffering animation that play() started.
		play.setBackgroundResource(R.drawable.stop_button);
		Log.e("PlaybackFragment","onplaybackstart");
	}

	@Override
	public void onPlaybackStopped() {
		Log.e("PlaybackFragment","onplaybackstop");
		// Stopping also ends the now-playing timer, so no refresh is scheduled after playback
		// ends.
		NowPlayingTimer.cancel();
		play.setBackgroundResource(R.drawable.play);
	}

}
