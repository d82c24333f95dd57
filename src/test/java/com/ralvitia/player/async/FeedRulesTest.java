/*
 * Tests the station and now-playing loaders against a throwaway HttpServer instead of the
 * stream-service replacement. serve starts a loopback server that records each request path and
 * answers every request with one fixed status and body, then points the JVM's HTTP proxy at it.
 * The SystemPart rule still starts its replacement first, but serve runs later in each test, so
 * the proxy settings it writes win; the @After method stops this server before the rule stops the
 * replacement. The tests check which feed path is asked for, how the station XML parses, and that
 * failed loads give an empty list or no callback.
 */
package com.ralvitia.player.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.SystemPart;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.data.StationInfo;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** The feeds: which station list is asked for, how it parses, and what a failed load gives. */
@RunWith(RobolectricTestRunner.class)
public class FeedRulesTest {

	private final MyradioApplication application = (MyradioApplication) RuntimeEnvironment.getApplication();
	@Rule
	public final SystemPart system = new SystemPart();
	/**
	 * Set by serve; every test calls serve first, so finish always has a server to stop.
	 */
	private HttpServer server;
	private final List<String> paths = new ArrayList<String>();

	@After
	public void finish() {
		server.stop(0);
	}

	/** Answers every request of the app with this status and body, through the JVM's proxy. */
	private void serve(int status, String body) throws Exception {
		// Port 0 lets the system pick a free loopback port; a backlog of 0 takes the system
		// default.
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			// The paths are kept in order, so paths.get(0) is the first request the app made.
			paths.add(exchange.getRequestURI().getPath());
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			// An empty body gives length 0, which HttpServer sends as a chunked body with no data;
			// the tests only depend on the status.
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		// Set after the server has started, replacing the port the rule wrote for the replacement.
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
	}

	@Test
	public void stationListSkipsUnknownElementsKeepsCategoriesAndOnlyIsFm1IsFm() throws Exception {
		// Format 7 has an element the parser does not know (bitrate), two categories and is_fm 1;
		// format 8 has is_fm "true", which must not count as FM.
		serve(200, "<formats_list><format><format_id>7</format_id><name>Seven</name><bitrate>128</bitrate>"
				+ "<is_fm>1</is_fm><categories><category>Rock</category><category>Pop</category></categories></format>"
				+ "<format><format_id>8</format_id><name>Eight</name><is_fm>true</is_fm></format></formats_list>");
		new StationsLoadingAsyncTask(application).execute();
		system.runUntil("the stations", () -> !application.getStations().isEmpty());
		// The first request must be for the English station list.
		assertEquals("/xml/main.en.xml", paths.get(0));

		StationInfo seven = application.getStations().get(0);
		assertEquals("Seven", seven.getName());
		assertEquals(Arrays.asList("Rock", "Pop"), seven.getCategories());
		assertTrue(seven.getIs_fm());
		assertFalse(application.getStations().get(1).getIs_fm());
	}

	@Test
	public void failedStationLoadGivesAnEmptyList() throws Exception {
		serve(500, "");
		List<String> heard = new ArrayList<String>();
		// The listener is still called when the load fails, which is the only signal the test can
		// wait for.
		application.addStationsLoadedListener(() -> heard.add("loaded"));
		new StationsLoadingAsyncTask(application).execute();
		system.runUntil("the empty list", () -> !heard.isEmpty());
		assertTrue(application.getStations().isEmpty());
	}

	@Test
	public void failedNowPlayingLoadCallsNobody() throws Exception {
		serve(404, "");
		List<NowPlayingInfo> heard = new ArrayList<NowPlayingInfo>();
		NowPlayingInfoLoadingAsyncTask task = new NowPlayingInfoLoadingAsyncTask(heard::add);
		// get() waits for the background work; the result is delivered on the main looper, so idle
		// runs that delivery before the status and the listener are checked.
		task.execute("101").get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(AsyncTask.Status.FINISHED, task.getStatus());
		// A 404 reaches FINISHED without calling the listener.
		assertTrue(heard.isEmpty());
	}
}
