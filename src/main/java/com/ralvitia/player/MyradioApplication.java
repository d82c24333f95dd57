/*
 * Keeps app-wide radio state in one Application object: the station list with its category and id
 * indexes, favorites, two separate now-playing and playlist channels, and the playback state. Each
 * setter stores its value and then calls the listeners registered for that kind of change.
 * onCreate opens the shared preferences and registers the object as its own stations-loaded and
 * station-changed listener. That sets up a chain: setStations rebuilds the indexes and fires
 * stations-loaded; the handler restores favorites and picks a current station; that fires
 * station-changed, whose handler either starts now-playing polling or loads a station description.
 * onCreate must run before any method that reads or writes preferences.
 */
package com.ralvitia.player;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.ralvitia.player.async.InitialNowPlayingInfoPollTimer;
import com.ralvitia.player.async.NowPlayingTimer;
import com.ralvitia.player.async.StationDescriptionLoadingAsyncTask;
import com.ralvitia.player.data.NowPlayingInfo;
import com.ralvitia.player.data.SongInfo;
import com.ralvitia.player.data.StationDescriptionInfo;
import com.ralvitia.player.data.StationInfo;
import com.ralvitia.player.model.CategorySelectedListener;
import com.ralvitia.player.model.MediaEventsListener;
import com.ralvitia.player.model.NowPlayingChangedListener;
import com.ralvitia.player.model.NowPlayingPollCompleteListener;
import com.ralvitia.player.model.PlaylistUpdatedListener;
import com.ralvitia.player.model.SearchListener;
import com.ralvitia.player.model.StationChangedListener;
import com.ralvitia.player.model.StationDescriptionLoadedListener;
import com.ralvitia.player.model.StationsLoadedListener;
import com.ralvitia.player.service.MusicService.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

/**
 * Holds app-wide state (stations, categories, favorites, now-playing and playlist data, playback
 * state) and fans out changes to registered listeners. It also listens to its own station-loaded
 * and station-changed events. Notification loops other than notifyStationsLoaded and
 * notifyStationChanged walk the live lists, so a listener must not add or remove listeners from
 * inside those callbacks.
 */
public class MyradioApplication extends Application implements NowPlayingPollCompleteListener, StationsLoadedListener, StationChangedListener {

    /**
     * Preference keys: the last-played key stores a station format id string, the news key a
     * boolean, and favorites use one boolean key per station built from the prefix below.
     */
    public static final String LAST_PLAYED_PREFERENCE = "lastPlayed";
    public static final String WITH_NEWS_PREFERENCE = "with_news";
    public static final String QUALITY_PREFERENCE = "quality_level";
    /**
     * A favorite key is this prefix plus format id, "_" and name. For id "12" and name "Rock" it
     * is "isFavorite_12_Rock", so a station whose name changes no longer matches its saved
     * favorite.
     */
    public static final String FAVORITE_PREFERENCE_PREFIX = "isFavorite_";
    public static final String SHARED_PREFS_NAME = "MyRadio.ua.prefs";

    public static final String ALL_CATEGORY_NAME_UA = "\ufffd\ufffd";
    public static final String ALL_CATEGORY_NAME_RU = "\ufffd\ufffd\ufffd";
    public static final String ALL_CATEGORY_NAME_EN = "All";
    /**
     * Static and mutable: onCreate resets it from the locale. setStations uses its value at that
     * moment as the key for the full station list, so it must be set before stations load.
     */
    public static String ALL_CATEGORY_NAME = ALL_CATEGORY_NAME_UA;

    private SharedPreferences prefs;
    /**
     * One editor is kept for the application's lifetime, and every write through it is followed by
     * commit().
     */
    private SharedPreferences.Editor prefsEditor;
    
    private boolean isWithNews;
    private String currentCategory;
    private StationDescriptionInfo currentStationDescriptionInfo;
    /**
     * currentStation is the station selected in the UI and the one passed to station-changed
     * listeners; currentStationPlaying is only stored by its setter and returned by its getter.
     */
    private StationInfo currentStation;
    private StationInfo currentStationPlaying;
    
    public StationInfo getCurrentStationPlaying() {
        return currentStationPlaying;
    }

