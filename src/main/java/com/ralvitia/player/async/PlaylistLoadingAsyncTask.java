/*
 * Fetches the song stack XML for one station and parses it with XStream into a list of SongInfo,
 * which onPostExecute passes to the application's setSongsList. The URL is a fixed prefix, then
 * the station id from execute, then .xml. If any exception is caught, the empty list created at
 * the start is delivered instead, so a failure reaches the application as an empty list.
 */
package com.ralvitia.player.async;

import android.os.AsyncTask;
import android.util.Log;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.data.SongInfo;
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

public class PlaylistLoadingAsyncTask extends AsyncTask<String, Object, List<SongInfo>> {

    public static final String PLAYLIST_URL_PREFIX = "http://stream-service.example/xml/music/stack/format/";

    public static final String PLAYLIST_URL_SUFFIX = ".xml";

    /**
     * Protected so StationsListPlaylistLoadingAsyncTask can pass the same list to a different
     * setter.
     */
    protected MyradioApplication application;

    public PlaylistLoadingAsyncTask(MyradioApplication application) {

        this.application = application;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    @Override
    protected List<SongInfo> doInBackground(String... params) {

        // Starts empty, so a failed fetch still hands a non-null list to onPostExecute.
        ArrayList<SongInfo> result = new ArrayList<SongInfo>();

        String stationNumber = params[0];

        try {

            URL url = new URL(PLAYLIST_URL_PREFIX + stationNumber + PLAYLIST_URL_SUFFIX);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            XStream xstream = new XStream();
            // Same whitelist as the other loaders: nothing by default, then null, primitives,
            // String, ArrayList and the app's data package.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypes(new Class[]{String.class, ArrayList.class});
            xstream.allowTypesByWildcard(new String[]{"com.ralvitia.player.data.**"});
            xstream.ignoreUnknownElements();
            // The root <stack_songs> element becomes an ArrayList, and each <song> child becomes a
            // SongInfo.
            xstream.alias("stack_songs", ArrayList.class);
            xstream.alias("song", SongInfo.class);

            // The cast is unchecked, so the element type of the list is not verified at run time.
            result = (ArrayList<SongInfo>) xstream.fromXML(inputStream);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    protected void onPostExecute(List<SongInfo> result) {

        Log.e(getClass().getSimpleName(), "onPostExecute:"+result);

        // Called on every run, replacing the application's list even when this one is empty.
        application.setSongsList(result);
    }
}
