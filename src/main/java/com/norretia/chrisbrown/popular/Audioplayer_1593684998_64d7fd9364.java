package com.norretia.chrisbrown.popular;

import android.Manifest;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * An activity that shows the contents of its assigned playlist and allows the
 * user to control playback of tracks.
 */
public class Audioplayer_1593684998_64d7fd9364 extends AndromoActivity implements View.OnClickListener, PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener {

    // Request codes for permission requests
    private static final int REQUEST_CODE_SET_RINGTONE = 1;
    /**
     * These join the ringtone code above; each one is a permission request code, a value of
     * pendingRequestCode, and the key that setSoundWithPermission and onRequestPermissionsResult
     * switch on to pick the RingtoneManager type.
     */
    private static final int REQUEST_CODE_SET_NOTIFICATION = 2;
    private static final int REQUEST_CODE_SET_ALARM = 3;
    /**
     * Passed to startActivityForResult for the system write-settings screen and matched in
     * onActivityResult; it stays apart from the codes 1 to 3 so the two result paths are never
     * confused.
     */
    private static final int REQUEST_CODE_WRITE_SETTINGS = 50;

    // Dialog ids
    private static final int DIALOG_SHOW_TRACK_INFO = 2;
    /**
     * Managed dialog ids for showDialog and removeDialog: the progress dialog (3) starts the info
     * fetch in onPrepareDialog, and the result dialog (2) is filled from the trackInfo fields once
     * the fetch finishes.
     */
    private static final int DIALOG_GETTING_TRACK_INFO = 3;

    private static boolean firstStart = true;

    /**
     * Reference used to access parent activity in the navigation hierarchy.
     */
    private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

    /**
     * Set to -1 to mean unset; onCreate replaces it with the default station id, which the share
     * actions use for their fallback text.
     */
    int stationId = -1;

    /**
     * The last pending request code for a permission or external activity (such as settings).
     */
    private int pendingRequestCode = -1;

    /**
     * Index of track to be operated on by pending requests
     */
    private int pendingTrack = -1;

    /**
     * The player mode read from the podcast preferences.
     */
    private PlayerMode sourceType = PlayerMode.STREAM;

    /**
     * A {@link Toast} instance held by this class.
     */
    private Toast toast = null;

    /**
     * Background color of the music controls, taken from the toolbar swatch.
     */
    private int toolbarColor;

    /**
     * Color for button icons etc when active
     */
    private int activeColor = -536870913;

    /**
     * Color for button icons etc when disabled
     */
    private int inactiveColor = -536870913;

    /**
     * A {@link RecyclerView} for displaying a list of audio files.
     */
    protected RecyclerView recyclerView;

    /**
     * A {@link LinearLayoutManager} for managing the layout of the list.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * Keeps track of whether the service is currently bound to this activity.
     */
    private boolean serviceBound = false;

    /**
     * Keeps track of whether a bind to the service has been requested.
     */
    private boolean bindPending = false;

    /**
     * The instance of {@link AudioService} that we use to control audio playback.
     */
    private AudioService audioService;

    /**
     * The instance of {@link AudioCacheService} that we use to cache audio files to local storage.
     */
    private AudioCacheService cacheService;

    /**
     * Keeps track of whether the cache service is currently bound to this activity.
     */
    private boolean cacheServiceBound;

    /**
     * The receiver that we use to listen for playback state changes.
     */
    private AudioServiceReceiver audioReceiver;

    /**
     * The receiver that we use to listen for ringtone settings changes.
     */
    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * The receiver that we use to listen for playlist manager changes.
     */
    private PlaylistManagerReceiver playlistReceiver;

    /**
     * The playlist shown in the list. It starts null and is replaced by the audio service's
     * equivalent instance when the service connects, or by the manager's playlist when a load or
     * expansion finishes, which is why most callers test it for null.
     */
    private Playlist playlist;

    /**
     * Cleared when the cache service disconnects.
     */
    private PendingLoad pendingLoad;

    /**
     * A {@link LocalBroadcastManager} for handling in-app broadcasts.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * The play button of the player.
     */
    private ImageButton playButton;

    /**
     * The pause button of the player.
     */
    private ImageButton pauseButton;

    /**
     * If set, this is the index of the track we want to auto play when the playlist is loaded.
     */
    private int autoPlayTrack = -1;

    /**
     * Saves the current track title, or other status/error message.
     */
    private String statusText;

    /**
     * The {@link SeekBar} we use to show and change the current playback position.
     */
    private SeekBar seekBar;

    /**
     * The {@link TextView} we use to show the current track time.
     */
    private TextView currentTimeView;

    /**
     * The {@link TextView} we use to show the total track time.
     */
    private TextView totalTimeView;

    /**
     * The {@link TextView} we use to show the track title.
     */
    private TextView titleView;

    /**
     * The {@link MenuItem} for the refresh action, or null if there is no such item.
     */
    private MenuItem refreshMenuItem;

    /**
     * Whether the progress indicator is to start once the refresh action is ready.
     */
    private boolean startProgressWhenReady;

    /**
     * Set to true when the refresh action should be in the options menu.
     */
    private boolean refreshAction;

    /**
     * Set to true to play the first track once the service is connected.
     */
    private boolean needsRefresh;

    /**
     * Set to true when the playlist can be expanded.
     */
    private boolean playlistExpandable;

    /**
     * Set to true when the config has been retained.
     */
    private boolean configRetained;

    // Context menu and share options
    private boolean ringtoneMenuEnabled = true;
    /**
     * Each of these flags adds one entry in onCreateTrackContextMenu and is checked again in
     * onContextItemSelected; shareActionEnabled instead decides whether the toolbar share item is
     * kept in onCreateOptionsMenu.
     */
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareActionEnabled = true;

    /**
     * Set to true when the current time view should be visible (used only in blinking animation).
     */
    private boolean timeVisible = false;

    /**
     * A {@link Handler} for use by the various UI elements.
     */
    private final Handler uiHandler = new Handler();

    /**
     * The current screen rotation, or -1 when not set.
     */
    private int lastRotation = -1;

    /**
     * An {@link PlaylistCacheTask} instance we use to determine what is in the cache.
     */
    private PlaylistCacheTask cacheTask;

    /**
     * The content view of the track info dialog, inflated in onCreateDialog. onPrepareDialog fills
     * it and onSaveInstanceState reads its scroll offset; it stays null until that dialog is first
     * created.
     */
    private View trackInfoView;

    /**
     * Track info if we are currently showing the dialog.
     */
    boolean showingTrackInfo;
    /**
     * Scroll offset of the description area, saved across recreation and restored by a posted
     * scrollTo; showTrackInfo resets it to 0 for every freshly fetched result.
     */
    int trackInfoScrollY;
    /**
     * These strings are filled by setTrackInfo and saved and restored through the instance state
     * bundle, so the info dialog can be rebuilt with the same text after a configuration change.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched; non-null means a fetch is in progress. It is saved in
     * the bundle, and onCreate then treats the screen as getting track info, which forces a fresh
     * playlist load.
     */
    AudioItem pendingItem;
    /**
     * The running info task; it is cancelled when the progress dialog is cancelled and in
     * onDestroy, and cleared by showTrackInfo once a result arrives.
     */
    TrackInfoTask infoTask;
    /**
     * Uri of the last live stream whose info came back as the shared empty result, so the same
     * stream is not asked again. Declared volatile, so a write made on one thread is seen by the
     * others.
     */
    volatile String lastBadHtml;