    /**
     * The plain fields serve the current station; the stationsList* fields are a parallel channel
     * with their own data and listener lists, and updates to one channel never notify the other.
     */
    private NowPlayingInfo nowPlayingInfo;
    private NowPlayingInfo stationsListNowPlayingInfo;
    private ArrayList<StationChangedListener> stationChangedListeners = 
            new ArrayList<StationChangedListener>();
    private ArrayList<NowPlayingChangedListener> nowPlayingChangedListeners =
            new ArrayList<NowPlayingChangedListener>();
    private ArrayList<NowPlayingChangedListener> stationsListNowPlayingChangedListeners =
            new ArrayList<NowPlayingChangedListener>();
    private ArrayList<PlaylistUpdatedListener> playlistUpdatedListeners =
            new ArrayList<PlaylistUpdatedListener>();
    private ArrayList<PlaylistUpdatedListener> stationsListPlaylistUpdatedListeners =
            new ArrayList<PlaylistUpdatedListener>();
    private ArrayList<StationsLoadedListener> stationsLoadedListeners = 
            new ArrayList<StationsLoadedListener>();
    private ArrayList<CategorySelectedListener> categorySelectedListeners =
            new ArrayList<CategorySelectedListener>();
    private ArrayList<FavoritesChangedListener> favoritesChangedListeners = 
            new ArrayList<FavoritesChangedListener>();
    private ArrayList<SearchListener> searchListeners = 
            new ArrayList<SearchListener>();
    private ArrayList<StationDescriptionLoadedListener> descriptionLoadedListeners = 
            new ArrayList<StationDescriptionLoadedListener>();
    private ArrayList<MediaEventsListener> mediaEventsListeners = 
            new ArrayList<MediaEventsListener>();
    
    private List<StationInfo> stations = new ArrayList<StationInfo>();
    /**
     * Keyed by station format id and rebuilt on every setStations call; onStationsLoaded uses it
     * to check whether the saved last-played id still exists.
     */
    private Map<String, StationInfo> idToStationsMap = new HashMap<String, StationInfo>();
    /**
     * Category name maps to its stations. The ALL_CATEGORY_NAME key holds the same list object
     * passed to setStations, not a copy.
     */
    private Map<String, List<StationInfo>> stationCategories = new HashMap<String, List<StationInfo>>();
    
    private List<SongInfo> songsList = new ArrayList<SongInfo>();
    private List<SongInfo> stationsListSongsList = new ArrayList<SongInfo>();
    
    private State playbackState = State.Stopped;
    
    private ArrayList<StationInfo> favorites = new ArrayList<StationInfo>();
    /**
     * Set to true by onStationsLoaded when at least one saved favorite is found; nothing in this
     * class sets it back to false.
     */
    private boolean isFavoritesStart = false;

    @Override
    public void onCreate() {
        // Preferences must be opened before initCategoryString and the self-registration, because
        // the listener chain started by setStations reads prefs.
        super.onCreate();
        prefs = getApplicationContext()
                .getSharedPreferences(SHARED_PREFS_NAME, MODE_PRIVATE);
        prefsEditor = prefs.edit();
        isWithNews = prefs.getBoolean(WITH_NEWS_PREFERENCE, false);
        initCategoryString();
        
        // Registering the application itself first puts its handlers ahead of any listener added
        // later, so favorites and the current station are set before other stations-loaded
        // listeners run.
        addStationsLoadedListener(this);
        addStationChangedListener(this);
    }

    /**
     * Falls back to the UA name for any language other than "en" or "ru".
     */
    private void initCategoryString() {
        ALL_CATEGORY_NAME = ALL_CATEGORY_NAME_UA;
        String language = Locale.getDefault().getLanguage();
        if(language.equals("en")){
            ALL_CATEGORY_NAME = ALL_CATEGORY_NAME_EN;
        } else if (language.equals("ru")){
            ALL_CATEGORY_NAME = ALL_CATEGORY_NAME_RU;
        } 
    }

