/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Cancel requests are caught in onStartCommand on the main thread, so they can reach work already
 * in progress. Each step records a PlaylistStatus both in a field and in private
 * SharedPreferences; the static isLoading, isExpanding and isSaving helpers read it back from the
 * preferences. Each outcome goes out as a local broadcast whose extras carry the filename, the
 * playlist id or the status name. A loaded or expanded playlist becomes the process-wide current
 * playlist, which a later expand or save request works on, so a load must come before either.
 */
package com.norretia.chrisbrown.popular;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 * <p/>
 * <p/>
 * Loads, expands and saves the current playlist, reporting the outcome
 * through local broadcasts.
 * <p/>
 */
public class Audioplayer_1593684998_64d7fd9364_PlaylistManager extends IntentService {

    public static final String PKG_NAME = "com.norretia.chrisbrown.popular";
    public static final String APP_NAME = "Audioplayer_1593684998_64d7fd9364";
    public static final String PLAYLISTMANAGER_NAME = "PlaylistManager";
    /**
     * Base of the action and broadcast names and of the SharedPreferences file name; for example
     * ACTION_LOAD becomes
     * com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.action.LOAD.
     */
    public static final String PKG_APPNAME_PLAYLISTMANAGER = PKG_NAME + "." + APP_NAME + "." + PLAYLISTMANAGER_NAME;
    public static String getPrefsKeyPrefix() {
        return PKG_APPNAME_PLAYLISTMANAGER + ".";
    }
    public static final String EXTRAS_PKG_NAME = "com.norretia.chrisbrown.popular.PlaylistManager";
    public static final String ACTION_PREFIX = PKG_APPNAME_PLAYLISTMANAGER + ".action.";
    /**
     * Extras use a separate base, so an extra name is
     * com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME rather than following the
     * action prefix.
     */
    public static final String EXTRA_PREFIX = EXTRAS_PKG_NAME + ".extra.";
    public static final String BROADCAST_PREFIX = PKG_APPNAME_PLAYLISTMANAGER + ".broadcast.";

    public static final String ACTION_LOAD = ACTION_PREFIX + "LOAD";
    public static final String EXTRA_KEY_FILENAME = EXTRA_PREFIX + "FILENAME";
    /**
     * Key of the status entry in the preferences file named PKG_APPNAME_PLAYLISTMANAGER; unlike
     * the other names it has no prefix.
     */
    public static final String PREF_STATUS = "STATUS";
    public static final String EXTRA_KEY_STATUS = EXTRA_PREFIX + "STATUS";
    public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
    public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    public static final String ACTION_SAVE = ACTION_PREFIX + "SAVE";
    public static final String ACTION_EXPAND = ACTION_PREFIX + "EXPAND";
    public static final String ACTION_CANCEL = ACTION_PREFIX + "CANCEL";
    public static final String EXTRA_KEY_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    /**
     * A value of zero or less turns off the age check in loadPlaylist.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    public static final String EXTRA_KEY_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    public static final String EXTRA_KEY_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    public static final String EXTRA_KEY_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    public static final String EXTRA_KEY_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    public static final String EXTRA_KEY_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
    public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";

    private LocalBroadcastManager broadcastManager;

    /**
     * volatile because onStartCommand and onDestroy read and cancel these on the main thread while
     * onHandleIntent uses them on the worker thread.
     */
    private volatile Playlist.PlaylistStore store;
    private volatile Playlist.PlaylistBuilder expander;
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile boolean cancelled; // has the playlist being loaded or expanded been cancelled

    /**
     * Static, so it outlives each service instance and is shared with any caller in the process;
     * it is set only after a successful load or expansion.
     */
    private static Playlist currentPlaylist; // the current Playlist