    /**
     * The {@link ServiceConnection} object we use to bind/unbind to/from the audio service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        // On connection the service is taken from the binder and the UI refreshed, then the
        // playlists are reconciled: an equivalent non-empty playlist in the service replaces ours,
        // so the list shows the service's index and state, otherwise the service is given ours.
        // Last, a pending auto-play track from the launch intent, or track 0 when needsRefresh is
        // set, is started.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Store a reference to the service so we can tell it what to do
            ServiceBinder binder = (ServiceBinder) service;
            // The binder's reference can yield null, which is why every later use of audioService
            // in this method is guarded.
            audioService = (AudioService) binder.service.get();
            serviceBound = true;
            updatePlayerUi();

            // A connection made while our playlist is paused restarts the blink, because no Paused
            // broadcast will arrive to start it.
            if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }
            if (playlist != null && audioService != null) {
                Playlist audioServicePlaylist = audioService.getPlaylist();
                // A service playlist with no items is treated like no playlist at all, so ours is
                // handed over in that case.
                if ((audioServicePlaylist != null) && (audioServicePlaylist.getSize() != 0)) {
                    if (playlist.isSamePlaylist(audioServicePlaylist)) {
                        // Audio service has an equivalent of the user's playlist, so use it in preference to ours.
                        playlist = audioServicePlaylist;
                        // A zero retry count and auto start switched off go with every playlist
                        // handoff in this class, so the service begins the new playlist without
                        // carrying over retries or starting on its own.
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        // The adapter is pointed at the service's instance so the rows show the
                        // service's current track, not our stale copy.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioServicePlaylist);
                        }
                    }
                }
                else {
                    // Audio service has no playlist.  Assign it ours
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }
                // An auto-play track from the intent wins over needsRefresh, and both are cleared,
                // so one connection starts at most one track; for example AutoPlayTrack 3 plays
                // index 3 and resets autoPlayTrack to -1.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    needsRefresh = false;
                }
                else if (needsRefresh) {
                    playTrackAt(0);
                    needsRefresh = false;
                }
            }

            // Update indicator icons.
            updateModeIndicators();
        }

        // Only the bound flag is cleared; the audioService reference stays until onDestroy, and
        // playTrackAt rebinds when it finds the flag false.
        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            serviceBound = false;
        }
    };

    /**
     * The {@link ServiceConnection} object we use to bind/unbind to/from the cache service.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // After binding, the shared cache file is merged into the service and then this activity's
        // own cache file is made current, so cache lookups for this playlist use that file.
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // Store a reference to the service so we can tell it what to do
            ServiceBinder binder = (ServiceBinder) service;
            cacheService = (AudioCacheService) binder.service.get();
            cacheServiceBound = true;
            cacheService.mergeCacheFile("audio_cache.dat");
            cacheService.setCurrentFile("Audioplayer_1593684998_64d7fd9364_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // Losing the cache service also drops any pending load, which depended on it.
            cacheServiceBound = false;
            pendingLoad = null;
        }
    };

    /**
     * An instance of {@link BlinkScheduler} for blinking the current time.
     */
    private BlinkScheduler timeBlinker = new BlinkScheduler(new Runnable() {
        // Each tick flips the time label; timeVisible starts false, so the first tick hides the
        // label, the second shows it, and so on until stopTimeBlink forces it visible.
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(timeVisible ? View.VISIBLE : View.INVISIBLE);
                timeVisible = !timeVisible;
            }
        }
    });

    /**
     * A {@link Runnable} that we use to update current playback position,
     * and which will reschedule itself if playback is still active.
     */
    private Runnable progressUpdater = new Runnable() {
        // Reads the service position into the seek bar and time label, showing 0:00 when the
        // service reports -1. It posts itself again every 1000 ms only while the service is
        // playing, so a pause or stop ends the loop until updatePlayerUi starts it again.
        @Override
        public void run() {
            if (Audioplayer_1593684998_64d7fd9364.this.audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTimeText(TimeFormatter.format(position));
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    if (Audioplayer_1593684998_64d7fd9364.this.audioService.isPlaying()) {
                        seekBar.postDelayed(Audioplayer_1593684998_64d7fd9364.this.progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Gets the name of the activity for Analytics.
     * @return A {@code String} containing the activity name.
     */
    @Override
    protected String getActivityTitleForAnalytics() {
        // The analytics title is the same string resource used for the toolbar title.
        return getString(R.string.Audioplayer_1593684998_64d7fd9364_activity_title);
    }

    /**
     * Gets the activity type for Analytics.
     * @return A {@code String} containing the activity type.
     */
    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    /**
     * Returns true if we are to use our own Toolbar instead of the action bar.
     * @return True if we are to use our own Toolbar instead of the action bar.
     */
    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Returns an array of class names for this activity's possible parent activities.
     * @return An array of class names for this activity's possible parent activities.
     */
    @Override
    public String[] getParentClassNamesArray() {
        // Possible parents come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Returns true if this activity handles custom colors programmatically.
     * @return True if this activity handles custom colors programatically.
     */
    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Returns true if the current activity is a detail activity.
     * @return True if the current activity is a detail activity.
     */
    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * A {@link BroadcastReceiver} we use to track audio service progress.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        /**
         * Every broadcast is ignored unless this activity's playlist is the one loaded in the
         * service, so events from another player leave this screen alone. The action then selects
         * one branch, and each branch returns.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norretia.chrisbrown.popular.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.STATE");
                int playerType = intent.getIntExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);

                // Enum valueOf throws if the STATE extra is missing or names no constant, so the
                // service must send one of the PlaybackState names.
                AudioService.PlaybackState currentState = AudioService.PlaybackState.valueOf(state);

                switch (currentState) {
                    // While preparing, the pause button shows at once and the position is reset to
                    // 0:00 before any audio plays.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audioplayer_1593684998_64d7fd9364.this.setCurrentTimeText("0:00");
                        break;
                    case Playing:
                        updatePlayerUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;
                    // Paused keeps the play button and blinks the time to mark the paused
                    // position.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startTimeBlink();
                        break;
                    // The seek bar may have been cleared in onStop, so it is looked up again
                    // before being reset.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        Audioplayer_1593684998_64d7fd9364.this.setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopTimeBlink();

                        // Clear the title of the track
                        if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    default:
                        break;
                }

                // Any state change redraws the whole list so row indicators match the new state;
                // recyclerView is set in onCreate.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                return;
            }

            // The SEEK_POSITION extra defaults to 0 and uses the same units as the seek bar, whose
            // max comes from the service duration.
            if ("com.norretia.chrisbrown.popular.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.norretia.chrisbrown.popular.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    Audioplayer_1593684998_64d7fd9364.this.setCurrentTimeText(TimeFormatter.format(seekPosition));
                }
                return;
            }

            // A null or empty text shows the "no track" placeholder; any other text is blanked
            // while the service is stopped, unless the placeholder is already shown.
            if ("com.norretia.chrisbrown.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.NOW_PLAYING_TEXT");
                if ((title == null) || (title.length() == 0)) {
                    title = Audioplayer_1593684998_64d7fd9364.this.getString(R.string.no_track);
                } else if ((audioService != null) && (audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)) {
                    // Clear the title once the track has stopped
                    if ((statusText != null) && !statusText.equals(getString(R.string.no_track))) {
                        title = "";
                    }
                }

                setTrackTitle(title);
                return;
            }

            // Track changes take no action here; the state broadcasts that follow refresh the
            // screen.
            if ("com.norretia.chrisbrown.popular.broadcast.TRACK_CHANGED".equals(action)) {
                return;
            }

            // An error message goes into the title slot, and since setTrackTitle stores it in
            // statusText it survives recreation.
            if ("com.norretia.chrisbrown.popular.broadcast.ERROR".equals(action)) {
                String message = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.ERROR_MESSAGE");
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * The {@link BroadcastReceiver} object we use to trap broadcasts from the
     * SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        /**
         * Both registered actions are matched and return without further work.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
                return;
            }

            if ("com.norretia.chrisbrown.popular.SetRingtoneService.ERROR".equals(action)) {
                return;
            }
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * The {@link BroadcastReceiver} object we use to trap broadcasts from the
     * playlist manager that let us know that we have loaded the playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * PLAYLIST_LOADED: resetPlayer is worked out against the old playlist before it is
         * replaced, so the service gets the new one only if it held nothing or held ours. The
         * repeat and shuffle modes are read first as well, so the loaded playlist takes on the
         * current modes.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                boolean resetPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1593684998_64d7fd9364_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    // mergePlaylist may itself give the playlist to the service, keeping the
                    // service's current track when the playlists are equivalent.
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    // The loaded playlist is saved back right away through the manager; the
                    // expansion path does not do this, because its request already asks the
                    // manager to save after expanding.
                    savePlaylist();

                    if (resetPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    updatePlayerUi();
                    if (audioService != null && isPlayingCurrentPlaylist() && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
                return;
            }

            // PLAYLIST_NOT_LOADED means the manager had no usable saved playlist, so it is rebuilt
            // from the resource arrays and the refresh spinner is shown.
            if ("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // We need to expand the playlist
                expandPlaylist();
                return;
            }

            // PLAYLIST_EXPANDED follows the loaded path without the save, and it stops the spinner
            // whether or not a playlist came back.
            if ("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean resetPlayer = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                Playlist loadedPlaylist = Audioplayer_1593684998_64d7fd9364_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;
                    mergePlaylist(playlist);
                    refreshTrackList();
                    updateModeIndicators();

                    if (resetPlayer) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                    updatePlayerUi();
                }
                hideRefreshAction();
                return;
            }

            if ("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                return;
            }

            // The STATUS extra must name a PlaylistStatus constant or valueOf throws; only
            // ERROR_EXPANDING stops the spinner, and other errors leave it as it is.
            if ("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusCode = intent.getStringExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.STATUS");
                if (statusCode != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusCode);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Show the refresh action progress.
     */
    private void showRefreshAction() {
        // When the menu item does not exist yet, startProgressWhenReady records the request;
        // onCreateOptionsMenu starts the animation once the item is created.
        boolean startProgress = true;
        if (refreshMenuItem != null) {
            // The action view replaces the refresh icon with the progress layout, and the pending
            // flag is cleared because the request is now on screen.
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgress = false;
        }
        startProgressWhenReady = startProgress;
    }

    /**
     * Hide the refresh action progress.
     */
    private void hideRefreshAction() {
        // Clearing startProgressWhenReady as well stops a recreated menu from restarting the
        // spinner.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Called to initiate activity creation.
     * @param bundle A {@link Bundle} with previously saved state, or null.
     */
    @Override
    public void onCreate(Bundle bundle) {
        // The broadcast manager must exist before onStart registers the receivers.
        super.onCreate(bundle);

        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the title
        setToolbarTitle(R.string.Audioplayer_1593684998_64d7fd9364_activity_title);
        // The music controls are inflated from a ViewStub; with NO_ID the inflated root keeps the
        // id from its own layout, which onToolbarSwatchReady later looks up.
        ViewStub stub = findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View mainView = stub.inflate();
            if (mainView == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Each control is optional in the layout and, when present, routes clicks to onClick.
        playButton = findViewById(R.id.play);
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        pauseButton = findViewById(R.id.pause);
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prev = findViewById(R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }

        ImageButton next = findViewById(R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }

        ImageButton shuffle = findViewById(R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setOnClickListener(this);
        }

        ImageButton repeat = findViewById(R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setOnClickListener(this);
        }

        // Get a reference to the recycler view and configure it
        recyclerView = findViewById(R.id.recycler);
        // The recycler view is required by this screen; several methods use it without a null
        // check.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // The station id is filled in only while still unset.
        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        boolean gettingTrackInfo = false;

        // Restores the track info state, title text, refresh action flags and expandability saved
        // in onSaveInstanceState; keys must match those used there.
        if (bundle != null) {
            showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");
            // A dialog that was showing counts as getting track info, which forces a fresh
            // playlist load below.
            gettingTrackInfo = showingTrackInfo;
            lastBadHtml = bundle.getString("LastBad7Html");
            pendingItem = bundle.getParcelable("GettingTrackInfo");
            if (pendingItem != null) {
                gettingTrackInfo = true;
            }
            trackInfoTitle = bundle.getString("TrackInfoTitle");
            trackInfoAlbum = bundle.getString("TrackInfoAlbum");
            trackInfoArtist = bundle.getString("TrackInfoArtist");
            trackInfoYear = bundle.getString("TrackInfoYear");
            trackInfoShoutcast = bundle.getString("TrackInfoShoutcast");
            trackInfoDescription = bundle.getString("TrackInfoDescription");
            trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);
            statusText = bundle.getString("StatusText");
            // The saved title or status is shown at once, before the service connects and
            // updatePlayerUi can overwrite it.
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
            refreshAction = bundle.getBoolean("NeedRefreshAction");
            playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
        }

        // We need to load the list of files to use
        boolean needsExpandedPlaylist = false;
        // AutoPlayTrack names the track to start once the playlist and service are both ready; -1
        // means none.
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // needsRefresh is cleared here, so this path never asks for track 0 to be played
        // automatically.
        needsRefresh = false;
        // When the manager is not already loading, an expandable playlist is requested from it
        // with an age limit, while a fixed playlist is built straight from the resource arrays.
        if (!Audioplayer_1593684998_64d7fd9364_PlaylistManager.isLoading(this)) {
            // Determine whether this playlist should be expanded
            playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593684998_64d7fd9364_track_types, R.array.Audioplayer_1593684998_64d7fd9364_track_files);

            if (playlistExpandable) {
                needsExpandedPlaylist = true;
                // Keeping the refresh action lets the user re-expand the playlist from the options
                // menu.
                refreshAction = needsExpandedPlaylist;

                // The saved playlist is reloaded once a day, or always while track info is being shown.
                long maxLoadAgeMillis = 86400000L;
                // A zero age limit is passed whenever a track info dialog is showing or loading.
                if (showingTrackInfo || gettingTrackInfo) {
                    maxLoadAgeMillis = 0L;
                }
                loadPlaylist(maxLoadAgeMillis);
            }
            else {
                // The fixed playlist is built from the track files, titles, descriptions and types
                // arrays, with the current shuffle and repeat modes and this class's name as
                // owner.
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                builder.fileKey = "Audioplayer_1593684998_64d7fd9364/playlist_2";
                Playlist.PlaylistBuilder trackBuilder = builder.withResources(
                        this,
                        R.array.Audioplayer_1593684998_64d7fd9364_track_files,
                        R.array.Audioplayer_1593684998_64d7fd9364_track_titles,
                        R.array.Audioplayer_1593684998_64d7fd9364_track_descriptions,
                        R.array.Audioplayer_1593684998_64d7fd9364_track_types
                );
                trackBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                trackBuilder.shuffleMode = currentShuffleMode();
                trackBuilder.repeatMode = currentRepeatMode();
                trackBuilder.ownerClass = getClass().getName();
                playlist = trackBuilder.build();
                // Attaches the list adapter; the service is usually not bound yet, so auto play
                // waits for onServiceConnected.
                refreshTrackList();
            }
        }
        else {
            // While the manager is already loading, a fresh start recomputes the expandable flags,
            // whereas a recreation keeps the values restored from the bundle.
            if (bundle == null) {
                needsExpandedPlaylist = Playlist.isExpandable(this, R.array.Audioplayer_1593684998_64d7fd9364_track_types, R.array.Audioplayer_1593684998_64d7fd9364_track_files);
                refreshAction = needsExpandedPlaylist;
                playlistExpandable = needsExpandedPlaylist;
            }
            // We need to show the refresh indicator
            if (Audioplayer_1593684998_64d7fd9364_PlaylistManager.isExpanding(this)) {
                // If the manager is expanding, the spinner is requested now and appears once the
                // menu exists.
                showRefreshAction();
            }
        }

        // Make the volume control use the music stream type
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Add a content ad
        LinearLayout adLayout = findViewById(R.id.contentAdLayout);
        // The content ad is loaded into its layout slot; onDelayedAdLoad loads it again into the
        // same slot.
        AdManager.loadAd(this, adLayout);

        // Remember our rotation
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // The current rotation is stored in lastRotation.
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            lastRotation = display.getRotation();
        }

        // Apply theme colors to certain widgets
        applyThemeColors(-1);
    }

    /**
     * Called when dialog is created.
     * @param id The id of desired dialog.
     * @return A {@link Dialog}.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        switch (id) {
            // The info dialog keeps its inflated view in trackInfoView; OK and cancel both clear
            // showingTrackInfo so a later recreation does not bring it back.
            case DIALOG_SHOW_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            // The progress dialog is indeterminate. Cancelling it while a task runs cancels the
            // task, drops the pending item and removes the dialog so it is built anew on next use.
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                if (infoTask != null) {
                                    infoTask.cancel(true);
                                    infoTask = null;
                                    pendingItem = null;
                                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                                }
                            }
                        }
                );
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Inflates the options menu.
     * @param menu The options menu.
     * @return The result of the superclass handler.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The share item is shown as an action or removed, depending on shareActionEnabled. The
        // refresh item is kept only when refreshAction is set and is remembered in
        // refreshMenuItem, so a spinner requested before the menu existed starts here.
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        if (refreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, false);
    }

    /**
     * The delayed ad is loaded into the same content ad layout as in onCreate.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Plays the track that was clicked in the list.
     * @param track Index of the clicked track.
     */
    @Override
    public final void onTrackClick(int track) {
        // Negative indexes, such as a click with no valid position, are ignored.
        if (track < 0) {
            return;
        }
        playTrackAt(track);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * Builds the context menu for a track in the list.
     * @param menu The context menu to fill.
     * @param track Index of the track.
     */
    @Override
    public final void onCreateTrackContextMenu(ContextMenu menu, int track) {
        // The group id encodes the action and the item id carries the track index, so
        // onContextItemSelected recovers both: group 6 is info, 1 ringtone, 2 notification sound,
        // 3 alarm, 4 share. Info is offered only for an existing item, and ringtone only on a
        // device with a phone.
        if (playlist != null && playlist.isValidIndex(track)) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, track, Menu.NONE, R.string.audio_context_menu_track_info);
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasPhone()) {
                menu.add(1, track, Menu.NONE, R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, track, Menu.NONE, R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, track, Menu.NONE, R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, track, Menu.NONE, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Runs when a list item's context menu item has been selected.
     * @param item The {@link MenuItem} that was clicked.
     * @return True if the item was handled.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Use the track as an index into the playlist
        int track = item.getItemId();
        // An item id of -1 carries no track, so the item goes to the superclass.
        if (track == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        AudioItem audioItem;
        switch (groupId) {
            // Group 6 stores the item and shows the progress dialog; onPrepareDialog then starts
            // the fetch for pendingItem.
            case 6:
                // Track info
                if (playlist != null) {
                    AudioItem trackItem = playlist.getItem(track);
                    if (trackItem != null) {
                        pendingItem = trackItem;
                        showDialog(DIALOG_GETTING_TRACK_INFO);
                    }
                }
                break;
            // Setting a sound needs write-settings first: if that is granted, the storage
            // permission step runs now, otherwise the settings request runs and onActivityResult
            // resumes the same request.
            case 1:
                // Save to ringtone
                if (ringtoneMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_RINGTONE, track);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_RINGTONE, track);
                    }
                }
                break;
            case 2:
                // Save to notification
                if (notificationMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_NOTIFICATION, track);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_NOTIFICATION, track);
                    }
                }
                break;
            case 3:
                // Save to alarm
                if (alarmMenuEnabled) {
                    if (canWriteSettings()) {
                        setSoundWithPermission(REQUEST_CODE_SET_ALARM, track);
                    } else {
                        requestWriteSettings(REQUEST_CODE_SET_ALARM, track);
                    }
                }
                break;
            // Share describes the item with describeItem, falls back to the station name, and
            // sends plain text through ACTION_SEND; a missing playlist or item shows a toast
            // instead.
            case 4:
                // Share
                if (shareMenuEnabled) {
                    Intent shareIntent = null;

                    if (playlist != null) {
                        AudioItem shareItem = playlist.getItem(track);
                        if (shareItem != null) {
                            String shareWhat = describeItem(shareItem);
                            if (shareWhat.length() == 0) {
                                shareWhat = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareWhat);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;
            // Group 11 downloads a non-live, downloadable track into the cache and plays it when
            // the download completes. The play request is a pending service intent carrying the
            // track index, playlist id, manager prefix, title, and a pending load intent for the
            // saved playlist file, so the service can reload the playlist itself.
            case 11:
                // Download into the cache and play when done
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each pending intent gets its own request code from RequestCodes.next(),
                        // so pending intents with similar contents are not merged into one.
                        int requestCode = RequestCodes.next();
                        Playlist targetPlaylist = playlist;
                        String title = audioItem.title;
                        Intent playIntent = new Intent("com.norretia.chrisbrown.popular.audio.action.PLAY", null, this, AudioService.class);
                        playIntent.putExtra("com.norretia.chrisbrown.popular.extra.TRACK_INDEX", track);
                        playIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
                        if (targetPlaylist != null) {
                            playIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYLIST_ID", targetPlaylist.id);
                        }
                        playIntent.putExtra(
                                "com.norretia.chrisbrown.popular.extra.PLAYLIST_MANAGER_PREFIX",
                                Audioplayer_1593684998_64d7fd9364_PlaylistManager.getPrefsKeyPrefix()
                        );
                        if ((title != null) && !title.isEmpty()) {
                            playIntent.putExtra("com.norretia.chrisbrown.popular.extra.TITLE", title);
                        }
                        Intent loadIntent = Audioplayer_1593684998_64d7fd9364_PlaylistManager.newLoadIntent(
                                this, "Audioplayer_1593684998_64d7fd9364_playlist.json"
                        );
                        playIntent.putExtra(
                                "com.norretia.chrisbrown.popular.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(
                                        this, RequestCodes.next(), loadIntent, 0
                                )
                        );
                        PendingIntent pendingPlay = PendingIntent.getService(
                                this, requestCode, playIntent, 0
                        );
                        // A bound cache service is called directly; otherwise the cache service is
                        // started with a DOWNLOAD intent carrying the uri, the autoplay flag and
                        // the pending play intent.
                        if (pendingPlay != null) {
                            if (cacheService != null) {
                                cacheService.download(audioItem.uri, false, true, pendingPlay);
                            }
                            else {
                                Intent intent = new Intent("com.norretia.chrisbrown.popular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", audioItem.uri);
                                intent.putExtra("com.norretia.chrisbrown.popular.extra.AUTOPLAY", true);
                                intent.putExtra("com.norretia.chrisbrown.popular.extra.AUTOPLAY_INTENT", pendingPlay);
                                startService(intent);
                            }
                            getAnalyticsEvent();
                            getActivityTitleForAnalytics();
                        }
                        else {
                            // A null pending intent means the play request could not be built, so
                            // the user sees an error.
                            Toast.makeText(
                                    this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                }
                break;
            // Group 12 caches the track without autoplay, either through the bound service or by
            // starting it with a DOWNLOAD intent.
            case 12:
                // Download into the cache
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if ((audioItem != null) && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.norretia.chrisbrown.popular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.norretia.chrisbrown.popular.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                        else {
                            cacheService.download(audioItem.uri);
                        }
                    }
                }
                break;
            // Cancelling a download needs the bound cache service; without it the item is left
            // alone.
            case 13:
                // Cancel the download
                if ((playlist != null) && (cacheService != null)) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            // Groups 14 and 15 both just play the selected track.
            case 14:
            case 15:
                playTrackAt(track);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                break;
            // Pause acts only when the service holds our playlist and the track is its current
            // one; otherwise nothing happens.
            case 16:
                // Pause
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            case 17:
                // Stop
                if ((audioService != null) && (playlist != null)) {
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(playerIntent);
                    }
                }
                break;
            // Rewind seeks the service to 0 when the track is current and zeroes the track's
            // stored integer value in the cache; a track that is not current only gets the cache
            // value reset. The list is redrawn only when something was reset.
            case 18:
                // Rewind to the start
                if ((audioService != null) && (playlist != null)) {
                    boolean positionReset = false;
                    if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(track)) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (cacheService != null) {
                            cacheService.setItemIntValue(playlist.getItemUri(track), 0);
                        }
                        positionReset = true;
                    }
                    else if (cacheService != null) {
                        cacheService.setItemIntValue(playlist.getItemUri(track), 0);
                        positionReset = true;
                    }
                    if (positionReset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            // Delete goes through the bound cache service, or starts the service with a DELETE
            // intent when it is not bound.
            case 19:
                // Delete the file from the cache
                if (playlist != null) {
                    audioItem = playlist.getItem(track);
                    if (audioItem != null) {
                        if (cacheService == null) {
                            Intent intent = new Intent("com.norretia.chrisbrown.popular.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                        else {
                            cacheService.deleteCachedFile(audioItem.uri);
                        }
                    }
                }
                break;
            default:
                return super.onContextItemSelected(item);
        }

        // Every handled group reports the item as consumed.
        return true;
    }

    /**
     * A {@link View.OnClickListener} with click support for the button bar controls.
     * @param view The clicked {@link View}.
     */
    @Override
    public void onClick(View view) {
        if (view == null) {
            return;
        }

        int id = view.getId();

        // Play hands our playlist to the service and starts at the playlist's current index, or 0
        // without a playlist; before the service is bound the click does nothing.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;
                Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playerIntent.putExtra("com.norretia.chrisbrown.popular.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                playerIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
                startService(playerIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
            return;
        }

        if (id == R.id.pause) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
            return;
        }

        // Stop is sent in the same way as pause, with the service's stop action.
        if (id == R.id.stop) {
            if (audioService != null) {
                Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
            return;
        }

        // When the service plays our playlist, previous is sent to it; otherwise only the local
        // playlist's index moves back and the list is redrawn, with no playback started.
        if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent playerIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
            else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            return;
        }

        // Next mirrors previous, using a manual advance on the local playlist when the service is
        // playing something else.
        if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent playerIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(playerIntent);
            }
            else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }

            return;
        }

        // Shuffle toggles: SEQUENTIAL becomes SHUFFLE, and any other mode becomes SEQUENTIAL, each
        // with a toast.
        if (id == R.id.indicator_shuffle) {
            if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
            return;
        }

        // Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF, showing a toast for the new
        // mode.
        if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = currentRepeatMode();

            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                    return;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                    return;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    return;
                default:
                    break;
            }
        }
    }

    /**
     * Binds to the audio service and registers the broadcast receivers.
     */
    @Override
    public void onStart() {
        super.onStart();

        // The player mode is read again on every start, so a change made elsewhere is picked up.
        sourceType = PodcastPreferences.getPlayerMode(this);

        // Bind to the playback service so we can talk to it
        if (!serviceBound && !bindPending) {
            bindPending = true;
            Intent audioServiceIntent = new Intent("com.norretia.chrisbrown.popular.audio.action.START", null, this, AudioService.class);
            audioServiceIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
            bindService(audioServiceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        // Keep the player up to date
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norretia.chrisbrown.popular.broadcast.STATE_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.POSITION_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.TRACK_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                broadcastManager.registerReceiver(audioReceiver, filter);
            }
        }

        // Set up the ring/notif/alarm receiver
        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norretia.chrisbrown.popular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        // Set up the playlist manager receiver
        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                broadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        // Usually runs before the service connects, so the screen first shows the idle state.
        updatePlayerUi();
    }

    /**
     * True when the service is connected and holds a playlist equivalent to ours; it does not look
     * at whether audio is actually playing.
     */
    private boolean isPlayingCurrentPlaylist() {
        return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Updates the player indicators.
     */
    private void updatePlayerUi() {
        // The seek bar is looked up on every call because onStop clears it. Without our playlist
        // in the service the controls are reset to idle; otherwise the bar's max, position, time
        // labels and title come from the service, and the progress loop is scheduled while
        // playing.
        seekBar = findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }

        if ((audioService == null) || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTimeText("0:00");
            setTotalTimeText("0:00");
            setTrackTitle(getString(R.string.no_track));
            stopTimeBlink();
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            return;
        }

        seekBar.setEnabled(true);
        if (audioService.hasTrackLoaded()) {
            seekBar.setMax(audioService.getDuration());
            // The service's text replaces the title only when no title is shown or it is the
            // placeholder, so an error message already shown is kept.
            if ((titleView == null) || (statusText == null) || statusText.equals(getString(R.string.no_track))) {
                setTrackTitle(audioService.getNowPlayingText());
            }

            // -1 means the service has no position, which is shown as 0:00 with the bar at the
            // start.
            int position = audioService.getCurrentPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                setCurrentTimeText(TimeFormatter.format(position));
            } else {
                seekBar.setProgress(0);
                setCurrentTimeText("0:00");
            }

            position = audioService.getDuration();
            setTotalTimeText((position != -1) ? TimeFormatter.format(position) : "0:00");

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000L);
            }
        } else {
            seekBar.setProgress(0);
        }

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar arg0) {
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Only user drags seek, so the seek bar updates made in code do not send seeks
                // back to the service; the label still follows the drag when another playlist is
                // playing.
                if (fromUser) {
                    if (audioService != null) {
                        if (isPlayingCurrentPlaylist()) {
                            audioService.seekTo(progress);
                        }

                        Audioplayer_1593684998_64d7fd9364.this.setCurrentTimeText(TimeFormatter.format(progress));
                    }
                }
            }
        });

        updatePlayPauseButtons(audioService.isPlaying());
    }

    /**
     * Sets the state of the play and pause buttons.
     * @param isPlaying Set to true if the play button should be hidden, and the pause button shown.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of the two buttons is visible; pause shows only when playing is requested
        // and our playlist is the service's.
        boolean showPause = false;

        if (isPlaying) {
            if (isPlayingCurrentPlaylist()) {
                showPause = true;
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setVisibility(showPause ? View.GONE : View.VISIBLE);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(showPause ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Sets the displayed total play time.
     * @param value A {@link String} equal to the total track time.
     */
    private void setTotalTimeText(String value) {
        // Lazily looked up and cached; a missing view makes the call do nothing.
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(value);
        }
    }

    /**
     * Sets the displayed current play time.
     * @param value A {@link String} equal to the current track time.
     */
    private void setCurrentTimeText(String value) {
        // Lazily looked up and cached, like the total time view.
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(value);
        }
    }

    /**
     * Sets and remembers the displayed track title or status message.
     * @param text The text to show.
     */
    private void setTrackTitle(String text) {
        // statusText is updated even when no title view exists, so saved state and the placeholder
        // checks stay in step with what would be shown.
        statusText = text;
        if (titleView == null) {
            titleView = findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }

    /**
     * Starts blinking the current time.
     */
    private void startTimeBlink() {
        // Blinking runs until stopTimeBlink; the runnable tolerates a missing time view.
        if (timeBlinker != null) {
            timeBlinker.start();
        }
    }

    /**
     * Stops blinking the current time and leaves it visible.
     */
    private void stopTimeBlink() {
        // Stopping needs the time view so it can be left visible, not stuck on a hidden blink
        // frame.
        if (timeBlinker != null && currentTimeView != null) {
            timeBlinker.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Updates the shuffle and repeat indicator icons.
     */
    private void updateModeIndicators() {
        // Both indicators use the effective modes, so saved preferences win over the playlist's
        // own values.
        updateShuffleIndicator(currentShuffleMode());
        updateRepeatIndicator(currentRepeatMode());
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Cancels a running track info request and drops the service reference.
     */
    @Override
    public void onDestroy() {
        // Cancels the info fetch, stops the blinker and drops the service reference; unbinding has
        // already been done in onStop.
        if (infoTask != null) {
            infoTask.cancel(true);
            infoTask = null;
        }
        pendingItem = null;
        timeBlinker.stop();
        audioService = null;
        super.onDestroy();
    }

    /**
     * Called when an item on the action bar or overflow menu has been selected.
     * @param item The {@link MenuItem} that was selected.
     * @return True if we handled the selection.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        boolean handled = false;
        Intent shareIntent;

        switch (item.getItemId()) {
            // Going to the current track always just shows a toast here.
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The list position is saved before expanding so the rebuilt list can scroll back to
            // it.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share prefers the service's now-playing text, skipping empty text and the
            // placeholder, and appends the item uri when the item allows it; for example text "X"
            // with a shown uri becomes the listening-to text for X, a space, then the uri. Without
            // a loaded track the playlist's current item is described, and the station name is the
            // last fallback.
            case R.id.share:
                String shareWhat = "";
                if ((audioService != null) && audioService.hasTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0) && !title.equals(getString(R.string.no_track))) {
                        shareWhat = getString(R.string.listening_to, title);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if ((currentItem != null) && currentItem.isUrlShown()) {
                        if (shareWhat.length() > 0) {
                            shareWhat += " ";
                        }
                        shareWhat += currentItem.uri;
                    }
                }
                else if (playlist != null) {
                    if (playlist.getCurrentIndex() != -1) {
                        shareWhat = describeItem(playlist.getCurrentItem());
                    }
                }

                if (shareWhat.length() == 0) {
                    shareWhat = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));
                }
                shareIntent = new Intent(Intent.ACTION_SEND);
                shareIntent.setType("text/plain");
                shareIntent.putExtra(Intent.EXTRA_TEXT, shareWhat);
                startActivity(shareIntent);
                handled = true;
                break;
            // The two shuffle cases leave handled false, so the item is also passed to the
            // superclass.
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            // Repeat menu items take effect only when a playlist exists.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;

            // Stop is marked handled even when no service is bound.
            case R.id.stop:
                if (audioService != null) {
                    Intent playerIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(playerIntent);
                }
                handled = true;
                break;
            default:
                break;
        }

        if (handled) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Saves the list position when the activity is paused.
     */
    @Override
    public void onPause() {
        // The list position is saved on every pause, and configRetained is cleared until the next
        // retain.
        super.onPause();
        saveListPosition();
        configRetained = false;
    }

    /**
     * Prepare a {@link Dialog} instance before it is shown.
     * @param id The id of desired dialog.
     * @param dialog The {@link Dialog} to prepare.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            // The fetch depends on the item. A live stream is fetched with LiveStreamInfoTask
            // unless its uri is the last one that gave an empty result, in which case empty info
            // is shown at once. An asset is read through AssetInfoTask from an asset file
            // descriptor, and anything else goes to StreamInfoTask.
            case DIALOG_GETTING_TRACK_INFO:
                final AudioItem item = this.pendingItem;
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        if (isNewBadHtml(item.uri)) {
                            this.pendingItem = item;
                            TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                                @Override
                                public void onTrackInfoReady(DownloadResult result) {
                                    // The result is compared by reference, so only the shared
                                    // empty instance marks the stream as bad.
                                    if (result == DownloadResult.empty()) {
                                        lastBadHtml = item.uri;
                                    }
                                    showTrackInfo(item, result);
                                }
                            };
                            LiveStreamInfoTask liveTask = new LiveStreamInfoTask(listener);
                            infoTask = liveTask;
                            liveTask.execute(new String[]{item.uri});
                            return;
                        }
                        showTrackInfo(item, DownloadResult.empty());
                        return;
                    }
                    this.pendingItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };
                    if (item.isAsset()) {
                        AssetInfoTask assetTask = new AssetInfoTask(listener);
                        infoTask = assetTask;
                        try {
                            String uri = item.uri;
                            String folder = playlist.folder;
                            // For example folder "audio" and uri "a.mp3" give "audio/a.mp3"; a
                            // null or empty folder leaves the uri alone.
                            String path = (folder != null) && !"".equals(folder) ? folder + "/" + uri : uri;
                            assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            infoTask = null;
                            this.pendingItem = null;
                            if (uiHandler != null) {
                                uiHandler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, null);
                                    }
                                });
                            }
                            return;
                        }
                    }
                    StreamInfoTask streamTask = new StreamInfoTask(listener);
                    infoTask = streamTask;
                    streamTask.execute(new String[]{item.uri});
                    return;
                }
                // With no pending item there is nothing to fetch, so the progress dialog is
                // removed in a posted step rather than while it is being prepared.
                if (uiHandler != null) {
                    uiHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    });
                }
                break;
            case DIALOG_SHOW_TRACK_INFO:
                // The dialog is filled only while flagged as showing and after its view exists.
                if (!showingTrackInfo || (trackInfoView == null)) {
                    break;
                }

                TextView textField = trackInfoView.findViewById(R.id.title_text);
                if (textField != null) {
                    // An empty title shows the "track has no title" text.
                    textField.setText((trackInfoTitle != null) && (trackInfoTitle.length() > 0) ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View headingField = trackInfoView.findViewById(R.id.artist_heading);
                View lineField = trackInfoView.findViewById(R.id.artist_line);
                textField = trackInfoView.findViewById(R.id.artist_text);
                // Each section's heading, divider and text are shown together for a non-empty
                // value and hidden together otherwise.
                if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0)) {
                    if (headingField != null) {
                        headingField.setVisibility(View.VISIBLE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoArtist);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingField != null) {
                        headingField.setVisibility(View.GONE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                headingField = trackInfoView.findViewById(R.id.album_heading);
                lineField = trackInfoView.findViewById(R.id.album_line);
                textField = trackInfoView.findViewById(R.id.album_text);
                if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0)) {
                    if (headingField != null) {
                        headingField.setVisibility(View.VISIBLE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoAlbum);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingField != null) {
                        headingField.setVisibility(View.GONE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                headingField = trackInfoView.findViewById(R.id.year_heading);
                lineField = trackInfoView.findViewById(R.id.year_line);
                textField = trackInfoView.findViewById(R.id.year_text);
                if ((trackInfoYear != null) && (trackInfoYear.length() > 0)) {
                    if (headingField != null) {
                        headingField.setVisibility(View.VISIBLE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoYear);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingField != null) {
                        headingField.setVisibility(View.GONE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                headingField = trackInfoView.findViewById(R.id.shoutcast_heading);
                lineField = trackInfoView.findViewById(R.id.shoutcast_line);
                textField = trackInfoView.findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0)) {
                    if (headingField != null) {
                        headingField.setVisibility(View.VISIBLE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoShoutcast);
                        textField.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (headingField != null) {
                        headingField.setVisibility(View.GONE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }
                headingField = trackInfoView.findViewById(R.id.description_heading);
                lineField = trackInfoView.findViewById(R.id.description_line);
                textField = trackInfoView.findViewById(R.id.description_text);
                if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0)) {
                    if (headingField != null) {
                        headingField.setVisibility(View.VISIBLE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.VISIBLE);
                    }
                    if (textField != null) {
                        textField.setText(trackInfoDescription);
                        textField.setVisibility(View.VISIBLE);
                        // The saved scroll offset is applied in a posted step, after the dialog
                        // has laid out its text.
                        final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, Audioplayer_1593684998_64d7fd9364.this.trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (headingField != null) {
                        headingField.setVisibility(View.GONE);
                    }
                    if (lineField != null) {
                        lineField.setVisibility(View.GONE);
                    }
                    if (textField != null) {
                        textField.setVisibility(View.GONE);
                    }
                }

                break;
            default:
                break;
        }
    }

    /**
     * Prepares the options menu for display.
     * @param menu The options menu as last shown or first initialized by onCreateOptionsMenu().
     * @return The result of the superclass handler.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The submenu items for the current shuffle and repeat modes are checked each time the
        // menu is shown.
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.ShuffleMode shuffleMode = currentShuffleMode();
                menuItem = subMenu.findItem((shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu subMenu = menuItem.getSubMenu();
            if (subMenu != null) {
                Playlist.RepeatMode repeatMode = currentRepeatMode();
                int repeatModeMenuItemId;

                // Any repeat mode other than ONE_TRACK and ALL_TRACKS checks the off item.
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatModeMenuItemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatModeMenuItemId = R.id.repeat_mode_all;
                        break;
                    default:
                        repeatModeMenuItemId = R.id.repeat_mode_off;
                        break;
                }

                menuItem = subMenu.findItem(repeatModeMenuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Handles a permission grant response.
     * @param requestCode The request code originally provided to requestPermissions().
     * @param permissions The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked. Pending state is cleared after every result,
        // including denials and codes passed to the superclass.
        switch (requestCode) {
            case REQUEST_CODE_SET_RINGTONE:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case REQUEST_CODE_SET_NOTIFICATION:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case REQUEST_CODE_SET_ALARM:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingTrack = -1;
    }

    /**
     * Expands or reloads an expandable playlist when the activity restarts.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        // When an expandable playlist restarts, ads are resumed and the manager's stored status
        // decides the work: EXPANDED expands again, SAVED loads with a one-day age limit, and any
        // other status does nothing.
        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1593684998_64d7fd9364_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks that the configuration is being retained.
     * @return The superclass's retained object.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks that a configuration retain is in progress; onPause clears the flag again.
        configRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the track info and player state.
     * @param bundle Bundle to receive saved data.
     */
    @Override
    public void onSaveInstanceState(Bundle bundle) {
        // The dialog's scroll offset is read only while the info dialog is showing; otherwise the
        // last stored value is saved.
        super.onSaveInstanceState(bundle);
        if (pendingItem != null) {
            bundle.putParcelable("GettingTrackInfo", pendingItem);
        }
        bundle.putString("LastBad7Html", lastBadHtml);
        bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && (trackInfoView != null)) {
            View scroller = trackInfoView.findViewById(R.id.scrollview);
            if (scroller != null) {
                trackInfoScrollY = scroller.getScrollY();
                bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        bundle.putString("TrackInfoTitle", trackInfoTitle);
        bundle.putString("TrackInfoAlbum", trackInfoAlbum);
        bundle.putString("TrackInfoArtist", trackInfoArtist);
        bundle.putString("TrackInfoYear", trackInfoYear);
        bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
        bundle.putString("TrackInfoDescription", trackInfoDescription);
        bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        bundle.putBoolean("NeedRefreshAction", refreshAction);
        bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
        bundle.putString("StatusText", statusText);
    }

    /**
     * Saves the playlist, unbinds from the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        // An expandable playlist is saved unless the manager is already saving. The cache task is
        // cancelled, the service unbound, the receivers unregistered, and view references dropped
        // so they are looked up again after restart.
        super.onStop();
        if (playlistExpandable) {
            if (!Audioplayer_1593684998_64d7fd9364_PlaylistManager.isSaving(this)) {
                savePlaylist();
            }
        }

        // Cancel the playlist cache task if it is running
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the playback service
        if (serviceBound || bindPending) {
            // Unbinding also runs when only a bind is pending, and both flags are reset so the
            // next onStart binds again.
            unbindService(playerConnection);
            serviceBound = false;
            bindPending = false;
        }

        // Clean up broadcast receivers
        if (audioReceiver != null) {
            broadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;

        hideRefreshAction();
    }

    /**
     * Applies the toolbar swatch colors to the music controls.
     * @param accentColor The swatch background color, or -1 if none.
     * @param textColor The swatch text color.
     */
    @Override
    protected void onToolbarSwatchReady(int accentColor, int textColor) {
        // -1 means the swatch has no color, so only the text colors are applied.
        if (accentColor != -1) {
            toolbarColor = accentColor;
            LinearLayout mainView = findViewById(R.id.music_controls);
            if (mainView != null) {
                mainView.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(textColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Returns true if the parent activity can be reached.
     * @return True if the parent activity can be reached.
     */
    @Override
    protected boolean isParentReachable() {
        // Reachability is checked against the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    /**
     * Starts the service that sets up the specified sound.
     * @param trackIndex Index of track for which to set a ringtone.
     * @param ringtoneType One of the RingtoneManager.TYPE_ values
     */
    private void startSetRingtone(int trackIndex, int ringtoneType) {
        // Checks run in order: mounted external storage, a playlist, a valid index, a non-live
        // item, and a phone when a ringtone is asked for; only then is the set-ringtone service
        // started with the item, the playlist folder and the sound type.
        if (!isExternalStorageMounted()) {
            String soundTypeName = getSoundTypeName(ringtoneType);
            Toast.makeText(
                    this, getString(R.string.unable_to_set_no_external_storage, soundTypeName),
                    Toast.LENGTH_LONG
            ).show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = null;
            if (playlist.isValidIndex(trackIndex)) {
                audioItem = playlist.getItem(trackIndex);
            }
            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(
                            this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(ringtoneType)),
                            Toast.LENGTH_LONG
                    ).show();
                }
                else if (!hasPhone() && (ringtoneType == RingtoneManager.TYPE_RINGTONE)) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                }
                else {
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(intent);
                }
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Gets the name of the sound type.
     * @param type One of the RingtoneManager.TYPE_ values
     * @return The name of the sound, suitable for display.
     */
    private String getSoundTypeName(int type) {
        // Only the three RingtoneManager types are accepted; any other value throws
        // IllegalArgumentException.
        int nameId;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                nameId = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                nameId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                nameId = R.string.alarm_sound;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(nameId);
    }

    /**
     * Shows a dialog with a permission request message.
     * @param message The message to display in the dialog.
     * @param clickListener The listener to call when either of the positive or negative buttons is clicked.
     * @param cancelListener The listener to call when the dialog is canceled.
     */
    private void showPermissionDialog(String message, final DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The same click listener serves both buttons, so callers switch on the button it reports.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message).setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener);
        builder.create().show();
    }

    /**
     * Shows a short toast with the given message.
     * @param message The message, ignored when empty.
     */
    private void showToast(String message) {
        // One Toast is reused with new text, so rapid messages update it in place; null or empty
        // messages are ignored.
        if ((message != null) && (message.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * An {@link AsyncTask} that brings the cache state of the playlist's items up to date.
     */
    final class PlaylistCacheTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Runs in the background to find out if the cached items in the playlist are still in the cache.
         * @param params Parameters, if any.
         * @return True if any cache entry was changed.
         */
        @Override
        protected Boolean doInBackground(Void... params) {
            // Brings cache records in line with storage: an enabled record whose file is missing,
            // or with caching off, is disabled, and a disabled DOWNLOADED record is re-enabled
            // when its file exists or reset to NONE otherwise. With a service bound it also queues
            // downloads, stops stale playing marks and marks the current track's live state. The
            // loops stop as soon as the task is cancelled.
            boolean changedCache = false;

            if ((playlist != null) && (cacheService != null)) {
                boolean cacheEnabled = CachePreferences.isCacheEnabled();
                boolean wifiOnly = CachePreferences.isWifiOnly();
                if (audioService != null) {
                    boolean isPlaylistTheAudioServicePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    // When the service plays another playlist, an empty item is used for the
                    // comparisons below.
                    AudioItem currentItem = (isPlaylistTheAudioServicePlaylist) ? audioService.getCurrentItem() : AudioItem.empty();
                    int numberOfFiles = playlist.getSize();
                    for (int i = 0; (i < numberOfFiles) && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem != null) {
                            String uriString = trackItem.uri;
                            boolean isTrackTheAudioServiceTrack = trackItem.isSameTrack(currentItem);
                            if (cacheService.isCached(uriString)) {
                                CacheItem cacheItem = cacheService.getItem(uriString);
                                if (cacheItem.enabled) {
                                    // With caching switched off, fileExists is false, so enabled
                                    // records are disabled even when their file is still present.
                                    boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (!fileExists) {
                                        cacheService.setItemEnabled(uriString, false);
                                        changedCache = true;
                                    }
                                }
                                else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                    if (fileExists) {
                                        cacheService.setItemEnabled(uriString, true);
                                    }
                                    else {
                                        cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                    }
                                    changedCache = true;
                                }

                                // This state was read before the updates above, so a record just
                                // reset to NONE is still judged by its old state here.
                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Under the Wi-Fi-only setting, queued downloadable non-live
                                // tracks are asked to download again.
                                if (wifiOnly && (cacheState == CacheItem.CacheState.QUEUED)) {
                                    if (trackItem.isDownloadable() && !trackItem.type.isLiveStream()) {
                                        cacheService.download(trackItem.uri);
                                    }
                                }
                                else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
                                    // A record still marked playing or streaming that is not the
                                    // service's current track of our playlist is set to STOPPED.
                                    if (!isPlaylistTheAudioServicePlaylist || !isTrackTheAudioServiceTrack) {
                                        cacheService.setItemStatus(uriString, CacheItem.CacheState.STOPPED);
                                        changedCache = true;
                                    }
                                }
                            }
                            // The service's current track is marked STREAMING or PLAYING while
                            // playing, depending on streaming, or PAUSED while paused.
                            if (isPlaylistTheAudioServicePlaylist) {
                                if (isTrackTheAudioServiceTrack) {
                                    if (audioService.isPlaying()) {
                                        if (audioService.isStreaming()) {
                                            cacheService.setItemStatus(uriString, CacheItem.CacheState.STREAMING);
                                        }
                                        else {
                                            cacheService.setItemStatus(uriString, CacheItem.CacheState.PLAYING);
                                        }
                                        changedCache = true;
                                    }
                                    else if (audioService.isPaused()) {
                                        cacheService.setItemStatus(uriString, CacheItem.CacheState.PAUSED);
                                        changedCache = true;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    int numberOfFiles = playlist.getSize();
                    for (int i = 0; (i < numberOfFiles) && !isCancelled(); i++) {
                        AudioItem trackItem = playlist.getItem(i);
                        if (trackItem == null) {
                            continue;
                        }
                        String uriString = trackItem.uri;
                        if (cacheService.isCached(uriString)) {
                            CacheItem cacheItem = cacheService.getItem(uriString);
                            if (cacheItem.enabled) {
                                boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                if (!fileExists) {
                                    cacheService.setItemEnabled(uriString, false);
                                    changedCache = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean fileExists = cacheEnabled && cachedFileExists(cacheItem.fileName);
                                if (fileExists) {
                                    cacheService.setItemEnabled(uriString, true);
                                }
                                else {
                                    cacheService.setItemStatus(uriString, CacheItem.CacheState.NONE);
                                }
                                changedCache = true;
                            }
                        }
                    }
                }
            }

            return changedCache;
        }

        @Override
        protected void onCancelled() {
        }

        /**
         * Refreshes the list when the cache state has changed.
         * @param result True if any cache entry was changed.
         */
        @Override
        protected void onPostExecute(Boolean result) {
            // The list is redrawn only when a record changed and the task was not cancelled.
            if (!isCancelled() && result && (recyclerView != null)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Checks whether a cached file exists on storage.
     * @param fileName The cached file name.
     * @return True if the file exists.
     */
    private boolean cachedFileExists(String fileName) {
        // False for a missing service or an empty name; otherwise the file path comes from the
        // cache service and is tested on disk.
        return (cacheService != null) && (fileName != null) && (fileName.length() > 0)
                && new File(cacheService.getFilePath(fileName)).exists();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * Returns a "listening to" string describing the supplied AudioItem for sharing.
     * @param audioItem The item to describe.
     * @return The string describing the audio item.
     */
    String describeItem(AudioItem audioItem) {
        // Builds the text from title and details: title "T" with artist "A" and year "Y" gives "T
        // (A, Y)", album "B" alone gives "T (B)", and no details gives "T". A shown uri is
        // appended after a space. Without a title, the uri is used; the result always goes through
        // the listening-to format.
        String shareWhat = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if ((title != null) && (title.length() > 0)) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                if (hasArtist || hasAlbum || hasYear) {
                    String text = title + " (";
                    if (hasArtist) {
                        text = text + artist;
                        if (hasAlbum) {
                            text = text + ", " + album;
                        }
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    else if (!hasAlbum) {
                        if (hasYear) {
                            text = text + year;
                        }
                    }
                    else {
                        text = text + album;
                        if (hasYear) {
                            text = text + ", " + year;
                        }
                    }
                    title = text + ")";
                }
                shareWhat = audioItem.isUrlShown() ? ((title.length() > 0) ? title + " " : title) + audioItem.uri : title;
            }
            else {
                String uri = audioItem.uri;
                if ((uri != null) && (uri.length() > 0)) {
                    shareWhat = audioItem.uri;
                }
            }
        }

        return getString(R.string.listening_to, shareWhat);
    }

    /**
     * Both our playlist and the service's take the new mode. Ours is reshuffled on every SHUFFLE,
     * while the service's is reshuffled only when its order differs from ours, so an instance that
     * is both stays shuffled once. The mode name is written with commit under PLAYLIST_MODE.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist audioPlaylist = (audioService != null) ? audioService.getPlaylist() : null;
        if (audioPlaylist != null) {
            audioPlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                if ((playlist == null) || !audioPlaylist.hasSameOrder(playlist)) {
                    audioPlaylist.shuffle();
                }
            }
        }
        updateShuffleIndicator(shuffleMode);
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * SHUFFLE only changes the tint to the active color and keeps the current drawable; other
     * modes reset the shuffle icon and use the inactive tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleView = findViewById(R.id.indicator_shuffle);
        if (shuffleView != null) {
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleView.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon; ALL_TRACKS and ONE_TRACK use the active tint, and OFF or
     * any other mode the inactive one.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatView = findViewById(R.id.indicator_repeat);
        if (repeatView != null) {
            switch (repeatMode) {
                case OFF:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    repeatView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatView.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * The service gets the mode first, then our playlist, and the name is committed under
     * REPEAT_MODE so currentRepeatMode reads it back.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if ((message != null) && (message.length() > 0)) {
            showToast(message);
        }
    }

    /**
     * The saved value is null only without preferences, and its default is SEQUENTIAL, so the
     * playlist and service fallbacks apply only then; a stored name that is not a constant makes
     * valueOf throw.
     */
    private Playlist.ShuffleMode currentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = readSavedShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    /**
     * Works like currentShuffleMode, with OFF as the stored default and final fallback.
     */
    private Playlist.RepeatMode currentRepeatMode() {
        Playlist.RepeatMode repeatMode = readSavedRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    private SharedPreferences getSettingsPrefs() {
        // A private preferences file holding PLAYLIST_MODE and REPEAT_MODE.
        return this.getSharedPreferences("com.norretia.chrisbrown.popular.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.RepeatMode readSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(
                    preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name())
            );
        }
        return repeatMode;
    }

    private Playlist.ShuffleMode readSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences preferences = getSettingsPrefs();
        if (preferences != null) {
            shuffleMode = Playlist.ShuffleMode.valueOf(
                    preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name())
            );
        }
        return shuffleMode;
    }

    /**
     * Scrolls the list to the saved position.
     */
    private void restoreListPosition() {
        // getPreferences is private to this activity class; with nothing stored the list scrolls
        // to index 0.
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the list position and the player state.
     */
    private void saveListPosition() {
        // Stores the first fully visible row, using 0 when none is fully visible, together with
        // the playlist's playback state name and current index.
        if (layoutManager != null) {
            int firstVisible = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the current playlist in the list and starts pending auto play.
     */
    private void refreshTrackList() {
        // The adapter is created once and later only given the new playlist, then the saved list
        // position is restored. Auto play needs the service: && binds tighter than ||, so a track
        // plays when the service is stopped, or paused on another playlist; paused on our playlist
        // plays nothing.
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1593684998_64d7fd9364));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            }
            else {
                // Without a pending auto-play track, track 0 is started only when needsRefresh
                // asks for it.
                if (!needsRefresh) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrackAt(0);
                }
            }
            needsRefresh = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping its current track.
     * @param newPlaylist The loaded playlist.
     */
    private void mergePlaylist(Playlist newPlaylist) {
        // When the service's playlist is equivalent to the new one, its current track is carried
        // over: the service index is kept if it still points at the service's current item,
        // otherwise the item is searched for by identity and then by uri, and a valid result is
        // applied. The service's playback state is copied, and then the new playlist is handed
        // over.
        if ((audioService != null) && (newPlaylist != null)) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initStore();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        // A service playing an unrelated playlist keeps it and is left untouched.
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if ((index == -1) || !AudioItem.areSameTrack(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * The playlist is set as the manager's current one before the SAVE request starts, so the
     * manager saves that object.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.action.SAVE", null, this, Audioplayer_1593684998_64d7fd9364_PlaylistManager.class);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", "Audioplayer_1593684998_64d7fd9364_playlist.json");
        Audioplayer_1593684998_64d7fd9364_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Expands the playlist.
     */
    private void expandPlaylist() {
        // A skeleton playlist with the current modes becomes the manager's current playlist before
        // the request, so the expansion results have somewhere to go. The request passes the four
        // resource arrays, the file name and save-after-expanding.
        Intent intent = new Intent("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audioplayer_1593684998_64d7fd9364_PlaylistManager.class);

        // Make a playlist skeleton that the service can use to hold results until it is saved.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audioplayer_1593684998_64d7fd9364/playlist_2";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = currentShuffleMode();
        builder.repeatMode = currentRepeatMode();
        builder.ownerClass = getClass().getName();
        Audioplayer_1593684998_64d7fd9364_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILES_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_files);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TITLES_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_titles);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_descriptions);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audioplayer_1593684998_64d7fd9364_track_types);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", "Audioplayer_1593684998_64d7fd9364_playlist.json");
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        // Show the refresh animation
        showRefreshAction();
    }

    /**
     * Loads the saved playlist through the playlist manager.
     * @param maxAgeMillis Maximum age of the playlist file in milliseconds.
     */
    private void loadPlaylist(long maxAgeMillis) {
        // The age limit travels with the request; the reply arrives as PLAYLIST_LOADED or
        // PLAYLIST_NOT_LOADED.
        Intent intent = new Intent("com.norretia.chrisbrown.popular.Audioplayer_1593684998_64d7fd9364.PlaylistManager.action.LOAD", null, this, Audioplayer_1593684998_64d7fd9364_PlaylistManager.class);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", "Audioplayer_1593684998_64d7fd9364_playlist.json");
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(intent);
    }

    /**
     * Stores the track info of an item and shows it in the track info dialog.
     * @param item A {@link AudioItem} for which to show this track info.
     * @param result A {@link DownloadResult} object with the track info to display.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task state is cleared at once, while the dialog swap is posted to the UI handler:
        // the progress dialog is removed, the fields filled, and the info dialog shown at the top
        // of its text.
        infoTask = null;
        pendingItem = null;
        if (uiHandler != null) {
            uiHandler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(DIALOG_GETTING_TRACK_INFO);
                    setTrackInfo(item, result);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(DIALOG_SHOW_TRACK_INFO);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * Fills the track info fields from an item and its stream metadata.
     * @param item The {@link AudioItem} to describe.
     * @param result The stream metadata, or null.
     */
    private void setTrackInfo(AudioItem item, DownloadResult result) {
        // With real metadata, the message is appended to the title after a blank line, for example
        // "T", a blank line, then "M", and a status block lists online state, listeners and
        // bitrate. A null or empty result leaves the title alone with no status block. Artist,
        // album and year are always blank, so the dialog hides those sections.
        String shoutcast;
        if ((result != null) && (result != DownloadResult.empty())) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = (result.getMessage().length() > 0) ? (item.title + lineSeparator + lineSeparator + result.getMessage()) : item.title;
            // A non-zero status counts as online.
            shoutcast = getString(result.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + lineSeparator;
            shoutcast += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_peak_listeners, result.peakListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_max_listeners, result.maxListeners) + lineSeparator;
            shoutcast += getString(R.string.metadata_bitrate, result.bitrate);
        }
        else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }
        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    /**
     * Saves permission information and sets the sound, asking for the storage permission first if needed.
     * @param requestCode The type of request to handle upon success.
     * @param trackIndex Index of the track to use for the ringtone operation.
     */
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The request is stored first so the rationale dialog and the permission callback can
        // reach it. With storage permission missing, a rationale dialog or the direct request
        // follows, and onRequestPermissionsResult finishes the work; with permission granted the
        // sound is set at once and the pending state cleared.
        pendingRequestCode = requestCode;
        pendingTrack = trackIndex;
        int writePermissionCheck = ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (writePermissionCheck != PackageManager.PERMISSION_GRANTED) {
            boolean shouldShow = ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            if (shouldShow) {
                String message = getString(R.string.file_save_permission_request);
                showPermissionDialog(
                        message, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Turn around and ask for permission
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1593684998_64d7fd9364.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode
                                        );
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrack = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrack = -1;
                            }
                        }
                );
            }
            else {
                // Go directly to permission request dialog
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        }
        else {
            // Save the ringtone/notification/alarm
            switch (pendingRequestCode) {
                case REQUEST_CODE_SET_RINGTONE:
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case REQUEST_CODE_SET_NOTIFICATION:
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case REQUEST_CODE_SET_ALARM:
                    startSetRingtone(pendingTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingRequestCode = -1;
            pendingTrack = -1;
        }
    }

    /**
     * Handles the response from the write settings screen.
     * @param requestCode An integer that was packed into the request to help identify the response.
     * @param resultCode An integer that indicates the result of the external settings update process.
     * @param data Data that can be passed back to the application when the activity finishes.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Whatever the result code, write-settings is checked again; if granted and a request is
        // pending, the storage step runs, otherwise the pending request is dropped.
        switch (requestCode) {
            case REQUEST_CODE_WRITE_SETTINGS:
                // The result code is ignored; only the current permission state counts.
                if (canWriteSettings()) {
                    if ((pendingRequestCode != -1) && (pendingTrack != -1)) {
                        setSoundWithPermission(pendingRequestCode, pendingTrack);
                    }
                }
                else {
                    pendingRequestCode = -1;
                    pendingTrack = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Determines if external storage is mounted.
     * @return True if external storage is mounted, false otherwise.
     */
    private static boolean isExternalStorageMounted() {
        // Only the MEDIA_MOUNTED state counts as usable storage.
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state);
    }

    /**
     * Asks the user to allow writing system settings, opening the settings screen if accepted.
     * @param requestCode The type of request to handle upon success.
     * @param pendingTrack Saves the index of the item on which this is being called.
     */
    private void requestWriteSettings(int requestCode, int pendingTrack) {
        // The parameter shadows the field, so the field is set through this. Accepting opens the
        // system write-settings screen for this app's package; refusing or cancelling clears the
        // pending request.
        pendingRequestCode = requestCode;
        this.pendingTrack = pendingTrack;
        String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(
                message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // Start the external settings permission activity
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.norretia.chrisbrown.popular"));
                                startActivityForResult(intent, REQUEST_CODE_WRITE_SETTINGS);
                                break;
                            default:
                                pendingRequestCode = -1;
                                Audioplayer_1593684998_64d7fd9364.this.pendingTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        Audioplayer_1593684998_64d7fd9364.this.pendingTrack = -1;
                    }
                }
        );
    }

    /**
     * Checks to see if we can write settings.  Before Android 6.0 this always returns true.
     * @return True if we can write settings.
     */
    private boolean canWriteSettings() {
        // Before Android 6.0 no runtime check exists, so true is returned.
        boolean canWriteSettings;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            canWriteSettings = true;
        }
        else {
            canWriteSettings = Settings.System.canWrite(this);
        }

        return canWriteSettings;
    }

    /**
     * Returns true if the current device has a phone.
     * @return True if the current device has a phone.
     */
    private boolean hasPhone() {
        // A device counts as having a phone unless the telephony service reports PHONE_TYPE_NONE;
        // with no telephony service it is assumed to have one.
        boolean has = true;
        TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        if (phoneManager != null) {
            int phoneType = phoneManager.getPhoneType();
            if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
                has = false;
            }
        }
        return has;
    }

    /**
     * Configures colors for the player controls.
     * @param textColor Primary text color or -1 if none was specified.
     */
    private void applyThemeColors(int textColor) {
        // Get the active color for the play, pause, etc buttons and related text
        // -1 means no swatch color. The toolbar theme's primary text color is used instead, when a
        // toolbar theme exists.
        if (textColor == -1) {
            // With no swatch color the toolbar theme's primary text color is used, and without a
            // toolbar theme the previous active color stays. A swatch text color is taken as it
            // is.
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        }
        else {
            activeColor = textColor;
        }
        // The inactive color starts equal to the active one and becomes the theme's secondary text
        // color when a toolbar theme exists.
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), activeColor);
        }

        ImageView colorView = findViewById(R.id.play);
        if (colorView != null) {
            colorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        colorView = findViewById(R.id.pause);
        if (colorView != null) {
            colorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView textView = findViewById(R.id.track_title);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        textView = findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
        colorView = findViewById(R.id.prev);
        if (colorView != null) {
            colorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        colorView = findViewById(R.id.next);
        if (colorView != null) {
            colorView.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        // The shuffle and repeat indicators start with the inactive tint; updateModeIndicators
        // later tints the active modes.
        colorView = findViewById(R.id.indicator_shuffle);
        if (colorView != null) {
            colorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        colorView = findViewById(R.id.indicator_repeat);
        if (colorView != null) {
            colorView.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        textView = findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(activeColor);
        }
    }

    /**
     * Checks whether the given HTML address differs from the last bad one.
     * @param html The address to check.
     * @return True if the address is not null and not the last bad one.
     */
    private boolean isNewBadHtml(String html) {
        // True for any non-null uri other than the last bad one; for example, after a stream with
        // uri U returned empty info, U gives false and is not fetched again.
        return (html != null) && !html.equals(lastBadHtml);
    }

    /**
     * Selects a track and tells the audio service to play it.
     * @param position Index of the track within the playlist.
     */
    private void playTrackAt(int position) {
        // The playlist index is set first, then the item is taken from the adapter; nothing is
        // sent without an item and a service. The title view reference is dropped so it is looked
        // up again, and when the service is no longer bound the same play intent is used to bind
        // again, with the UI refreshed later by onServiceConnected.
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = (adapter != null) ? adapter.getItem(position) : null;

        if ((audioItem != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);
            Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            playerIntent.putExtra("com.norretia.chrisbrown.popular.extra.TRACK_INDEX", position);
            startService(playerIntent);
            titleView = null;
            if (!serviceBound) {
                bindPending = true;
                bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updatePlayerUi();
        }
    }

    /**
     * Gets the analytics event name.
     * @return A {@code String} containing the event name.
     */
    private static String getAnalyticsEvent() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
}