    /**
     * Saves the format id of currentStation, not of the argument, under the last-played key, and
     * onStationsLoaded reads that key back. currentStation must already be non-null here.
     */
    public void setCurrentStationPlaying(StationInfo currentStationPlaying) {
        this.currentStationPlaying = currentStationPlaying;
        prefsEditor.putString(LAST_PLAYED_PREFERENCE, currentStation.getFormat_id()).commit();
    } 
    
    public String getCurrentCategory() {
        return currentCategory;
    }
    
    public void setCurrentCategory(String currentCategory) {
        // Listeners are notified even when the category is unchanged; they read the new value
        // through getCurrentCategory.
        this.currentCategory = currentCategory;
        notifyCategorySelected();
    }
    
    private void notifyCategorySelected() {
        for (CategorySelectedListener listener : categorySelectedListeners) {
            listener.onCategorySelected();
        }
    }
    
    /**
     * Adds a listener for category selection
     * @param listener - implementation of CategorySelectedListener
     */
    public void addCategorySelectedListener(CategorySelectedListener listener){
        categorySelectedListeners.add(listener);
    }

    public void removeCategorySelectedListener(CategorySelectedListener listener){
        categorySelectedListeners.remove(listener);
    }

    public void addStationChangedListener(StationChangedListener listener){
        stationChangedListeners.add(listener);
    }
    
    public void removeStationChangedListener(StationChangedListener listener){
        stationChangedListeners.remove(listener);
    }
    
    private void notifyNowPlayingChanged() {
        for (NowPlayingChangedListener listener : nowPlayingChangedListeners) {
            listener.onNowPlayingChanged(nowPlayingInfo);
        }
        
    }
    
    private void notifyStationsListNowPlayingChanged() {
        for (NowPlayingChangedListener listener : stationsListNowPlayingChangedListeners) {
            listener.onNowPlayingChanged(stationsListNowPlayingInfo);
        }
        
    }
    
    public void addSearchListener(SearchListener listener){
        searchListeners.add(listener);
    }
    
    public void removeSearchListener(SearchListener listener){
        searchListeners.remove(listener);
    }
    
    private void notifyNewSearch(String searchQuery){
        for (SearchListener listener : searchListeners) {
            listener.onNewSearch(searchQuery);
        }
    }
    
    /**
     * Nothing is stored; the query is passed only to the search listeners.
     */
    public void search(String searchQuery){
        notifyNewSearch(searchQuery);
    }

    public void addNowPlayingChangedListener(NowPlayingChangedListener listener){
        nowPlayingChangedListeners.add(listener);
    }
    
    public void removeNowPlayingChangedListener(NowPlayingChangedListener listener){
        nowPlayingChangedListeners.remove(listener);
    }
    
    public void addStationsListNowPlayingChangedListener(NowPlayingChangedListener listener){
        stationsListNowPlayingChangedListeners.add(listener);
    }
    
    public void removeStationsListNowPlayingChangedListener(NowPlayingChangedListener listener){
        stationsListNowPlayingChangedListeners.remove(listener);
    }
    
    private void notifyStationChanged() {
        // iterating over a copy: turning to Now Playing may start its fragment, which registers
        for (StationChangedListener listener : new ArrayList<StationChangedListener>(stationChangedListeners)) {
            listener.onStationChanged(currentStation);
        }
    }

    public List<StationInfo> getStations() {
        return stations;
    }

    public void setStations(List<StationInfo> stations) {
        // The list is kept by reference, so a later change made by the caller also changes the
        // stations and the "All" category.
        this.stations = stations;
        
        // clearing old mapings
        this.stationCategories.clear();
        // Both indexes are cleared even for a null list; in that case no stations-loaded
        // notification follows.
        this.idToStationsMap.clear();
        
        if (stations != null) {
            // first adding station to "All" category
            this.stationCategories.put(ALL_CATEGORY_NAME, stations);
            
            // filling up stationCategories map
            for (StationInfo station : stations) {
                // A station with null categories appears only under the ALL_CATEGORY_NAME key. A
                // category repeated within one station adds that station twice to the same list.
                if (station.getCategories() != null) {
                    for (String category : station.getCategories()) {

                        List<StationInfo> currentCategoryList = stationCategories.get(category);
                        if (currentCategoryList == null) {
                            currentCategoryList = new ArrayList<StationInfo>();
                            stationCategories.put(category, currentCategoryList);
                        }
                        currentCategoryList.add(station);
                    }
                }
                // put the station to ID -> StationInfo map
                idToStationsMap.put(station.getFormat_id(), station);
            }
            
            // notify observers, that new stations are loaded
            notifyStationsLoaded();
        }
    }
    