    /**
     * Builds an intent that loads the given playlist file whatever its age.
     */
    static Intent newLoadIntent(final Context context, final String filename) {
        final Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1593684998_64d7fd9364_PlaylistManager.class);
        loadIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        // Zero, because loadPlaylist tests age only when the limit is positive; without this
        // extra, onHandleIntent would apply its 24-hour default.
        loadIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return loadIntent;
    }

    /**
     * Background task to load the playlist, but handle the case when the playlist
     * file does not yet exist, or the case when it is older than the given
     * maximum age.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
        Playlist playlist = null;

        // Replaces any earlier store so that a cancel arriving now reaches this load.
        this.store = new Playlist.PlaylistStore();
        if (this.store != null) {
            try {
                // Taken before loading, so the age is measured from when loading began rather than
                // when it finished.
                long now = System.currentTimeMillis();

                this.store.load(this, filename);

                // A cancelled load returns null without setting a status; onHandleIntent then sees
                // isCancelled and reports CANCELLED_LOADING.
                if (this.store.isCancelled() || this.store.hasFailed()) {
                    if (this.store.hasFailed()) {
                        setStatus(PlaylistStatus.ERROR_LOADING);
                    }
                    return playlist;
                }

                // Example: now 10,000 and stored timestamp 4,000 give an age of 6,000, which is
                // stale under a limit of 5,000; a timestamp later than now gives a negative age,
                // which also counts as stale.
                long playlistAgeMillis = now - this.store.timestamp;

                if ((maxAgeMillis > 0) &&
                        (
                            (playlistAgeMillis < 0) || (playlistAgeMillis > maxAgeMillis)
                        )
                   )
                {
                    setStatus(PlaylistStatus.STALE);
                    return playlist;
                }

                playlist = this.store.toPlaylist(this);

                setStatus(PlaylistStatus.FRESH);
                // FRESH is committed before the audio service is told, so a readStatus during that
                // callback already reports it.
                AudioService.onPlaylistLoaded(playlist);

            } catch (final FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (final IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    static void setCurrentPlaylist(final Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the status last committed by any service instance; returns UNKNOWN when none has ever
     * been saved.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(PKG_APPNAME_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (null != preferences) {
            if (preferences.contains(PREF_STATUS)) {
                status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        // EXPANDING counts as loading here, and as saving in isSaving, because an expand request
        // may go on to save its result.
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Keeps the field, which broadcasts read, and the preference, which the static helpers read,
     * in step; call it before broadcastError so the broadcast carries the new status.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref(PREF_STATUS, status);
    }

    private void saveStatusPref(String prefKey, PlaylistStatus status) {
        final SharedPreferences preferences = getSharedPreferences(PKG_APPNAME_PLAYLISTMANAGER, Context.MODE_PRIVATE);
        if (null != preferences) {
            final SharedPreferences.Editor preferencesEditor = preferences.edit();
            if (null != preferencesEditor) {
                preferencesEditor.putString(prefKey, status.name());
                // commit writes synchronously, so a readStatus right after this returns the new
                // value; it runs on the calling thread, usually the worker.
                preferencesEditor.commit();
            }
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created here because every broadcast is sent from onHandleIntent or the helpers it
        // calls, all of which run after onCreate.
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Signal any loading or expanding still in progress to stop.
    // A save in progress is left to finish.
    @Override
    public void onDestroy() {
        if ((this.status != PlaylistStatus.SAVING) &&
                (this.store != null) && (this.store.isPending() || this.store.isRunning())) {
            // The same cancellation that onStartCommand applies for ACTION_CANCEL.
            this.store.state = Playlist.PlaylistStore.State.CANCELLED; // signal to stop processing in the loader thread
        }
        if ((this.expander != null) && (this.expander.isRunning() || this.expander.isPending())) {
            this.expander.cancel();
        }

        super.onDestroy();
    }

    public Audioplayer_1593684998_64d7fd9364_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1593684998_64d7fd9364_PlaylistManager");
    }

    /**
     * Runs on the single worker thread, one queued intent at a time, so a load, an expand and a
     * save never overlap. Each branch sets a starting status before its work, so the static status
     * helpers see it at once.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        final String actionString;
        String filename;
        long   maxAgeMillis;
        Intent loadBroadcastIntent;
        Playlist loadedPlaylist = null;

        if (intent != null) {
            actionString = intent.getAction();
            if (ACTION_LOAD.equals(actionString)) {
                setStatus(PlaylistStatus.LOADING);

                filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // When the extra is missing, the limit defaults to 86,400,000 ms, which is 24
                // hours; newLoadIntent passes 0 instead.
                maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // A null or empty name ends the request with ERROR_LOADING and an error broadcast;
                // when the name is null, that broadcast has no filename extra.
                if ((filename != null) && !"".equals(filename)) {
                    loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Checked after loading returns, since a cancel may arrive in onStartCommand while
                // the load runs; a cancel discards any playlist that was loaded.
                if (cancelled ||
                        ((this.store != null) && this.store.isCancelled()) ||
                        ((this.expander != null) && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (null != loadedPlaylist) {
                    // Set before broadcasting, so receivers that call getCurrentPlaylist get the
                    // new playlist.
                    setCurrentPlaylist(loadedPlaylist);

                    // Send the broadcast of playlist loaded
                    loadBroadcastIntent = new Intent();
                    loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    loadBroadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                    loadBroadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, loadedPlaylist.id);
                    broadcastManager.sendBroadcast(loadBroadcastIntent);
                } else {
                    loadBroadcastIntent = new Intent();
                    loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status is whatever loadPlaylist left, such as STALE, NOT_FOUND or
                    // ERROR_LOADING, so receivers can tell why nothing loaded.
                    loadBroadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
                    loadBroadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
                    broadcastManager.sendBroadcast(loadBroadcastIntent);
                }
            } else if (ACTION_EXPAND.equals(actionString)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expand the current playlist with the tracks named in the given
                // string-array resources and make the result the current playlist.
                final Playlist unexpandedPlaylist = getCurrentPlaylist();
                final Playlist expandedPlaylist;
                String playlistIdFailed = null;

                if (unexpandedPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                } else {
                    // Kept so that the error broadcasts below can name the playlist that failed to
                    // expand.
                    playlistIdFailed = unexpandedPlaylist.id;
                }

                // Each extra names a string-array resource; the four arrays are read together
                // below and passed to addTracks.
                final int filesResId = intent.getIntExtra(EXTRA_KEY_FILES_RES_ID, 0);
                final int titlesResId = intent.getIntExtra(EXTRA_KEY_TITLES_RES_ID, 0);
                final int descriptionsResId = intent.getIntExtra(EXTRA_KEY_DESCRIPTIONS_RES_ID, 0);
                final int trackTypesResId = intent.getIntExtra(EXTRA_KEY_TRACK_TYPES_RES_ID, 0);
                filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // A save follows only when asked. A null filename still passes the empty check
                // here, and savePlaylist then reports ERROR_SAVING.
                final boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_KEY_SAVE_AFTER_EXPANDING, false);

                if (this.cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, unexpandedPlaylist.id);
                    return;
                } else if (null != unexpandedPlaylist) {
                    final Resources resources = this.getResources();
                    if (null != resources) {
                        // Held in the field so a cancel or onDestroy can stop it while addTracks
                        // runs; it takes the old id and title, and the lines below copy author,
                        // image, genre and description.
                        this.expander = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);

                        if (null != this.expander) {
                            final String[] filesArray = resources.getStringArray(filesResId);
                            final String[] titlesArray = resources.getStringArray(titlesResId);
                            final String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                            final String[] trackTypesArray = resources.getStringArray(trackTypesResId);

                            this.expander.author = unexpandedPlaylist.author;
                            this.expander.imageUrl = unexpandedPlaylist.imageUrl;
                            this.expander.genre = unexpandedPlaylist.genre;
                            this.expander.description = unexpandedPlaylist.description;

                            expandedPlaylist = this.expander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                        } else {
                            expandedPlaylist = null;
                        }
                    } else {
                        expandedPlaylist = null;
                    }
                } else {
                    expandedPlaylist = null;
                }

                // A cancel during addTracks or build ends with CANCELLED_EXPANDING, even if a
                // playlist was built.
                if ((this.expander != null) && this.expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistIdFailed);
                    return;
                }

                if (expandedPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);

                    // The audio service receives the expanded playlist before the broadcast goes
                    // out.
                    AudioService.onPlaylistExpanded(expandedPlaylist);

                    // Send the broadcast of playlist expanded
                    if (null != expandedPlaylist) {
                        loadBroadcastIntent = new Intent();
                        loadBroadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        loadBroadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Made current before the broadcast is sent, so receivers and a following
                        // save see the expanded playlist.
                        setCurrentPlaylist(expandedPlaylist);
                        loadBroadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, expandedPlaylist.id);
                        broadcastManager.sendBroadcast(loadBroadcastIntent);
                    }

                    if (saveAfterExpanding && (expandedPlaylist != null)) {
                        // Runs in the same worker call, so the status moves from EXPANDED to
                        // SAVING and then to SAVED or ERROR_SAVING, each outcome sending its own
                        // broadcast.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistIdFailed);
                    return;
                }
            } else if (ACTION_SAVE.equals(actionString)) {
                setStatus(PlaylistStatus.SAVING);

                filename = intent.getStringExtra(EXTRA_KEY_FILENAME);
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(actionString)) {
                // Nothing here, since the cancellation is handled by the onStartCommand
            }
        }
    }

    /**
     * A cancel request stops any loading or expanding in progress and stops the service.
     * @param intent
     * @param flags
     * @param startId
     * @return the result of super.onStartCommand
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, ahead of the queue, so a cancel reaches
        // a running load or expand instead of waiting behind it.
        if (intent != null) {
            final String actionString = intent.getAction();
            if (ACTION_CANCEL.equals(actionString)) {
                this.cancelled = true;
                if (this.store != null) this.store.state = Playlist.PlaylistStore.State.CANCELLED;
                if (this.expander != null) this.expander.cancel();
                stopSelf();
            }
        }
        // The cancel intent is still passed to super and queued, and it reaches onHandleIntent,
        // where it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Writes through a new store that replaces the field, so onDestroy sees SAVING and lets the
     * write finish. A null playlist, a null or empty name, or a write failure ends in ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if ((null !=playlist) && (null != filename) && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            this.store = new Playlist.PlaylistStore(playlist);
            if (this.store != null) {
                try {
                    this.store.write(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;
                } catch (final IOException e) {
                    // eat it, and fall through
                    e.printStackTrace();
                }
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    private void broadcastPlaylistSaved(String filename) {

        // Send the local broadcast of playlist saved
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_KEY_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Both identifying extras are optional, so a receiver may get either one, both or neither. The
     * status comes from the field, not from an argument.
     */
    private void broadcastError(final String srcPlaylistFilename, final String playlistId) {
        // local broadcast carrying the current status
        final Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT); // Add the default category
        broadcastIntent.putExtra(EXTRA_KEY_STATUS, status.name());
        if (srcPlaylistFilename != null) {
            broadcastIntent.putExtra(EXTRA_KEY_FILENAME, srcPlaylistFilename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_KEY_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
}
