/*
 * Performs the same fetch and XStream parse as StationDescriptionLoadingAsyncTask and takes a full
 * URL from execute. A non-null StationDescriptionInfo goes to the ExpandableStationsAdapter given
 * at construction rather than to the application. Failures are printed and leave the result null,
 * and then the adapter is not updated.
 */
package com.ralvitia.player.async;

import android.app.Dialog;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvitia.player.data.StationDescriptionInfo;
import com.ralvitia.player.ui.ExpandableStationsAdapter;
import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

public class StationsListDescriptionLoadingAsyncTask extends AsyncTask<String, Object, StationDescriptionInfo> {

    /**
     * Receives each parsed description through setStationDescription.
     */
    private ExpandableStationsAdapter adapter;

    private Dialog progressDialog;

    public StationsListDescriptionLoadingAsyncTask(ExpandableStationsAdapter adapter){

        this.adapter = adapter;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

    }

    @Override
    protected StationDescriptionInfo doInBackground(String... params) {

        // The first execute argument is the complete description URL.
        String stringUrl = params[0];

        StationDescriptionInfo result = null;

        try {

            URL url = new URL(stringUrl);

            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();

            urlConnection.connect();

            InputStream inputStream = urlConnection.getInputStream();

            XStream xstream = new XStream();
            // The type whitelist starts empty and then admits null, primitives, String, ArrayList
            // and the app's data package.
            xstream.addPermission(NoTypePermission.NONE);
            xstream.addPermission(NullPermission.NULL);
            xstream.addPermission(PrimitiveTypePermission.PRIMITIVES);
            xstream.allowTypes(new Class[]{String.class, java.util.ArrayList.class});
            xstream.allowTypesByWildcard(new String[]{"com.ralvitia.player.data.**"});
            // The root <info> element maps to StationDescriptionInfo, and unknown elements are
            // ignored.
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

        // Null when any exception was caught.
        return result;
    }

    @Override
    protected void onPostExecute(StationDescriptionInfo result) {

        if (result != null) {

            // Logs the station name before passing the description on.
            Log.e(getClass().getSimpleName(), "onPostExecute:" + result.getName());

            adapter.setStationDescription(result);
        }
    }
}
