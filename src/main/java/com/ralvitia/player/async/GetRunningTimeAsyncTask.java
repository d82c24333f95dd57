/*
 * Fetches one small XML document over HTTP for a station id on a background thread, reads its root
 * as an Integer with XStream, and delivers the number on the main thread. Any failure along the
 * way yields null, and onPostExecute then does nothing, so the listener is only ever called with a
 * parsed value.
 */
package com.ralvitia.player.async;

import android.os.AsyncTask;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Fetches the seconds already played of the current song of the station whose id is passed as the
 * only parameter, and hands them to the listener on the main thread.
 */
public class GetRunningTimeAsyncTask extends AsyncTask<String, Object, Integer> {

    public static final String RUNNING_TIME_URL_PREFIX = "http://stream-service.example/xml/music/running_time/format/";

    public static final String RUNNING_TIME_URL_SUFFIX = ".xml";

    private GetRunningTimeListener listener;

    public GetRunningTimeAsyncTask(GetRunningTimeListener listener) {

        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(String... params) {

        Integer result = null;

        try {

            // params[0] goes between prefix and suffix unchanged; a missing parameter throws
            // inside the try and so also ends as null.
            URL url = new URL(RUNNING_TIME_URL_PREFIX + params[0] + RUNNING_TIME_URL_SUFFIX);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            XStream xstream = new XStream();
            // NONE first clears every allowed type, so after the next two permissions only null
            // and primitives or their boxed types can be read; any other type named in the
            // document makes fromXML throw, and the result stays null.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            // Primitives and their boxed types, which covers the Integer root.
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            // The root "running_time" holds the seconds as a plain number.
            xstream.alias("running_time", Integer.class);

            result = (Integer) xstream.fromXML(inputStream);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null on any failure.
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {

        // Like the now-playing poll, a failed fetch calls nobody.
        if (result != null) {

            listener.runningTimeReceived(result);
        }
    }
}
