/*
 * Sets a MediaPlayer's data source to the first execute argument and prepares it off the UI
 * thread. A non-cancelable progress dialog on the fragment's activity stays up meanwhile. Errors
 * from setDataSource or prepare are only logged, and the dialog is dismissed in either case.
 */
package com.ralvitia.player.async;

import android.app.ProgressDialog;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.util.Log;

import com.ralvitia.player.PlaybackFragment;
import com.ralvitia.player.R;

public class MediaPrepareAsyncTask extends AsyncTask<String, Object, Object> {

    private static final String TAG = MediaPrepareAsyncTask.class.getName();

    private ProgressDialog progressDialog;

    private PlaybackFragment fragment;

    private MediaPlayer mp;

    public MediaPrepareAsyncTask(MediaPlayer mp, PlaybackFragment fragment) {

        this.mp = mp;
        this.fragment = fragment;
    }

    @Override
    protected void onPreExecute() {
        super.onPreExecute();

        // Built on the fragment's activity, so the fragment needs to be attached when execute is
        // called.
        progressDialog = new ProgressDialog(fragment.getActivity());
        progressDialog.setCancelable(false);
        progressDialog.setTitle(R.string.preparing_media);

        progressDialog.show();
    }

    @Override
    protected Object doInBackground(String... params) {

        try {

            mp.setDataSource(params[0]);
            // prepare blocks until the source is ready, which is why it runs in doInBackground and
            // not on the UI thread.
            mp.prepare();

        } catch (Exception e) {
            Log.d(TAG, "Error preparing media", e);
        }

        // Nothing is returned, so callers learn of a failure only through the log.
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        super.onPostExecute(result);

        progressDialog.dismiss();
    }
}
