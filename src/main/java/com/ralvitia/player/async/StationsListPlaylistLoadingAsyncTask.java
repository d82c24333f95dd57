/*
 * Reuses PlaylistLoadingAsyncTask's fetch and parse unchanged and only sends the song list, which
 * is empty on failure, to the application's stations-list setter instead of setSongsList.
 */
package com.ralvitia.player.async;

import android.util.Log;

import com.ralvitia.player.MyradioApplication;
import com.ralvitia.player.data.SongInfo;

import java.util.List;

public class StationsListPlaylistLoadingAsyncTask extends PlaylistLoadingAsyncTask{

    public StationsListPlaylistLoadingAsyncTask(MyradioApplication application) {

        super(application);
    }

    @Override
    protected void onPostExecute(List<SongInfo> result) {

        Log.e(getClass().getSimpleName(), "onPostExecute:" + result);

        application.setStationsListSongsList(result);
    }
}
