/*
 * Downloads the now-playing XML for one station and turns it into a NowPlayingInfo with XStream. A
 * non-null result goes to the listener given at construction. The URL is formed from the station
 * id passed to execute, placed between a fixed prefix and a .xml suffix. Every failure, from
 * building the URL to parsing, is printed and leaves the result null, and then the listener is not
 * called.
 */
package com.ralvitia.player.async;

import android.os.AsyncTask;
import android.util.Log;

import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.model.NowPlayingPollCompleteListener;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class NowPlayingInfoLoadingAsyncTask extends AsyncTask<String, Object, NowPlayingInfo> {

    /**
     * The URL is prefix + station id + suffix; for example, station id 12 gives the prefix
     * followed by 12.xml.
     */
    public static final String STATION_URL_PREFIX = "http://stream-service.example/xml/music/info/format/";

    public static final String STATION_URL_SUFFIX = ".xml";

    private NowPlayingPollCompleteListener resultHandler;

    public NowPlayingInfoLoadingAsyncTask(NowPlayingPollCompleteListener resultHandler) {

        this.resultHandler = resultHandler;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected NowPlayingInfo doInBackground(String... params) {

        NowPlayingInfo result = null;

        // Only the first execute argument is read.
        String stationNumber = params[0];

        try {

            URL url = new URL(STATION_URL_PREFIX + stationNumber + STATION_URL_SUFFIX);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            XStream xstream = new XStream();
            // Permissions start from no types allowed, then admit null, primitives, String,
            // ArrayList and anything under the app's data package. Only those classes can be built
            // from the downloaded XML.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypes(new Class[]{String.class, java.util.ArrayList.class});
            xstream.allowTypesByWildcard(new String[]{"com.ralvitia.player.data.**"});
            // The root <info> element maps to NowPlayingInfo, and elements with no matching field
            // are skipped instead of raising an error.
            xstream.alias("info", NowPlayingInfo.class);
            xstream.ignoreUnknownElements();

            result = (NowPlayingInfo) xstream.fromXML(inputStream);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null whenever any exception was caught above.
        return result;
    }

    @Override
    protected void onPostExecute(NowPlayingInfo result) {

        // A failed fetch is dropped here, so the listener receives only non-null results from this
        // task.
        if (result != null) {

            Log.e(getClass().getSimpleName(), "onPostExecute:" + result.getGroup_name());
            resultHandler.onNowPlayingPollCompleted(result);
        }
    }
}
