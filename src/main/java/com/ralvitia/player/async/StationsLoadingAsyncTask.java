/*
 * Loads the list of stations. doInBackground picks a language-specific XML URL from the default
 * locale, reads the whole response into a string, and parses it with XStream into StationInfo
 * objects. After a successful parse it sleeps if needed so the load takes at least two seconds.
 * onPostExecute hands the list to the application's setStations. Any exception is printed and
 * leaves the list empty.
 */
package com.ralvitia.player.async;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.R;
import com.ralvitia.player.data.StationInfo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.commons.io.IOUtils;

public class StationsLoadingAsyncTask extends AsyncTask<Object, Object, List<StationInfo>> {

	/**
	 * Minimum length, in ms, of a successful load, enforced by sleeping after the parse.
	 */
	public static final long MINIMUM_SPLASH_DISPLAY_TIME = 2000;
	public static final String STATIONS_URL = "http://stream-service.example/xml/main.xml";
	public static final String STATIONS_URL_UA = "http://stream-service.example/xml/main.ua.xml";
	public static final String STATIONS_URL_EN = "http://stream-service.example/xml/main.en.xml";
	public static final String STATIONS_URL_RU = "http://stream-service.example/xml/main.ru.xml";

	private Dialog progressDialog;

	/**
	 * Used for the dialog. Its application context is cast to MyradioApplication, so the app has
	 * to run with that Application class.
	 */
	private Context context;
	private MyradioApplication application;

	public StationsLoadingAsyncTask(Context context) {

		this.context = context;
		
		application = (MyradioApplication)context.getApplicationContext();
	}

	@Override
	protected void onPreExecute() {
		
		super.onPreExecute();

		progressDialog = new ProgressDialog(context);
		progressDialog.setCancelable(false);
		progressDialog.setTitle(R.string.loading_stations_dialog_title);
	}

	@Override
	protected List<StationInfo> doInBackground(Object... params) {
		
		// The UA list is the fallback. Only the language codes en and ru switch it, so a locale
		// such as de gets the UA file.
		String stringUrl = STATIONS_URL_UA;
		
		String language = Locale.getDefault().getLanguage();
		
		if(language.equals("en")){
			stringUrl = STATIONS_URL_EN;
		}else if(language.equals("ru")){
			stringUrl = STATIONS_URL_RU;
		}

		// Starts empty, so setStations receives a non-null list even when loading fails.
		ArrayList<StationInfo> result = new ArrayList<StationInfo>();

		// Taken before the download, so network and parse time count toward the two-second
		// minimum.
		long starttime = System.currentTimeMillis();

		try {

			URL url = new URL(stringUrl);

			HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

			urlConnection.connect();

			InputStream inputStream = urlConnection.getInputStream();
			
			// The whole body is read into a string before parsing.
			String stationsXml = IOUtils.toString(inputStream);
			

			XStream xstream = new XStream();
			// The type whitelist starts empty and then admits null, primitives, String, ArrayList
			// and the app's data package.
			xstream.addPermission(NoTypePermission.NONE);
			xstream.addPermission(NullPermission.NULL);
			xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
			xstream.allowTypes(new Class[]{String.class, ArrayList.class});
			xstream.allowTypesByWildcard(new String[]{"com.ralvitia.player.data.**"});
			// The root <formats_list> becomes an ArrayList, each <format> becomes a StationInfo,
			// and <category> elements become plain strings.
			xstream.alias("formats_list", ArrayList.class);
			xstream.alias("format", StationInfo.class);
			xstream.alias("category", String.class);
			xstream.ignoreUnknownElements();

			result = (ArrayList<StationInfo>) xstream.fromXML(stationsXml);

			// keep the splash visible for at least the minimum time
			long timeToSleep = MINIMUM_SPLASH_DISPLAY_TIME - (System.currentTimeMillis() - starttime);

			// Example: a load taking 700 ms sleeps 1300 ms. One taking 2500 ms gives -500, so
			// there is no sleep. An exception earlier in the try skips the sleep entirely.
			if (timeToSleep > 0) {
				Thread.sleep(timeToSleep);
			}

		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}

	@Override
	protected void onPostExecute(List<StationInfo> result) {
		
		Log.e(getClass().getSimpleName(), "onPostExecute:"+result);
		
		// Called on every run, so a failure replaces the application's stations with an empty
		// list.
		application.setStations(result);
	}
}