    public int getStationsCount(){
        return this.stations.size();
    }

    public StationInfo getCurrentStation() {
        return currentStation;
    }

    public void setCurrentStation(StationInfo station) {
        this.currentStation = station;
        notifyStationChanged();
    }

    public NowPlayingInfo getNowPlayingInfo() {
        return nowPlayingInfo;
    }

    public void setNowPlayingInfo(NowPlayingInfo nowPlayingInfo) {
        // skipping setting already set info and doing nothing
        if (!nowPlayingInfo.equals(this.nowPlayingInfo)) {
            this.nowPlayingInfo = nowPlayingInfo;
            notifyNowPlayingChanged();
        }
    }
    
    public void setStationsListNowPlayingInfo(NowPlayingInfo nowPlayingInfo) {
        // skipping setting already set info and doing nothing
        if (nowPlayingInfo == null || !nowPlayingInfo.equals(this.stationsListNowPlayingInfo)) {
            this.stationsListNowPlayingInfo = nowPlayingInfo;
            if (nowPlayingInfo != null) {
                notifyStationsListNowPlayingChanged();
            }
        }
    }
    
    @Override
    public void onNowPlayingPollCompleted(NowPlayingInfo nowPlayingInfo) {
        // Polling results enter here and pass through the duplicate check in setNowPlayingInfo.
        setNowPlayingInfo(nowPlayingInfo);
    }

    public void setSongsList(List<SongInfo> songsList) {
        this.songsList = songsList;
        notifyPlaylistUpdated();
    }
    
    /**
     * Finds the index of the current song by file id, then always returns exactly five entries
     * padded with null. Example: four songs with the current one at index 1 gives [s2, s3, null,
     * null, null]. If there is no match, i ends at the list size and all five are null.
     * nowPlayingInfo must be non-null when the list is not empty.
     */
    public List<SongInfo> getNext5() {
        List<SongInfo> result = new ArrayList<SongInfo>();
        int i = 0;
        for (i = 0; i < songsList.size(); i++) {
            if (songsList.get(i).getFile_id().equals(nowPlayingInfo.getFile_id())) {
                break;
            }
        }
        for (int j = 0; j < 5; j++) {
            if (j + i + 1 < songsList.size())
                result.add(songsList.get(i + j + 1));
            else
                result.add(null);
        }
        return result;
    }
    
    /**
     * Same lookup and null padding as getNext5, run on the stations-list song list against
     * stationsListNowPlayingInfo.
     */
    public List<SongInfo> getStationsListNext5() {
        List<SongInfo> result = new ArrayList<SongInfo>();
        int i = 0;
        for (i = 0; i < stationsListSongsList.size(); i++) {
            if (stationsListSongsList.get(i).getFile_id().equals(stationsListNowPlayingInfo.getFile_id())) {
                break;
            }
        }
        for (int j = 0; j < 5; j++) {
            if (j + i + 1 < stationsListSongsList.size())
                result.add(stationsListSongsList.get(i + j + 1));
            else
                result.add(null);
        }
        return result;
    }
    
    public void addPlaylistUpdatedListener(PlaylistUpdatedListener listener) {
        playlistUpdatedListeners.add(listener);
    }
    
    public void removePlaylistUpdatedListener(PlaylistUpdatedListener listener) {
        playlistUpdatedListeners.remove(listener);
    }
    
    private void notifyPlaylistUpdated() {
        for (PlaylistUpdatedListener listener : playlistUpdatedListeners) {
            listener.onPlaylistUpdated();
        }
    }

    public void addStationsListPlaylistUpdatedListener(PlaylistUpdatedListener listener) {
        stationsListPlaylistUpdatedListeners.add(listener);
    }
    
    public void removeStationsListPlaylistUpdatedListener(PlaylistUpdatedListener listener) {
        stationsListPlaylistUpdatedListeners.remove(listener);
    }
    
