/*
 * Loads one station description from a full URL given as the first execute argument. It parses the
 * <info> root into a StationDescriptionInfo with XStream and reports a non-null result to the
 * application through stationDescriptionLoaded. Any exception is printed and yields null, and then
 * nothing is reported.
 */
package com.ralvitia.player.async;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.R;
import com.ralvitia.player.data.StationDescriptionInfo;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StationDescriptionLoadingAsyncTask extends AsyncTask<String, Object, StationDescriptionInfo> {

    private Dialog progressDialog;

    private MyradioApplication application;

    public StationDescriptionLoadingAsyncTask(MyradioApplication application) {

        this.application = application;
    }

    @Override
    protected void onPreExecute() {

        super.onPreExecute();

        // The dialog is given the application as its context, since the task holds no Activity.
        progressDialog = new ProgressDialog(application);
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.loading_stations_dialog_title);
    }

    @Override
    protected StationDescriptionInfo doInBackground(String... params) {

        // Unlike the now-playing and playlist loaders, the caller passes the complete URL, not a
        // station id.
        String stringUrl = params[0];

        StationDescriptionInfo result = null;

        try {

            URL url = new URL(stringUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            XStream xstream = new XStream();
            // Only null, primitives, String, ArrayList and classes under the app's data package
            // may be built from the XML.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypes(new Class[]{String.class, java.util.ArrayList.class});
            xstream.allowTypesByWildcard(new String[]{"com.ralvitia.player.data.**"});
            // Uses the same <info> root name as the now-playing feed, but maps it to the
            // description type here.
            xstream.alias("info", StationDescriptionInfo.class);
            xstream.ignoreUnknownElements();

            result = (StationDescriptionInfo) xstream.fromXML(inputStream);

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Null after any caught exception.
        return result;
    }

    @Override
    protected void onPostExecute(StationDescriptionInfo result) {

        // Nothing reaches the application when the load failed.
        if (result != null) {

            application.stationDescriptionLoaded(result);
        }
    }
}
