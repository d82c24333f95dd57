/*
 * Tests NowPlayingTimer through its static instance and its timer field, feeding poll results
 * straight to onNowPlayingPollCompleted instead of waiting for the network. Each test calls
 * startTimer and then runningTimeReceived before reading instance.timer. polling probes a Timer by
 * scheduling a no-op a minute ahead, which java.util.Timer refuses with IllegalStateException once
 * cancelled. The first test checks that a result with the same file id keeps the stored info and
 * the timer, while a new file id is stored and cancels it; the second checks that a restart for
 * the same station cancels the earlier timer.
 */
package com.ralvitia.player.async;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.SystemPart;
import com.ralvitia.player.data.NowPlayingInfo;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Timer;
import java.util.TimerTask;

/** NowPlayingTimer keeps polling while the file id stays, stores a new one and stops, and polls once. */
@RunWith(RobolectricTestRunner.class)
public class NowPlayingTimerTest {

	@Rule
	public final SystemPart system = new SystemPart();
	private final MyradioApplication application = (MyradioApplication) RuntimeEnvironment.getApplication();

	private static NowPlayingInfo nowPlaying(String fileId) {
		NowPlayingInfo info = new NowPlayingInfo();
		info.setFile_id(fileId);
		return info;
	}

	/**
	 * The probe task does nothing even if it runs; only whether schedule throws matters.
	 */
	private static boolean polling(Timer timer) {
		try {
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
				}
			}, 60000);
			return true;
		} catch (IllegalStateException cancelled) {
			return false;
		}
	}

	@Test
	public void pollKeepsGoingOnTheSameFileAndStopsOnANewOne() throws Exception {
		NowPlayingInfo playing = nowPlaying("f1");
		// The stored info is set first, so the poll result has a file id to be compared against.
		application.setNowPlayingInfo(playing);
		NowPlayingTimer.startTimer(40, "101", application);
		NowPlayingTimer.instance.runningTimeReceived(30);

		NowPlayingTimer.instance.onNowPlayingPollCompleted(nowPlaying("f1"));
		// assertSame shows that the stored object was kept, not replaced by the result with the
		// same file id.
		assertSame(playing, application.getNowPlayingInfo());
		assertTrue(polling(NowPlayingTimer.instance.timer));

		NowPlayingInfo next = nowPlaying("f2");
		NowPlayingTimer.instance.onNowPlayingPollCompleted(next);
		assertSame(next, application.getNowPlayingInfo());
		assertFalse(polling(NowPlayingTimer.instance.timer));
	}

	@Test
	public void aNewStartForTheSameStationStopsTheEarlierPoll() {
		NowPlayingTimer.startTimer(40, "101", application);
		NowPlayingTimer.instance.runningTimeReceived(30);
		// The timer is read before the restart, because the restart leaves instance.timer pointing
		// at the new one.
		Timer earlier = NowPlayingTimer.instance.timer;
		NowPlayingTimer.startTimer(40, "101", application);
		NowPlayingTimer.instance.runningTimeReceived(30);
		assertFalse(polling(earlier));
		assertTrue(polling(NowPlayingTimer.instance.timer));
	}
}