    private void notifyStationsListPlaylistUpdated() {
        for (PlaylistUpdatedListener listener : stationsListPlaylistUpdatedListeners) {
            listener.onPlaylistUpdated();
        }
    }
    
    /**
     * Applies only to the current station's playlist, not the stations-list one.
     */
    public boolean isPlaylistNotEmpty() {
        return songsList != null && !songsList.isEmpty();
    }
    
    public void addStationsLoadedListener(StationsLoadedListener listener) {
        stationsLoadedListeners.add(listener);
    }
    
    public void removeStationsLoadedListener(StationsLoadedListener listener) {
        stationsLoadedListeners.remove(listener);
    }
    
    /**
     * A copy is needed because the first listener is this application, whose handler leads on to
     * station-changed callbacks that may register or remove listeners.
     */
    private void notifyStationsLoaded() {
        // iterating over a copy, so listeners may unregister while being notified
        StationsLoadedListener[] myListeners = 
                stationsLoadedListeners.toArray(
                        new StationsLoadedListener[stationsLoadedListeners.size()]);
        
        for (StationsLoadedListener listener : myListeners) {
            listener.onStationsLoaded();
        }
    }

    public Map<String, List<StationInfo>> getStationCategories() {
        return stationCategories;
    }

    /**
     * The random station is the fallback when no last-played id has been saved, or when the saved
     * id is no longer in the id map.
     */
    @Override
    public void onStationsLoaded() {
        // selecting last played station (or station with random id) as current
        if (!stations.isEmpty()) {
            // A random index is always drawn; for ten stations nextInt gives 0..9. It is kept only
            // if the saved id is missing or absent from the id map.
            Random r = new Random();
            int randomStationId = r.nextInt(stations.size());
            String lastPlayedId = stations.get(randomStationId).getFormat_id();
            if (idToStationsMap.containsKey(prefs.getString(LAST_PLAYED_PREFERENCE, null))) {
                // The saved id is known to be in the map here, so the default passed to getString
                // is not used.
                lastPlayedId = prefs.getString(LAST_PLAYED_PREFERENCE, lastPlayedId);
            }
            
            // preapre favorites
            favorites.clear();
            for (StationInfo station : this.getStations()) {
                // Favorites are rebuilt from scratch by checking each loaded station's key, so a
                // favorite whose station is no longer in the list is dropped from memory but its
                // key stays in preferences.
                if (prefs.contains(FAVORITE_PREFERENCE_PREFIX + station.getFormat_id() + "_" + station.getName()) &&
                        prefs.getBoolean(FAVORITE_PREFERENCE_PREFIX + station.getFormat_id() + "_" + station.getName(),
                                false)) {
                    favorites.add(station);
                    
                    // making app to go into favorites mode 
                    // if user already added some to favoritest
                    if (!isFavoritesStart) {
                        setIsFavoritesStarted(true);
                    }
                }
            }
            // Listeners are notified even when no favorites were found, so they also see the list
            // being cleared.
            notifyFavoritesChanged();
            
            // changing ui
            setCurrentStation(idToStationsMap.get(lastPlayedId));
        }
    }
    
    public void addFavorite(StationInfo station) {
        // Duplicate check uses StationInfo.equals; a duplicate leaves preferences unchanged and
        // triggers no notification.
        if (!favorites.contains(station)) {
            favorites.add(station);
            prefsEditor.putBoolean(FAVORITE_PREFERENCE_PREFIX + station.getFormat_id() + "_" + station.getName(), true).commit();
            notifyFavoritesChanged();
        }
    }

    public void removeFavorite(StationInfo station) {
        // The key is removed and listeners are notified even if the station was not a favorite.
        favorites.remove(station);
        prefsEditor.remove(FAVORITE_PREFERENCE_PREFIX + station.getFormat_id() + "_" + station.getName()).commit();
        notifyFavoritesChanged();
    }
    
    public ArrayList<StationInfo> getFavorites() {
        return favorites;
    }
    
    private void notifyFavoritesChanged() {
        for (FavoritesChangedListener listener : favoritesChangedListeners) {
            listener.onFavoritesChanged();
        }
    }
    
