/*
 * Starts the app from its splash screen under Robolectric and waits until the main screen shows
 * all five upcoming tracks and playback has begun. It then prints the selected tab, the station,
 * the track, the next tracks and the playback state, and saves the window as a PNG. The JUnit rule
 * drives the launch and the waits, and each wait names what it expects.
 */
package com.ralvitia.player;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.ralvitia.player.service.MusicService;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

/**
 * The start, not a test: runs the app in Robolectric as a user starts it from the launcher, on
 * the stream-service replacement, then prints what MainActivity shows and writes a screenshot of
 * it to target/screenshot.png. Run it with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w480dp-h640dp")
public class AppStart {

	@Rule
	public final SystemPart system = new SystemPart();

	@Test
	public void start() throws Exception {
		system.launch(SplashActivity.class);
		// The fifth next-track line is the last one to be filled, so text in it shows that the
		// now-playing data has reached the screen.
		system.runUntil("Now Playing with its next five songs", () -> system.activity.get() instanceof MainActivity
				&& text(system.activity.get().findViewById(R.id.next_track5)).length() > 0);
		MyradioApplication application = (MyradioApplication) system.activity.get().getApplication();
		system.runUntil("playback", () -> application.getPlaybackState() == MusicService.State.Playing);

		SherlockFragmentActivity main = (SherlockFragmentActivity) system.activity.get();
		System.out.println("Tab:     " + main.getSupportActionBar().getSelectedTab().getText());
		System.out.println("Station: " + text(main.findViewById(R.id.station_title)));
		System.out.println("Track:   " + text(main.findViewById(R.id.trackInfo)));
		int[] next = {R.id.next_track1, R.id.next_track2, R.id.next_track3, R.id.next_track4, R.id.next_track5};
		for (int i = 0; i < next.length; i++) {
			System.out.println("Next " + (i + 1) + ":  " + text(main.findViewById(next[i])));
		}
		System.out.println("Playback: " + application.getPlaybackState());

		View decor = main.getWindow().getDecorView();
		// createBitmap throws for a zero width or height, so this relies on the window having been
		// laid out during the waits above.
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		decor.draw(new Canvas(bitmap));
		decor.draw(new Canvas(bitmap));
		File file = new File("target/screenshot.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		System.out.println("Screenshot: " + file.getAbsolutePath());
	}

	/**
	 * Returns an empty string for a view that is missing or is not a TextView, so a wait condition
	 * can poll before the layout exists without throwing.
	 */
	private static String text(View view) {
		return view instanceof TextView ? ((TextView) view).getText().toString() : "";
	}
}