    public void addFavoritesChangedListener(FavoritesChangedListener listener){
        favoritesChangedListeners.add(listener);
    }
    
    public void removeFavoritesChangedListener(FavoritesChangedListener listener){
        favoritesChangedListeners.remove(listener);
    }

    @Override
    public void onStationChanged(StationInfo newStation) {
        // Both timers are cancelled first, so polling started for the previous station cannot
        // deliver its results after the switch. newStation must be non-null.
        NowPlayingTimer.cancel();
        InitialNowPlayingInfoPollTimer.cancel();
        
        // Non-FM stations get now-playing polling, with this application as the callback that
        // receives onNowPlayingPollCompleted; FM stations get a description loaded from the
        // station's description value instead.
        if (!newStation.getIs_fm()) {
            // start now playing polling
            InitialNowPlayingInfoPollTimer.startTimer(newStation.getFormat_id(), this);
        } else {
            // loading station description
            StationDescriptionLoadingAsyncTask task = 
                    new StationDescriptionLoadingAsyncTask(this);
            task.execute(newStation.getDescription());
        }
    }
    
    public void addStationDescriptionLoadedListener(StationDescriptionLoadedListener listener){
        descriptionLoadedListeners.add(listener);
    }
    
    public void removeStationDescriptionLoadedListener(StationDescriptionLoadedListener listener){
        descriptionLoadedListeners.remove(listener);
    }

    public void stationDescriptionLoaded(StationDescriptionInfo stationDescriptionInfo) {
        // Stored before listeners run, so getCurrentStationDescriptionInfo already returns the new
        // info inside their callbacks.
        this.currentStationDescriptionInfo = stationDescriptionInfo;
        
        for (StationDescriptionLoadedListener listener : descriptionLoadedListeners) {
            listener.onStationDescriptionLoaded(stationDescriptionInfo);
        }
    }

    public void playbackStarted() {
        // The state is set before the loop, so a listener that calls getPlaybackState sees
        // Playing.
        this.playbackState = State.Playing;
        Log.e("RadioAplication", "started " + mediaEventsListeners.size());
        for (MediaEventsListener listener : mediaEventsListeners) {
            Log.e("RadioAplication", listener + "");
            listener.onPlaybackStarted();
        }
    }

    public void playbackStopped() {
        // As in playbackStarted, the state is updated before listeners are called.
        this.playbackState = State.Stopped;
        Log.e("RadioAplication", "stopped " + mediaEventsListeners.size());
        for (MediaEventsListener listener : mediaEventsListeners) {
            Log.e("RadioAplication", listener + "");
            listener.onPlaybackStopped();
        }
    }
    
    public State getPlaybackState() {
        return playbackState;
    }
    
    public void addMediaEventsListener(MediaEventsListener listener) {
        mediaEventsListeners.add(listener);
    }
    
    public void removeMediaEventsListener(MediaEventsListener listener) {
        mediaEventsListeners.remove(listener);
    }
    
    public List<SongInfo> getStationsListSongsList() {
        return stationsListSongsList;
    }
    
    public void setStationsListSongsList(List<SongInfo> stationsListSongsList) {
        // Notifies only stations-list playlist listeners; the main playlist listeners are not
        // called.
        this.stationsListSongsList = stationsListSongsList;
        notifyStationsListPlaylistUpdated();
    }

    public NowPlayingInfo getStationsListNowPlayingInfo() {
        return stationsListNowPlayingInfo;
    }
    
    public void setWithNews(boolean isWithNews) {
        this.isWithNews = isWithNews;
        // The in-memory flag and the preference are updated together, and onCreate reads this
        // preference back on the next start.
        prefsEditor.putBoolean(WITH_NEWS_PREFERENCE, isWithNews);
        prefsEditor.commit();
    }
    
    public boolean isWithNews() {
        return isWithNews;
    }
    
    public StationDescriptionInfo getCurrentStationDescriptionInfo() {
        return currentStationDescriptionInfo;
    }
    
    public void setIsFavoritesStarted(boolean isFav) {
        // Only stores the flag; no listener is notified of the change.
        this.isFavoritesStart = isFav;
    }
    
    public boolean isFavoritesStart() {
        return isFavoritesStart;
    }
    
}
