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
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the track click and track menu callbacks of PlaylistAdapter, so the adapter built in
 * setupRecyclerAdapter reports row taps to onTrackClick and row menus to onCreateTrackContextMenu.
 * View.OnClickListener covers the player control buttons wired up in onCreate.
 */
public class Audioplayer_1584112125_806ef919bc
        extends AndromoActivity
        implements View.OnClickListener,
        PlaylistAdapter.OnTrackClickListener,
        PlaylistAdapter.OnTrackMenuListener {

    private static boolean initialized = true;

    /**
     * Static, so one checker is shared by every instance of this activity; isParentReachable asks
     * it whether a parent screen can be reached, passing the literal "material".
     */
    private static ParentChecker parentChecker = new ParentChecker();

    /**
     * Also written to and read back from the saved instance state under "StatusText". It is
     * compared with the no_track string to decide whether the service's now-playing text may
     * replace it.
     */
    private String statusText;  // the status, or track title, text displayed in the status bar

    // The audio cache service and whether it is bound to this activity.
    private AudioCacheService audioCacheService;
    /**
     * Set by cacheConnection when the cache service connects and cleared when it disconnects.
     * audioCacheService itself stays set after a disconnect, so the cache-using code here tests
     * audioCacheService for null rather than this flag.
     */
    private boolean cacheServiceBound;

    // The broadcast receivers for this activity.
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;

    /**
     * Obtained in onCreate, before onStart runs, because onStart registers all three receivers
     * with it and onStop unregisters them.
     */
    private LocalBroadcastManager localBroadcastManager;

    // An AsyncTask for syncing the audio cache with the current playlist.
    private CacheSyncTask cacheSyncTask;

    /**
     * -1 means no station chosen yet, and onCreate replaces it with
     * StationInfo.getDefaultStationId. The id is used only to name the station in share text when
     * no track text is available.
     */
    int stationId = -1;
    private int toolbarColor;
    /**
     * Re-read from PodcastPreferences on each onStart.
     */
    private PlayerMode playerMode = PlayerMode.STREAM;      // Type of player to use

    // Track info dialog
    private View trackInfoView;
    /**
     * Vertical scroll offset of the track info dialog. It is saved in onSaveInstanceState,
     * restored in onCreate and reapplied when the description is shown, and it goes back to 0
     * whenever freshly fetched info is shown.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being fetched while progress dialog 3 is up. A non-null value in a saved
     * state sets startTrackInfo in onCreate. showTrackInfo, cancelling dialog 3 and onDestroy all
     * clear it.
     */
    AudioItem trackInfoItem;
    /**
     * The running info task, kept so the progress dialog's cancel listener and onDestroy can
     * cancel it; showTrackInfo nulls it when a result arrives.
     */
    TrackInfoTask trackInfoTask;
    /**
     * URI of the last live stream whose info lookup came back as DownloadResult.empty().
     * isNewBadHtml compares against it, so the same stream is not fetched again and the empty
     * result is shown at once. It survives restarts through the "LastBad7Html" state key, and
     * volatile makes a write on one thread visible to reads on another.
     */
    volatile String lastBadHtml;
    /**
     * Created lazily by showToast and then reused, so every message goes through one Toast object.
     */
    private Toast toast = null;

    // Playlist support
    private boolean playlistExpandable;

    // AutoPlay support
    private boolean autoPlayPending;

    /**
     * Set true in onRetainCustomNonConfigurationInstance and false again in onPause.
     */
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh action item, kept only when needRefreshAction is true; startRefreshAnimation and
     * stopRefreshAnimation swap its action view.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a request to start the refresh animation that arrived before the menu item existed.
     * onCreateOptionsMenu starts the animation when it finds this set, and the flag is carried
     * across restarts in the saved state.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item. onCreate sets it from playlistExpandable,
     * and the saved state carries it.
     */
    private boolean needRefreshAction;
    /**
     * True while the track info dialog (id 2) is meant to be on screen. Its OK button or a cancel
     * clears it, and onPrepareDialog fills the dialog only while it is set.
     */
    boolean showingTrackInfo;

    // The current playlist for any and all player modes.
    private Playlist playlist;

    /**
     * Dropped when the cache service disconnects.
     */
    private PendingLoad pendingLoad;

    // UI widgets
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    private ImageButton playButton;
    private ImageButton pauseButton;

    // The colors for the player controls.
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Both colors are replaced by applyThemeColors. primaryColor tints the play, pause, previous
     * and next buttons and the time and title text. accentColor tints the shuffle and repeat
     * indicators while their mode is off.
     */
    private int accentColor = 0xDFFFFFFF;

    private boolean serviceBound = false;         // true if AudioService bound to this activity

    // True if a binding to the audio service has been requested.
    private boolean bindRequested = false;

    // True if setting an audio item as a ringtone, notification sound, or alarm is supported.
    private boolean ringtoneEnabled = true;
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;
    /**
     * When true, onCreateOptionsMenu pins the share item in the toolbar with its icon; when false
     * the item is removed.
     */
    private boolean shareActionEnabled = true;

    /**
     * Which visibility the blink runnable applies on its next run; the runnable flips it after
     * each run.
     */
    private boolean currentTimeVisible = false;
    private AudioService audioService;

    /**
     * Created on the thread that constructs the activity, the main thread, so runnables posted to
     * it from task callbacks run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();

    // Blinks the current time while playback is paused.
    private BlinkScheduler blinkScheduler = new BlinkScheduler(new Runnable() {
        @Override
        public void run() {
            // Each run shows or hides the time and then flips the flag, so runs alternate.
            // Starting from false, the first run hides the time and sets the flag true, and the
            // second shows it again. The null check is needed because currentTimeView is only
            // found lazily by setCurrentTimeText.
            if (currentTimeView != null) {
                if (currentTimeVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                currentTimeVisible = !currentTimeVisible;
            }
        }
    });

    // The last reported rotation of the display.
    private int displayRotation = -1;

    // The pending permission request code and the track it applies to.
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode 1, 2 or 3 picks ringtone, notification or alarm, and pendingTrackIndex is
     * the playlist position. Both go back to -1 when a request finishes or is refused.
     * onActivityResult resumes a request only when neither is -1.
     */
    private int pendingTrackIndex = -1;

    // The index of a track to auto-play if requested.
    private int autoPlayIndex = -1;

    /**
     * Background pass that brings the cache service's per-track records into line with the files
     * on disk and with what AudioService is doing. It returns whether any record changed, so
     * onPostExecute can redraw the list. The activity field must be set before execute, since
     * doInBackground dereferences it.
     */
    final class CacheSyncTask extends AsyncTask {

        // The activity this task was created on.
        Audioplayer_1584112125_806ef919bc activity;

        @Override
        protected Object doInBackground(Object[] params) {
            Playlist currentPlaylist = activity.playlist;
            // Becomes true whenever a cache record is updated, and is passed to onPostExecute as
            // the task result.
            boolean changed = false;

            // With no playlist or no bound cache service there is nothing to bring into line, and
            // the task returns false.
            if (currentPlaylist != null && activity.audioCacheService != null) {
                // Read once per run. When caching is disabled every file counts as unavailable, so
                // enabled records get disabled and downloaded ones drop back to NONE.
                boolean enabled = CachePreferences.isCacheEnabled();
                boolean wifiOnly = CachePreferences.isWifiOnly();

                // With the audio service bound, the record of the playing track also follows the
                // live playback state; the else branch only checks files.
                if (activity.audioService != null) {
                    // Only a playlist the service is playing can have a current track. For any
                    // other playlist AudioItem.empty() is used, so no item counts as current.
                    boolean samePlaylist =
                            activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem()
                            : AudioItem.empty();
                    int size = activity.playlist.getSize();
                    // isCancelled() is checked before each item so the cancel(true) in onStop ends
                    // the loop early; null items are skipped.
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        boolean currentTrack = item.isSameTrack(currentItem);
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            // An enabled record whose file is gone, or whose caching is off, is
                            // disabled. A disabled but DOWNLOADED record is re-enabled if its file
                            // is present and otherwise reset to NONE; either way it counts as a
                            // change.
                            if (cacheItem.enabled) {
                                boolean available =
                                        enabled && activity.cachedFileExists(cacheItem.fileName);
                                if (!available) {
                                    activity.audioCacheService.setItemEnabled(itemUri, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                boolean available =
                                        enabled && activity.cachedFileExists(cacheItem.fileName);
                                if (available) {
                                    activity.audioCacheService.setItemEnabled(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            itemUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }

                            // If wifiOnly is on & this track is queued for a download then start it.
                            CacheItem.CacheState state = cacheItem.state;
                            // With wifiOnly on, a QUEUED item that is downloadable and not a live
                            // stream is handed to download(). Otherwise a record still marked
                            // PLAYING or STREAMING is set to STOPPED unless it belongs to the
                            // service's current track, which clears playing marks left on other
                            // rows.
                            if (wifiOnly && state == CacheItem.CacheState.QUEUED) {
                                if (item.isDownloadable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.download(item.uri);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING ||
                                    state == CacheItem.CacheState.STREAMING)
                                    && (!samePlaylist || !currentTrack)) {
                                activity.audioCacheService.setItemStatus(
                                        itemUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // For the service's current track the record follows the live state:
                        // STREAMING or PLAYING while playing, PAUSED while paused, and any other
                        // state leaves it as set above. Example: a paused current track marked
                        // PLAYING ends the pass as PAUSED.
                        if (samePlaylist && currentTrack) {
                            if (activity.audioService.isPlaying()) {
                                CacheItem.CacheState status = activity.audioService.isStreaming()
                                        ? CacheItem.CacheState.STREAMING
                                        : CacheItem.CacheState.PLAYING;
                                activity.audioCacheService.setItemStatus(itemUri, status);
                                changed = true;
                            } else if (activity.audioService.isPaused()) {
                                activity.audioCacheService.setItemStatus(
                                        itemUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // The same file checks run without the service. An enabled record whose file
                    // is present is left alone, and a disabled one that is not DOWNLOADED is
                    // skipped. Every other case reaches changed = true.
                    int size = activity.playlist.getSize();
                    for (int i = 0; i < size && !isCancelled(); ++i) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String itemUri = item.uri;
                        if (activity.audioCacheService.hasItem(itemUri)) {
                            CacheItem cacheItem = activity.audioCacheService.getItem(itemUri);
                            if (cacheItem.enabled) {
                                boolean available =
                                        enabled && activity.cachedFileExists(cacheItem.fileName);
                                if (available) {
                                    continue;
                                }
                                activity.audioCacheService.setItemEnabled(itemUri, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                boolean available =
                                        enabled && activity.cachedFileExists(cacheItem.fileName);
                                if (available) {
                                    activity.audioCacheService.setItemEnabled(itemUri, true);
                                } else {
                                    activity.audioCacheService.setItemStatus(
                                            itemUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }

            return changed;
        }

        @Override
        protected void onPostExecute(Object result) {
            // Casts the Boolean from doInBackground. The list is redrawn only when the task was
            // not cancelled, something changed, and the view still has an adapter.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    /**
     * Returns "audio_event": the lowercased activity type plus an "_event" suffix.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds share text for one track: the title, then artist, album and year in parentheses (each
     * only when non-empty), then the URI when the item wants it shown, all passed as the argument
     * of the listening_to string. Example: title "Song", artist "A", album "B", no year and URL
     * hidden gives "Song (A, B)". With no title, the bare URI is used and the details are skipped.
     * A null item, or one with neither title nor URI, gives an empty name.
     */
    private String buildListeningText(AudioItem item) {
        String name = "";
        if (item != null) {
            String title = item.title;
            if (title == null || title.length() <= 0) {
                title = item.uri;
                if (title != null && title.length() > 0) {
                    name = item.uri;
                }
            } else {
                String artist = item.artist;
                String album = item.album;
                String year = item.year;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The first present field opens the list and each later present field is prefixed
                // with ", ", so no stray comma appears when fields are missing; album "B" with
                // year "Y" gives " (B, Y)".
                if (hasArtist || hasAlbum || hasYear) {
                    title += " (";
                    if (hasArtist) {
                        title += artist;
                        if (hasAlbum) {
                            title += ", " + album;
                        }
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasAlbum) {
                        title += album;
                        if (hasYear) {
                            title += ", " + year;
                        }
                    } else if (hasYear) {
                        title += year;
                    }
                    title += ")";
                }
                // The URI follows after one space, so "Song (A)" with URI u becomes "Song (A) u".
                if (item.isUrlShown()) {
                    if (title.length() > 0) {
                        title += " ";
                    }
                    title += item.uri;
                }
                name = title;
            }
        }
        return getString(R.string.listening_to, name);
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts. Any other type throws
     * IllegalArgumentException, so callers pass only the three types that setRingtone receives.
     */
    private String getSoundTypeName(int soundType) {
        int stringId;
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                stringId = R.string.ringtone;
                break;

            case RingtoneManager.TYPE_NOTIFICATION:
                stringId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                stringId = R.string.alarm_sound;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }

        return this.getString(stringId);
    }

    // Asks for the file save permission if needed and remembers the request in
    // pendingRequestCode & pendingTrackIndex for onRequestPermissionsResult().
    private void setSoundWithPermission(int requestCode, int trackIndex) {
        // The code and index are stored first because the permission dialog and
        // onRequestPermissionsResult run later and read them from these fields, not from the
        // arguments.
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        int permissionState = ContextCompat.checkSelfPermission(this,
                            Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Request codes 1, 2 and 3 select ringtone, notification and alarm. The same codes are the
        // context menu group ids and the codes passed to requestPermissions, so all three places
        // must agree. An unknown code does nothing but still clears the pending fields.
        if (permissionState == PackageManager.PERMISSION_GRANTED) {
            // The WRITE_EXTERNAL_STORAGE permission has been granted.
            switch (requestCode) {
                case 1:
                    setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
                    break;

                case 2:
                    setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case 3:
                    setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
                    break;
            }

            pendingRequestCode = -1;
            pendingTrackIndex = -1;
        } else {
            // Should we show an explanation?
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String question = getString(R.string.file_save_permission_request);
                showPermissionDialog(question,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Reads the field rather than the parameter, so the code
                                        // comes from the request stored above.
                                        ActivityCompat.requestPermissions(
                                                Audioplayer_1584112125_806ef919bc.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;

                                    case DialogInterface.BUTTON_NEGATIVE:
                                    default:
                                        pendingRequestCode = -1;
                                        pendingTrackIndex = -1;
                                        break;
                                }
                            }
                        },
                        new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                            }
                        });
            } else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        requestCode);
            }
        }
    }

    /**
     * One listener serves both buttons, so it must switch on its which argument; the cancel
     * listener covers the dialog being cancelled without a button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
                                      DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Puts the playlist in the playlist manager's static slot before starting the manager with the
     * SAVE action and this screen's file name. PlaylistManagerReceiver takes no action on the
     * PLAYLIST_SAVED broadcast.
     */
    private void savePlaylist() {
        Intent intent = new Intent(
                "com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.SAVE",
                null, this, Audioplayer_1584112125_806ef919bc_PlaylistManager.class);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584112125_806ef919bc_playlist.json");
        Audioplayer_1584112125_806ef919bc_PlaylistManager.setCurrentPlaylist(playlist);

        startService(intent);
    }

    /**
     * Asks the playlist manager to load the saved playlist file, passing maxAgeMillis through as
     * an extra. 86400000 is one day (24 × 60 × 60 × 1000 ms), and 0 is passed when track info is
     * being restored. The answer comes back as PLAYLIST_LOADED or PLAYLIST_NOT_LOADED, and the
     * second one triggers expandPlaylist.
     */
    private void loadPlaylist(long maxAgeMillis) {
        Intent intent = new Intent(
                "com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.LOAD",
                        null, this,
                        Audioplayer_1584112125_806ef919bc_PlaylistManager.class);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584112125_806ef919bc_playlist.json");
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxAgeMillis);

        startService(intent);
    }

    /**
     * Ringtones need mounted external storage. Any state other than MEDIA_MOUNTED, including a
     * read-only mount, gives false.
     */
    private static boolean isStorageMounted() {
        String status = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(status);
    }

    /**
     * A missing TelephonyManager counts as having telephony, so only a device that reports
     * PHONE_TYPE_NONE is treated as lacking it. That case hides the ringtone menu entry and blocks
     * TYPE_RINGTONE in setRingtone.
     */
    private boolean hasTelephony() {
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    // Returns true if this app may modify the system settings.
    private boolean canWriteSettings() {
        // Before API 23 (M) there is no runtime check and true is returned; from M on,
        // Settings.System.canWrite decides.
        boolean canWrite = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        }
        return canWrite;
    }

    /**
     * Stores the pending request the same way setSoundWithPermission does, then on OK opens the
     * system write-settings screen for this package with request code 50. onActivityResult picks
     * up code 50 and, if the permission was granted, resumes through setSoundWithPermission, which
     * may still need the storage permission.
     */
    private void requestWriteSettings(int requestCode, int trackIndex) {
        pendingRequestCode = requestCode;
        pendingTrackIndex = trackIndex;

        String question = getString(R.string.write_settings_permission_request);
        showPermissionDialog(question,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent writeSettings = new Intent(
                                        Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                writeSettings.setData(Uri.parse(
                                        "package:com.norretia.chrisbrown.popular"));
                                startActivityForResult(writeSettings, 50);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingTrackIndex = -1;
                                break;
                        }
                    }
                },
                new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingRequestCode = -1;
                        pendingTrackIndex = -1;
                    }
                });
    }

    private boolean isNewBadHtml(String newBadHtml) {
        // Returns true if newBadHtml is non-null and unequal to lastBadHtml.
        return newBadHtml != null && !newBadHtml.equals(lastBadHtml);
    }

    /**
     * False for a missing cache service or a null or empty name; otherwise checks that the
     * service's path for that name exists on disk.
     */
    private boolean cachedFileExists(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * statusText is updated even when no view is found, so a later lookup or a saved state still
     * gets the latest text. The view is looked up lazily because onStop and playTrackAt null it.
     */
    private void setTrackTitle(String trackTitle) {
        statusText = trackTitle;

        if (trackTitleView == null) {
            trackTitleView = findViewById(R.id.track_title);
        }

        if (trackTitleView != null) {
            trackTitleView.setText(trackTitle);
        }
    }

    private void setCurrentTimeText(String formattedTime) {
        if (currentTimeView == null) {
            currentTimeView = findViewById(R.id.time_current);
        }

        if (currentTimeView != null) {
            currentTimeView.setText(formattedTime);
        }
    }

    private void setTotalTimeText(String formattedTime) {
        if (totalTimeView == null) {
            totalTimeView = findViewById(R.id.time_total);
        }

        if (totalTimeView != null) {
            totalTimeView.setText(formattedTime);
        }
    }

    /**
     * Used for the Stopped broadcast. It sets progress to 0 and the current time to "0:00" but
     * leaves the total time alone.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = findViewById(R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTimeText("0:00");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audioplayer_1584112125_806ef919bc_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    /**
     * A default color of -1 means there is none, so the control bar background is left as it is.
     * applyThemeColors then takes the swatch color as the primary control color; a swatch of -1
     * there falls back to the theme's text color.
     */
    @Override
    protected void onToolbarSwatchReady(int defaultRgbColor, int swatchRgbColor) {
        if (defaultRgbColor != -1) {
            toolbarColor = defaultRgbColor;
            LinearLayout controller = findViewById(R.id.music_controls);
            if (controller != null) {
                controller.setBackgroundColor(toolbarColor);
            }
        }

        applyThemeColors(swatchRgbColor);
    }

    @Override
    protected void onUserLeaveHint () {
    }

    /**
     * The order matters. The control stub must be inflated before the buttons are looked up, and
     * the recycler and its layout manager must exist before any path reaches setupRecyclerAdapter.
     * The playlist then comes from one of three paths: wait for a load already running in the
     * playlist manager, start a new load for an expandable playlist, or build it at once from
     * resource arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Set the toolbar title
        setToolbarTitle(R.string.Audioplayer_1584112125_806ef919bc_activity_title);

        // Inflate the music controls.
        ViewStub stub = findViewById(R.id.music_controls);
        if(stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            // With NO_ID the inflated root keeps the id it has in the music_controls layout; if
            // inflation yields nothing, the stub is hidden.
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(this);
        }

        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }

        ImageButton prevButton = findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton shuffleButton = findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }

        ImageButton repeatButton = findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // No null check: the audio_main layout must contain R.id.recycler, since several methods
        // below use recyclerView directly. setHasFixedSize tells RecyclerView that adapter changes
        // do not change the view's own size.
        recyclerView = findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean startTrackInfo = false;

        if (stationId == -1) {
            stationId = StationInfo.getDefaultStationId(this);
        }

        // Restores what onSaveInstanceState wrote, so the key names must match exactly, including
        // "LastBad7Html". A saved trackInfoItem or a showing info dialog sets startTrackInfo,
        // which later requests a playlist load with max age 0.
        if (savedInstanceState != null) {
            showingTrackInfo = startTrackInfo = savedInstanceState.getBoolean(
                    "ShowingTrackInfo");
            lastBadHtml = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                startTrackInfo = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 means no auto-play. A track index here is played by setupRecyclerAdapter or
            // onServiceConnected, whichever finds both the playlist and the service ready first.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        autoPlayPending = false;

        // When isLoading is true the manager already has work for this playlist, so no new request
        // is sent and the activity waits for PlaylistManagerReceiver. The expandability flags are
        // computed only on a fresh start, because a restored state already carries them.
        if (Audioplayer_1584112125_806ef919bc_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(
                        this, R.array.Audioplayer_1584112125_806ef919bc_track_types,
                        R.array.Audioplayer_1584112125_806ef919bc_track_files);
                needRefreshAction = playlistExpandable;
            }

            // The PlaylistManager is working on the playlist; wait for its broadcast.
            if (Audioplayer_1584112125_806ef919bc_PlaylistManager.isExpanding(this)) {
                // If the menu does not exist yet, this only sets startProgressWhenReady.
                startRefreshAnimation();
            }
        } else {
            // Expandable playlists go through the manager. Others are built synchronously from the
            // track files, titles, descriptions and types arrays, with shuffle and repeat taken
            // from the stored preferences.
            playlistExpandable = Playlist.isExpandable(
                    this, R.array.Audioplayer_1584112125_806ef919bc_track_types,
                    R.array.Audioplayer_1584112125_806ef919bc_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // Asks for a saved playlist no older than one day, or passes 0 when the track info
                // dialog is being restored.
                loadPlaylist(!showingTrackInfo && !startTrackInfo ? 86400000L : 0L);
            } else {
                Playlist.PlaylistBuilder builder =
                        new Playlist.PlaylistBuilder(this);
                builder.fileKey = "Audioplayer_1584112125_806ef919bc/playlist_0";
                Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this,
                        R.array.Audioplayer_1584112125_806ef919bc_track_files, R.array.Audioplayer_1584112125_806ef919bc_track_titles,
                        R.array.Audioplayer_1584112125_806ef919bc_track_descriptions,
                        R.array.Audioplayer_1584112125_806ef919bc_track_types);
                resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
                resourceBuilder.shuffleMode = getCurrentShuffleMode();
                resourceBuilder.repeatMode = getCurrentRepeatMode();
                // Records this activity's class name as the playlist's owner.
                resourceBuilder.ownerClass = this.getClass().getName();
                playlist = resourceBuilder.build();

                setupRecyclerAdapter();
            }
        }

        // Configure volume control for the audio player
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));

        // Save the current display rotation.
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // Theme colors are applied here with -1 (taken from the theme); onToolbarSwatchReady may
        // apply them again with a swatch color.
        applyThemeColors(-1);
    }

    /**
     * Sets primaryColor from the swatch, or, when swatchRgbColor is -1, from the toolbar theme's
     * primary text color; without a toolbar theme the old value stays. accentColor then comes from
     * the theme's secondary text color, falling back to primaryColor. Both are applied to the
     * controls by id, skipping views that are missing.
     */
    private void applyThemeColors(int swatchRgbColor) {
        if (swatchRgbColor == -1) {
            int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                primaryColor = ThemeUtils.getPrimaryTextColor(
                        ThemeUtils.getThemedContext(this, toolbarTheme));
            }
        } else {
            primaryColor = swatchRgbColor;
        }

        accentColor = primaryColor;
        int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            accentColor = ThemeUtils.getSecondaryTextColor(
                    ThemeUtils.getThemedContext(this, toolbarTheme), primaryColor);
        }

        ImageView v = findViewById(R.id.play);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.pause);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        TextView t = findViewById(R.id.track_title);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        t = findViewById(R.id.time_current);
        if (t != null) {
            t.setTextColor(primaryColor);
        }

        v = findViewById(R.id.prev);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.next);
        if (v != null) {
            v.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_shuffle);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        v = findViewById(R.id.indicator_repeat);
        if (v != null) {
            v.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }

        t = findViewById(R.id.time_total);
        if (t != null) {
            t.setTextColor(primaryColor);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        AdManager.loadAd(this, findViewById(R.id.contentAdLayout));
    }

    /**
     * Runs only for expandable playlists. It reads the manager's stored status and re-expands when
     * it is EXPANDED, or reloads with a one-day max age when it is SAVED; other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistExpandable) {
            AdManager.resume();
            PlaylistStatus status = Audioplayer_1584112125_806ef919bc_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                loadPlaylist(86400000L);
            }
        }
    }

    /**
     * Re-reads the player mode, requests an AudioService binding unless one is bound or pending,
     * registers the three local receivers, and then refreshes the controls from any service state
     * already known. onStop undoes each of these steps.
     */
    @Override
    public void onStart() {
        super.onStart();
        this.playerMode = PodcastPreferences.getPlayerMode(this);

        // bindRequested is set before binding so that a second onStart before onServiceConnected
        // does not bind twice; onStop unbinds when either flag is set.
        if (!serviceBound && !bindRequested) {
            // There is no pending service binding request. Start one.
            bindRequested = true;
            Intent startIntent = new Intent("com.norretia.chrisbrown.popular.audio.action.START",
                    null, this, AudioService.class);
            // PLAYER_TYPE 0 is the same value that the play intents below send.
            startIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        // Receivers are created only when null, and onStop unregisters and nulls them, so each
        // start/stop pair registers each receiver once.
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norretia.chrisbrown.popular.broadcast.STATE_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.POSITION_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.TRACK_CHANGED");
            filter.addAction("com.norretia.chrisbrown.popular.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.norretia.chrisbrown.popular.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        refreshPlaybackUi();
    }

    /**
     * Rebuilds the control state from AudioService. When the service plays this activity's
     * playlist, it enables the seek bar, sets its max to the duration, fills in progress and
     * times, starts a progress loop if playing, and forwards user seeks. Otherwise it resets
     * everything to an idle look with the no_track title and redraws the list. The seek bar is
     * looked up on every call because onStop nulls it.
     */
    private void refreshPlaybackUi() {
        seekBar = findViewById(R.id.seekbar);

        if (seekBar != null) {
            if (audioService != null && isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.hasTrackLoaded()) {
                    seekBar.setMax(audioService.getDuration());

                    // The service text replaces the title only when no title is known or the title
                    // is the no_track placeholder, so a title set by a broadcast is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        // Update the audio track title from AudioService.
                        setTrackTitle(audioService.getNowPlayingText());
                    }

                    // Update the seek bar
                    int position = audioService.getCurrentPosition();
                    // -1 means there is no position, so the bar and text fall back to 0 and
                    // "0:00". TimeFormatter.format turns a position into the text shown in the
                    // time views.
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String formattedTime = TimeFormatter.format(position);
                        setCurrentTimeText(formattedTime);
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTimeText("0:00");
                    }

                    int totalTime = audioService.getDuration();
                    if (totalTime != -1) {
                        String formattedTime = TimeFormatter.format(totalTime);
                        setTotalTimeText(formattedTime);
                    } else {
                        setTotalTimeText("0:00");
                    }

                    // Start updating the play progress if playing.
                    if (audioService.isPlaying()) {
                        // Starts the one-second progress loop; progressUpdater posts itself again
                        // while playback continues.
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // Only user drags seek, and only while this playlist is the one playing; the time
                // label follows the thumb either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isPlayingCurrentPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            String formattedTime = TimeFormatter.format(progress);
                            setCurrentTimeText(formattedTime);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            } else {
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
            }
        }
    }

    /**
     * Updates progress and current time once a second. It stops posting itself when the service is
     * no longer playing, and does nothing once audioService or seekBar is null.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    // Update the seek bar
                    int position = audioService.getCurrentPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);

                        String formattedTime = TimeFormatter.format(position);
                        setCurrentTimeText(formattedTime);
                    } else {
                        seekBar.setProgress(position);
                        setCurrentTimeText("0:00");
                    }

                    // Rerun after 1 second if still playing
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache sync
     * task, unbinds from AudioService and unregisters every receiver. The lazily found views are
     * dropped so the next start looks them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (playlistExpandable &&
                !Audioplayer_1584112125_806ef919bc_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Unbinds even while the binding is still pending, because bindService was already called;
        // both flags are then cleared so onStart binds again.
        if (serviceBound || bindRequested) {
            unbindService(audioConnection);
            serviceBound = false;
            bindRequested = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        trackTitleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    // Receiver for notifications from AudioService.
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Broadcasts are ignored while the service plays a different playlist, so they cannot
            // change these controls.
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.norretia.chrisbrown.popular.broadcast.STATE_CHANGED".equals(action)) {
                String stateKey = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.STATE");
                intent.getIntExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
                // The STATE extra must hold a PlaybackState constant name; valueOf throws for any
                // other string and for null.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateKey);
                switch (state) {
                    // Preparing shows the pause button and clears progress ahead of playback.
                    // Stopped resets the bar and blanks the title unless it already shows the
                    // no_track text. Playing re-syncs everything through refreshPlaybackUi, and
                    // Paused starts the time blinking.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }

                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;

                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);

                        stopTimeBlink();
                        if (statusText != null && !statusText.equals(
                                getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;

                    case Playing:
                        refreshPlaybackUi();
                        updatePlayPauseButtons(true);
                        stopTimeBlink();
                        break;

                    case Paused:
                        updatePlayPauseButtons(false);

                        // Start blinking the time indicator
                        startTimeBlink();
                        break;

                    default:
                        break;
                }

                // Every state change redraws the list so the rows follow the service state.
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }

            } else if ("com.norretia.chrisbrown.popular.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra(
                            "com.norretia.chrisbrown.popular.extra.SEEK_POSITION", 0);
                    // The position goes straight into the seek bar, whose max is the duration set
                    // in refreshPlaybackUi; it defaults to 0 when the extra is missing.
                    seekBar.setProgress(seekPosition);

                    String formattedTime = TimeFormatter.format(seekPosition);
                    setCurrentTimeText(formattedTime);
                }
            } else if ("com.norretia.chrisbrown.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent.getStringExtra(
                            "com.norretia.chrisbrown.popular.extra.NOW_PLAYING_TEXT");
                // Empty text becomes no_track. Non-empty text is blanked when the service is
                // already Stopped and a real title is showing, so a late broadcast does not bring
                // a title back after stop.
                if (title == null || title.length() == 0) {
                    title = getString(R.string.no_track);
                } else {
                    if (audioService != null &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        // Playback has already stopped; don't show a stale title.
                        title = "";
                    }
                }

                setTrackTitle(title);
            } else if ("com.norretia.chrisbrown.popular.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.norretia.chrisbrown.popular.broadcast.ERROR".equals(action)) {
                // A null message leaves the title unchanged.
                String title = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.ERROR_MESSAGE");
                if (title != null) {
                    setTrackTitle(title);
                }
            }
        }
    }

    // Receiver for audio cache status messages.
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    // Receiver for playlist manager status.
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        /**
         * Handles the playlist manager's results. A loaded or expanded playlist replaces the
         * activity's, takes the stored shuffle and repeat modes, and goes to the service and the
         * adapter. A failed load triggers expansion, and an expansion error ends the refresh
         * animation.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced. It is true when the service has no
                // playlist or holds the one being replaced, meaning the service should take the
                // new one.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                // Shuffle and repeat come from the stored preferences and override whatever the
                // loaded file carried.
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1584112125_806ef919bc_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // syncServicePlaylist already hands the playlist over unless the service holds
                    // a different playlist; setPlaylist below repeats the hand-off when playing
                    // was computed true.
                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateModeIndicators();

                    // A freshly loaded playlist is saved back at once through the manager.
                    savePlaylist();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }

                    refreshPlaybackUi();

                    // A paused track of this playlist gets its time blinking again after the
                    // rebuild.
                    if (audioService != null && isPlayingCurrentPlaylist()
                            && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                        startTimeBlink();
                    }
                }
            } else if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No usable saved file, so the playlist is built from the resource arrays through
                // expandPlaylist, which also starts the refresh animation.
                expandPlaylist();
            } else if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Handled like PLAYLIST_LOADED, except that there is no save here (the expand
                // request already asked for saving) and no rebuild of the playback controls. The
                // refresh animation stops whether or not a playlist came back.
                boolean playing = audioService != null && (audioService.getPlaylist() == null
                        || audioService.getPlaylist().isSamePlaylist(playlist));
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();

                Playlist loadedPlaylist = Audioplayer_1584112125_806ef919bc_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    syncServicePlaylist(playlist);

                    setupRecyclerAdapter();

                    updateModeIndicators();

                    if (playing) {
                        audioService.setPlaylist(playlist);
                        audioService.retryCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent.getStringExtra(
                        "com.norretia.chrisbrown.popular.PlaylistManager.extra.STATUS");
                if (status != null) {
                    // Only ERROR_EXPANDING needs action: it ends the refresh animation. valueOf
                    // throws if the status string is not a PlaylistStatus name.
                    PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);
                    switch (playlistStatus) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Hands the given playlist to the audio service, keeping the playing track's index when the
    // service already holds a matching playlist.
    private void syncServicePlaylist(Playlist newPlaylist) {
        // Does nothing without a bound service or a new playlist. If the service holds a playlist
        // that does not match the activity's playlist field, the method returns when it is a
        // different playlist. When it is the same playlist, the service's current track is located
        // in newPlaylist and made current there. In every other case, newPlaylist inherits the
        // service's playback state before the service takes it, with its retry count reset.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.initStore();
                if (!servicePlaylist.matches(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }

                    // Example: if the service's index is 3 and item 3 is still the playing track,
                    // 3 is used. If not, the playing item is searched in newPlaylist by item and
                    // then by URI. An index that is not valid in newPlaylist, such as -1, leaves
                    // newPlaylist's current index unchanged.
                    int foundIndex = servicePlaylist.getCurrentIndex();
                    if (foundIndex == -1 || !AudioItem.areSameTrack(servicePlaylist
                            .getItem(foundIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            foundIndex = newPlaylist.indexOf(currentItem);
                            if (foundIndex == -1) {
                                // Try again to find the track by its url.
                                foundIndex = newPlaylist.indexOfUrl(currentItem.uri);
                            }
                        } else {
                            foundIndex = -1;
                        }
                    }

                    if (newPlaylist.isValidIndex(foundIndex)) {
                        newPlaylist.setCurrentIndex(foundIndex);
                    }
                }

                // Preserve the state of the audioService.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.retryCount = 0;
        }
    }

    /**
     * Code 50 is the write-settings screen opened by requestWriteSettings. If the permission was
     * granted, the stored request resumes through setSoundWithPermission; if it was refused, the
     * request is dropped. super runs for every code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        switch (requestCode) {
            case 50:
                if (canWriteSettings()) {
                    // Perform the blocked ringtone, notification, or alarm request now that
                    // the permission has been granted.
                    if (pendingRequestCode != -1 && pendingTrackIndex != -1) {
                        setSoundWithPermission(pendingRequestCode, pendingTrackIndex);
                    }
                } else {
                    pendingRequestCode = -1;
                    pendingTrackIndex = -1;
                }

                break;
        }

        super.onActivityResult(requestCode, resultCode, intent);
    }

    /**
     * Codes 1 to 3 come from setSoundWithPermission, and on grant the stored track gets the
     * matching sound type. The pending fields are cleared after any result, including codes
     * handled by super, so a refused request is forgotten.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[],
                                           int[] grantResults) {
        switch (requestCode) {
            case 1:
            case 2:
            case 3: {
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // The WRITE_EXTERNAL_STORAGE permission has been granted.
                    switch (requestCode) {
                        case 1:
                            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
                            break;

                        case 2:
                            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
                            break;

                        case 3:
                            setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
                            break;
                    }
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(
                        requestCode, permissions, grantResults);
                break;
        }

        pendingRequestCode = -1;
        pendingTrackIndex = -1;
    }

    /**
     * True only when the service is bound, a playlist exists and the service holds the same
     * playlist; most control updates depend on it.
     */
    private boolean isPlayingCurrentPlaylist() {
        return audioService != null && playlist != null &&
                playlist.isSamePlaylist(audioService.getPlaylist());
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Dialog 2 is the track info view and dialog 3 is an indeterminate progress dialog shown while
     * info loads. Cancelling dialog 3 cancels the task and removes the dialog, so it is built
     * again next time. Other ids go to super.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;

        switch(id) {

            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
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

            case 3:
                ProgressDialog prog = new ProgressDialog(this);
                dialog = prog;
                prog.setMessage(getString(R.string.getting_track_info));
                prog.setIndeterminate(true);
                prog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Stop the task.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;

            default:
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    /**
     * Runs each time a managed dialog is shown. For dialog 2 it fills the info view from the
     * trackInfo fields, hiding each section whose value is null or empty. For dialog 3 it starts
     * the task that fetches info for trackInfoItem, choosing a live stream, asset or stream task.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // The view exists only after onCreateDialog(2) has run, and nothing is filled unless
            // the info dialog is meant to be showing.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView titleText = trackInfoView.findViewById(R.id.title_text);
            if (titleText != null) {
                // An empty or null title shows the track_has_no_title text instead.
                String title = trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle :
                        getString(R.string.track_has_no_title);
                titleText.setText(title);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artistText = trackInfoView.findViewById(R.id.artist_text);
            // Heading, divider and value are shown or hidden together; the same pattern repeats
            // for album, year, shoutcast and description.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }

                if (artistText != null) {
                    artistText.setText(trackInfoArtist);
                    artistText.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }

                if (artistText != null) {
                    artistText.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView albumText = trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }

                if (albumText != null) {
                    albumText.setText(trackInfoAlbum);
                    albumText.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }

                if (albumText != null) {
                    albumText.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView yearText = trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }

                if (yearText != null) {
                    yearText.setText(trackInfoYear);
                    yearText.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }

                if (yearText != null) {
                    yearText.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcastText = trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setText(trackInfoShoutcast);
                    shoutcastText.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }

                if (shoutcastText != null) {
                    shoutcastText.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView descriptionText = trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }

                if (descriptionText != null) {
                    descriptionText.setText(trackInfoDescription);
                    descriptionText.setVisibility(View.VISIBLE);

                    final ScrollView scrollView =
                            trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        // Posted so the scroll runs after the view lays out the new description
                        // text.
                        scrollView.post(new Runnable() {
                            @Override
                            public void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }

                if (descriptionText != null) {
                    descriptionText.setVisibility(View.GONE);
                }
            }

        } else if (id == 3) {
            // Copied to a final local so the listener callbacks can use it.
            final AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A live stream URL that last returned an empty result is not fetched again;
                    // the empty result is shown at once. A new URL runs LiveStreamInfoTask, and an
                    // empty answer records the URL in lastBadHtml.
                    if (isNewBadHtml(item.uri)) {
                        trackInfoItem = item;
                        TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                            @Override
                            public void onTrackInfoReady(DownloadResult result) {
                                // Compared by reference with DownloadResult.empty().
                                if (result == DownloadResult.empty()) {
                                    lastBadHtml = item.uri;
                                }
                                showTrackInfo(item, result);
                            }
                        };
                        LiveStreamInfoTask task = new LiveStreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    } else {
                        showTrackInfo(item, DownloadResult.empty());
                    }
                } else {
                    trackInfoItem = item;
                    TrackInfoTask.Listener listener = new TrackInfoTask.Listener() {
                        @Override
                        public void onTrackInfoReady(DownloadResult result) {
                            showTrackInfo(item, result);
                        }
                    };

                    // Assets are opened with AssetManager.openFd, which throws IOException when
                    // the asset is missing or cannot be opened as a file descriptor. The catch
                    // clears the task and posts an empty result, so the user still sees the basic
                    // info.
                    if (item.isAsset()) {
                        AssetInfoTask task = new AssetInfoTask(listener);
                        trackInfoTask = task;
                        try {
                            String name = item.uri;
                            // folder may be null or empty, and then the URI is used unchanged as
                            // the asset name. Example: folder "tracks" and URI "a.mp3" open
                            // "tracks/a.mp3".
                            String folder = playlist.folder;
                            // Assets sit under the playlist's folder when one is set. The
                            // result is "folder/name".
                            if (folder != null && !"".equals(folder)) {
                                name = folder + "/" + name;
                            }
                            task.execute(new AssetFileDescriptor[]{getAssets().openFd(name)});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        showTrackInfo(item, DownloadResult.empty());
                                    }
                                });
                            }
                        }
                    } else {
                        StreamInfoTask task = new StreamInfoTask(listener);
                        trackInfoTask = task;
                        task.execute(new String[]{item.uri});
                    }
                }
            } else {
                // With no item to fetch, the progress dialog is removed. The removal is posted so
                // it runs after onPrepareDialog has returned.
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            removeDialog(3);
                        }
                    });
                }
            }
        }
    }

    /**
     * Checks run in order, and each failure shows a toast and stops. The order is: external
     * storage mounted, playlist present, valid index, not a live stream, and for TYPE_RINGTONE a
     * telephony-capable device. The work itself goes to SetRingtoneService with the item, the
     * playlist folder and the type, and its result broadcasts reach SetRingtoneReceiver.
     */
    private void setRingtone(int position, int type) {
        if (!isStorageMounted()) {
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (playlist == null) {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }

        AudioItem item = playlist.isValidIndex(position)
                ? playlist.getItem(position) : null;
        if (item == null) {
            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            return;
        }

        if (item.type.isLiveStream()) {
            String message = getString(R.string.unable_to_set_live_stream, getSoundTypeName(type));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
            return;
        }

        if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
        }

        Intent intent = new Intent(this, SetRingtoneService.class);
        intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.AUDIO_ITEM", item);
        intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.AUDIO_FOLDER",
                playlist.folder);
        intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_TYPE", type);
        startService(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stores the list scroll position on each pause, so restoreListPosition can return to it.
        saveListPosition();
        retainingInstance = false;
    }

    /**
     * Writes the first fully visible row (0 if there is none) into this activity's private
     * preferences. When a playlist exists, it also writes the playlist's playback state name and
     * current index. restoreListPosition reads back listIndex, and commit() writes synchronously.
     */
    private void saveListPosition() {
        if (layoutManager == null) {
            return;
        }

        int index = layoutManager.findFirstCompletelyVisibleItemPosition();
        if (index == RecyclerView.NO_POSITION) {
            index = 0;
        }

        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs == null) {
            return;
        }

        SharedPreferences.Editor editor = prefs.edit();
        if (editor == null) {
            return;
        }

        editor.putInt("listIndex", index);
        if (playlist != null) {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
        }

        editor.commit();
    }

    /**
     * Writes everything onCreate restores; when the info dialog is showing, the scroll offset is
     * first refreshed from the live dialog.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadHtml);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;

        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any track info fetch and stops the blinking before super.onDestroy. audioService is
     * dropped here, while unbinding already happened in onStop.
     */
    @Override
    public void onDestroy () {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;

        blinkScheduler.stop();
        audioService = null;

        super.onDestroy();
    }

    /**
     * The share item is pinned in the toolbar with its icon when shareActionEnabled is true, and
     * removed otherwise. The refresh item is kept only when needRefreshAction is true, and a start
     * request recorded before the menu existed is applied now.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (shareActionEnabled) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (menuItem != null) {
                    menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    menuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startRefreshAnimation();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Calls the base class overload that takes the inflater, with false as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Share text prefers the service's now-playing text and URL, then the activity playlist's
     * current item, and finally the station name, so the text sent is never empty. Stop sends the
     * service its stop action. Repeat items count as handled only when a playlist exists, shuffle
     * items report false after changing the mode, and refresh stores the list position before
     * expanding again.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;

        int id = item.getItemId();
        switch (id) {
            case R.id.share:
                String name = "";

                if (audioService != null && audioService.hasTrackLoaded()) {
                    String title = audioService.getNowPlayingText();
                    // The no_track placeholder is not shared as a title.
                    if (title != null && title.length() > 0 &&
                            !title.equals(getString(R.string.no_track))) {
                        name = getString(R.string.listening_to, title);
                    }

                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isUrlShown()) {
                        if (name.length() > 0) {
                            name += " ";
                        }
                        name += currentItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    name = buildListeningText(playlist.getCurrentItem());
                }

                if (name.length() == 0) {
                    name = getString(R.string.listening_to,
                            StationInfo.getStationName(this, stationId));
                }

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, name);
                startActivity(sendIntent);

                handled = true;
                break;

            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this,
                            audioService.getClass()));
                }

                handled = true;
                break;

            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                } else {
                    handled = false;
                }

                break;

            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                handled = false;
                break;

            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                handled = false;
                break;

            case R.id.refresh:
                saveListPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                handled = true;
                break;

            default:
                handled = false;
                break;
        }

        // Items not handled here, including the shuffle choices, are passed on to the base class.
        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Each time the menu opens, checks the submenu entries that match the stored shuffle and
     * repeat modes; an unknown repeat mode falls back to the off entry.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleMenu = shuffleMenuItem.getSubMenu();
            if (shuffleMenu != null) {
                Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
                int resId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                        : R.id.shuffle_mode_on;
                MenuItem item = shuffleMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatMenu = repeatMenuItem.getSubMenu();
            if (repeatMenu != null) {
                Playlist.RepeatMode repeatMode = getCurrentRepeatMode();
                int resId;
                switch (repeatMode) {
                    default:
                    case OFF:
                        resId = R.id.repeat_mode_off;
                        break;

                    case ONE_TRACK:
                        resId = R.id.repeat_mode_single;
                        break;

                    case ALL_TRACKS:
                        resId = R.id.repeat_mode_all;
                        break;
                }

                MenuItem item = repeatMenu.findItem(resId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Context items carry the track position as the item id and the action as the group id, as set
     * up in onCreateTrackContextMenu. Actions 1 to 3 first need the write-settings permission and
     * then the storage permission, while the rest act on playlist.getItem(pos) directly. After the
     * switch, the list is redrawn if a cache value was reset.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        boolean modelChanged = false;
        boolean trackEvent = false;

        int pos = menuItem.getItemId();
        // An item without a track position goes straight to the base class.
        if (pos == ListView.INVALID_POSITION) {
            return super.onContextItemSelected(menuItem);
        }

        int id = menuItem.getGroupId();
        switch (id) {
            case 1:  // Ringtones
                if (!ringtoneEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(1, pos);
                } else {
                    requestWriteSettings(1, pos);
                }

                break;

            case 2:  // Notification Sounds
                if (!notificationEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(2, pos);
                } else {
                    requestWriteSettings(2, pos);
                }

                break;

            case 3:  // Alarm Sounds
                if (!alarmEnabled) {
                    break;
                }

                if (canWriteSettings()) {
                    setSoundWithPermission(3, pos);
                } else {
                    requestWriteSettings(3, pos);
                }

                break;

            case 4:  // Share
                if (!shareEnabled) {
                    break;
                }

                Intent intent = null;

                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        String message = buildListeningText(item);

                        // Falls back to the station name when the built text is empty.
                        if (message.length() == 0) {
                            String stationName =
                                    StationInfo.getStationName(this, stationId);
                            message = getString(R.string.listening_to, stationName);
                        }

                        intent = new Intent(Intent.ACTION_SEND);
                        intent.setType("text/plain");
                        intent.putExtra(Intent.EXTRA_TEXT, message);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                }

                if (intent != null) {
                    startActivity(intent);
                }

                break;

            case 6:  // Track Info
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        trackInfoItem = item;
                        showDialog(3);
                    }
                }
                break;

            // Only for downloadable items that are not live streams. Builds a play intent for the
            // track and a pending intent that reloads the saved playlist, then asks the cache
            // service to download the file and fire the play intent. Without a bound cache
            // service, the same request goes out as a DOWNLOAD intent with AUTOPLAY set to true.
            case 11:  // Download and Play
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }

                    // Each PendingIntent takes its own RequestCodes.next() value, so the play and
                    // load pending intents carry distinct request codes.
                    int playRequestCode = RequestCodes.next();
                    String title = item.title;
                    Intent playIntent = new Intent("com.norretia.chrisbrown.popular.audio.action.PLAY",
                            null, this, AudioService.class);
                    playIntent.putExtra("com.norretia.chrisbrown.popular.extra.TRACK_INDEX", pos);
                    playIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
                    if (playlist != null) {
                        playIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYLIST_ID",
                                playlist.id);
                    }
                    playIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYLIST_MANAGER_PREFIX",
                            Audioplayer_1584112125_806ef919bc_PlaylistManager.getActionPrefix());
                    if (title != null && !title.isEmpty()) {
                        playIntent.putExtra("com.norretia.chrisbrown.popular.extra.TITLE", title);
                    }
                    Intent loadIntent = Audioplayer_1584112125_806ef919bc_PlaylistManager.createLoadIntent(this,
                            "Audioplayer_1584112125_806ef919bc_playlist.json");
                    playIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYLIST_LOAD_INTENT",
                            PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));

                    PendingIntent play = PendingIntent.getService(this, playRequestCode, playIntent, 0);
                    if (play != null) {
                        if (audioCacheService != null) {
                            audioCacheService.download(item.uri, false, true, play);
                        } else {
                            Intent serviceIntent = new Intent(
                                    "com.norretia.chrisbrown.popular.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            serviceIntent.putExtra(
                                    "com.norretia.chrisbrown.popular.extra.FROM_URI",
                                    item.uri);
                            serviceIntent.putExtra(
                                    "com.norretia.chrisbrown.popular.extra.AUTOPLAY",
                                    true);
                            serviceIntent.putExtra(
                                    "com.norretia.chrisbrown.popular.extra.AUTOPLAY_INTENT",
                                    play);
                            startService(serviceIntent);
                        }
                        trackEvent = true;
                    } else {
                        Toast.makeText(
                                this, R.string.error_unable_to_start_audio_service,
                                Toast.LENGTH_LONG).show();
                    }
                }

                break;

            // Queues a download without auto-play, either directly or through a DOWNLOAD intent
            // with AUTOPLAY set to false.
            case 12:  // Add to cache
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item == null || !item.isDownloadable() || item.type.isLiveStream()) {
                        break;
                    }

                    if (audioCacheService != null) {
                        audioCacheService.download(item.uri);
                    } else {
                        Intent serviceIntent = new Intent(
                                "com.norretia.chrisbrown.popular.AudioCache.action.DOWNLOAD", null,
                                getApplicationContext(), AudioCacheService.class);
                        serviceIntent.putExtra(
                                "com.norretia.chrisbrown.popular.extra.FROM_URI",
                                item.uri);
                        serviceIntent.putExtra(
                                "com.norretia.chrisbrown.popular.extra.AUTOPLAY", false);

                        startService(serviceIntent);
                    }
                }

                break;

            case 13:  // Cancel Download
                // Cancelling a download needs the bound cache service; otherwise nothing happens.
                if (!(playlist == null || audioCacheService == null)) {
                    AudioItem item = playlist.getItem(pos);

                    if (item != null) {
                        audioCacheService.cancelDownload(item.uri);
                    }
                }

                break;

            case 14:
            case 15:  // Play
                playTrackAt(pos);
                trackEvent = true;

                break;

            // Pause, stop and seek back apply only when the service plays this playlist and pos is
            // its current track; auto-start is turned off and the retry count reset first.
            case 16:  // Pause
                if (!(playlist == null || audioService == null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);

                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent =
                                new Intent(
                                        audioService.getPauseAction(),
                                        null, this, audioService.getClass());
                        startService(serviceIntent);
                    }
                }

                break;

            case 17:  // Stop
                if (!(playlist == null || audioService == null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);

                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        Intent serviceIntent = new Intent(audioService.getStopAction(), null, this,
                                audioService.getClass());
                        startService(serviceIntent);
                    }
                }

                break;

            // Seek back rewinds the current track and zeroes its stored int value in the cache;
            // for any other track it only zeroes the stored value. Either way the rows are
            // redrawn.
            case 18:  // Seek Back
                if (!(playlist == null || audioService == null)) {
                    boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist()) &&
                            playlist.isCurrentIndex(pos);

                    if (isCurrentTrack) {
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemIntValue(playlist.getItemUri(pos), 0);
                        }
                        modelChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemIntValue(playlist.getItemUri(pos), 0);
                        modelChanged = true;
                    }
                }

                break;

            case 19:  // Remove Download
                // Deletes the cached file through the bound cache service, or through a DELETE
                // intent when none is bound.
                if (playlist != null) {
                    AudioItem item = playlist.getItem(pos);
                    if (item != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(item.uri);
                        } else {
                            Intent serviceIntent =
                                    new Intent(
                                            "com.norretia.chrisbrown.popular.AudioCache.action.DELETE",
                                            null, getApplicationContext(),
                                            AudioCacheService.class);
                            serviceIntent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI",
                                    item.uri);
                            startService(serviceIntent);
                        }
                    }
                }

                break;

            default:
                return super.onContextItemSelected(menuItem);
        }

        if (modelChanged) {
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }

        if (trackEvent) {
            getEventName();
            getActivityTitleForAnalytics();
        }

        return true;
    }

    /**
     * Called from the task listeners and the asset error path. It clears the task state at once,
     * then, on the handler's thread, swaps the progress dialog for the info dialog.
     * removeDialog(3) lets the next fetch build a fresh progress dialog, and the scroll returns to
     * the top.
     */
    private void showTrackInfo(final AudioItem item, final DownloadResult result) {
        // The task is now over.
        trackInfoTask = null;
        trackInfoItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    removeDialog(3);

                    fillTrackInfo(item, result);
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    showDialog(2);
                    isNewBadHtml(item.uri);
                }
            });
        }
    }

    /**
     * With a non-empty result, the title gets the result message after a blank line. The shoutcast
     * section then lists online or offline status, current and unique listeners, peak listeners,
     * max listeners and bitrate, one per line. Without a result only the item title shows. Artist,
     * album and year are cleared on every call so those sections stay hidden, and the description
     * comes from the item.
     */
    private void fillTrackInfo(AudioItem item, DownloadResult result) {
        String shoutcast;
        if (result != null && result != DownloadResult.empty()) {
            String newline = System.getProperty("line.separator");
            // Example: title "Song" with message "Live" gives "Song", two line separators, then
            // "Live"; an empty message leaves "Song".
            trackInfoTitle = result.getMessage().length() > 0
                    ? item.title + newline + newline + result.getMessage() : item.title;

            StringBuilder shoutcastStringBuilder = new StringBuilder();
            shoutcast = shoutcastStringBuilder
                    .append(getString(result.status != 0 ?
                            R.string.metadata_status_online :
                            R.string.metadata_status_offline))
                    .append(newline)
                    .append(getString(R.string.metadata_current_listeners,
                            result.currentListeners,
                            result.uniqueListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_peak_listeners,
                            result.peakListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_max_listeners,
                            result.maxListeners))
                    .append(newline)
                    .append(getString(R.string.metadata_bitrate, result.bitrate))
                    .toString();
        } else {
            trackInfoTitle = item.title;
            shoutcast = "";
        }

        trackInfoShoutcast = shoutcast;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";

        trackInfoDescription = item.description;
    }

    private void showToast(String message) {
        if (message != null && message.length() > 0) {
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
     * Routes the control buttons by view id. Play gives the service the activity playlist and
     * starts its current track, while pause and stop send the service actions. Previous and next
     * go to the service when it plays this playlist; otherwise they move the playlist's current
     * track and redraw the list. The indicators cycle the shuffle and repeat modes.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();

        if (id == R.id.play) {
            // Save the current playlist in the AudioService, and start playback.
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.retryCount = 0;

                Intent playIntent = new Intent(
                        audioService.getPlayAction(), null, this, audioService.getClass());
                // Uses the playlist's current index, or 0 when there is no playlist.
                int trackIndex = playlist != null ? playlist.getCurrentIndex() : 0;
                playIntent.putExtra(
                        "com.norretia.chrisbrown.popular.extra.TRACK_INDEX", trackIndex);
                playIntent.putExtra(
                        "com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);

                startService(playIntent);

                getEventName();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent =
                        new Intent(
                                audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stopIntent =
                        new Intent(
                                audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == R.id.prev) {
            if (isPlayingCurrentPlaylist()) {
                Intent prevIntent =
                        new Intent(
                                audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingCurrentPlaylist()) {
                Intent nextIntent =
                        new Intent(
                                audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.advance(Playlist.AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Toggles between SEQUENTIAL and SHUFFLE and shows a toast for the new state.
            Playlist.ShuffleMode shuffleMode = getCurrentShuffleMode();
            if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode currRepeatMode = getCurrentRepeatMode();

            // Repeat cycles OFF → ONE_TRACK → ALL_TRACKS → OFF, with a toast for each new mode.
            switch (currRepeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;

                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;

                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                    break;

                default:
                    break;
            }
        }
    }

    /**
     * Sets the mode on the activity playlist, reshuffling it when shuffle is turned on, then on
     * the service's playlist. The service's playlist is reshuffled only when hasSameOrder reports
     * a different order from the activity playlist, or when there is no activity playlist. The
     * icon is updated and the mode stored under PLAYLIST_MODE, where getCurrentShuffleMode reads
     * it first.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
        if (playlist != null) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
        if (servicePlaylist != null) {
            servicePlaylist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (playlist != null ? !servicePlaylist.hasSameOrder(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }

        updateShuffleIcon(shuffleMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shuffle on uses primaryColor; off uses accentColor with the plain shuffle icon.
     */
    private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
        ImageButton indicatorImageButton = findViewById(R.id.indicator_shuffle);
        if (indicatorImageButton != null) {
            int color;
            switch (shuffleMode) {
                case SEQUENTIAL:
                    indicatorImageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = accentColor;
                    break;

                case SHUFFLE:
                    color = primaryColor;
                    break;

                default:
                    indicatorImageButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    indicatorImageButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorImageButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies the mode to the service and to the activity playlist, updates the icon, and stores
     * the mode under REPEAT_MODE for getCurrentRepeatMode.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }

        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIcon(repeatMode);

        SharedPreferences prefs = getActivityPreferences();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * ONE_TRACK uses the repeat-one icon and the other modes the plain icon. OFF is tinted with
     * accentColor and the two on modes with primaryColor.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
        ImageView indicatorView = findViewById(R.id.indicator_repeat);
        if (indicatorView != null) {
            int color;
            switch (repeatMode) {
                case OFF:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = accentColor;
                    break;

                case ONE_TRACK:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = primaryColor;
                    break;

                case ALL_TRACKS:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(
                            ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
                    color = primaryColor;
                    break;

                default:
                    indicatorView.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    indicatorView.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            indicatorView.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Reads the stored modes, so the icons match the entries the options menu checks.
     */
    private void updateModeIndicators() {
        updateShuffleIcon(getCurrentShuffleMode());
        updateRepeatIcon(getCurrentRepeatMode());
    }

    /**
     * The pause button shows only when play is requested and the service is on this playlist, and
     * the play button shows otherwise. When both views exist, exactly one of the two is visible.
     */
    private void updatePlayPauseButtons(boolean play) {
        boolean isPlaying = play && isPlayingCurrentPlaylist();
        if (playButton == null) {
            playButton = findViewById(R.id.play);
        }
        if (playButton != null) {
            if (!isPlaying) {
                playButton.setVisibility(View.VISIBLE);
            } else {
                playButton.setVisibility(View.GONE);
            }
        }
        if (pauseButton == null) {
            pauseButton = findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private void startTimeBlink() {
        if (blinkScheduler != null) {
            blinkScheduler.start();
        }
    }

    /**
     * The time is made visible after stopping so the blink never leaves it hidden. Without a found
     * time view, nothing is stopped.
     */
    private void stopTimeBlink() {
        if (blinkScheduler != null && currentTimeView != null) {
            blinkScheduler.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * prefs.getString falls back to SEQUENTIAL, and a stored string that is not a ShuffleMode name
     * makes valueOf throw. Null is returned only when there are no preferences.
     */
    private Playlist.ShuffleMode loadShuffleMode() {
        final String key = "PLAYLIST_MODE";

        SharedPreferences prefs = getActivityPreferences();
        return prefs != null
                ? Playlist.ShuffleMode.valueOf(prefs.getString(key, Playlist.ShuffleMode.SEQUENTIAL.name()))
                : null;
    }

    private Playlist.RepeatMode loadRepeatMode() {
        final String key = "REPEAT_MODE";

        SharedPreferences prefs = getActivityPreferences();
        return prefs != null
                ? Playlist.RepeatMode.valueOf(prefs.getString(key, Playlist.RepeatMode.OFF.name()))
                : null;
    }

    /**
     * The stored preference wins. The playlist's mode, then the service's, then SEQUENTIAL are
     * used only when no preferences are available.
     */
    private Playlist.ShuffleMode getCurrentShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadShuffleMode();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getCurrentRepeatMode() {
        Playlist.RepeatMode repeatMode = loadRepeatMode();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }

        return repeatMode;
    }

    /**
     * A named preferences file rather than getPreferences, which saveListPosition uses and which
     * is keyed to the activity class.
     */
    private SharedPreferences getActivityPreferences() {
        return getSharedPreferences("com.norretia.chrisbrown.popular.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Puts a playlist built with this activity's file key, load mode, modes and owner (no
     * resources) into the manager's static slot. It then starts the manager with the EXPAND
     * action, the four resource array ids, the file name and SAVE_AFTER_EXPANDING. The answer
     * arrives as PLAYLIST_EXPANDED or ERROR, and both stop the refresh animation started here.
     */
    private void expandPlaylist() {
        Intent intent = new Intent(
                "com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audioplayer_1584112125_806ef919bc_PlaylistManager.class);

        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.fileKey = "Audioplayer_1584112125_806ef919bc/playlist_0";
        builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        builder.shuffleMode = getCurrentShuffleMode();
        builder.repeatMode = getCurrentRepeatMode();
        builder.ownerClass = this.getClass().getName();
        Audioplayer_1584112125_806ef919bc_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audioplayer_1584112125_806ef919bc_track_files);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audioplayer_1584112125_806ef919bc_track_titles);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audioplayer_1584112125_806ef919bc_track_descriptions);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audioplayer_1584112125_806ef919bc_track_types);
        intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME",
                "Audioplayer_1584112125_806ef919bc_playlist.json");
        intent.putExtra(
                "com.norretia.chrisbrown.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);

        startRefreshAnimation();
    }

    /**
     * Without a menu item yet, only the request is recorded, and onCreateOptionsMenu starts the
     * animation once the item exists.
     */
    private void startRefreshAnimation() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void stopRefreshAnimation() {
        // Reverses the effect of startRefreshAnimation().
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    // Sets up the list adapter for the current playlist and handles a pending auto-play request.
    private void setupRecyclerAdapter() {
        // Creates the adapter on first use and afterwards gives the existing adapter the new
        // playlist, then scrolls to the stored row. With a bound service it handles auto-play. An
        // intent index is played when the service is preparing, or is paused on another playlist,
        // and is consumed either way; otherwise a pending auto-play starts track 0 under the same
        // condition. Without a service, autoPlayIndex waits for onServiceConnected.
        if (recyclerView == null) {
            return;
        }

        if (recyclerView.getAdapter() == null) {
            PlaylistAdapter adapter = new PlaylistAdapter(this, this, this, playlist,
                    R.layout.audio_list_row_audioplayer_1584112125_806ef919bc);
            recyclerView.setAdapter(adapter);
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreListPosition();

        if (playlist != null) {
            if (audioService != null) {
                if (autoPlayIndex >= 0) {
                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing()
                                    || audioService.isPaused() && !samePlaylist) {
                        playTrackAt(autoPlayIndex);
                    }
                    autoPlayIndex = -1;
                } else {
                    if (!autoPlayPending) {
                        return;
                    }

                    boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isPreparing() ||
                            audioService.isPaused() && !samePlaylist) {
                        playTrackAt(0);
                    }
                }

                autoPlayPending = false;
            }

        }
    }

    /**
     * Runs when the AudioService binding completes and when it drops.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder is a ServiceBinder whose service reference is read with get().
            audioService =
                    (AudioService) ((ServiceBinder) service).service.get();
            serviceBound = true;

            // Controls are refreshed first from the service's own state.
            refreshPlaybackUi();

            // Start blinking the time indicator
            if (audioService != null && isPlayingCurrentPlaylist() &&
                    audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                startTimeBlink();
            }

            // Pass the playlist to the AudioService if needed.
            if (playlist != null && audioService != null) {
                Playlist audioPlaylist = audioService.getPlaylist();
                // If the service already has a non-empty copy of this playlist, the activity
                // adopts the service's instance, so both share one current index and state. A
                // different non-empty playlist is left playing untouched. An empty or missing
                // service playlist is replaced by the activity's.
                if (audioPlaylist != null && audioPlaylist.getSize() != 0) {
                    if (playlist.isSamePlaylist(audioPlaylist)) {
                        playlist = audioPlaylist;
                        audioService.retryCount = 0;
                        audioService.setAutoStart(false);

                        PlaylistAdapter adapter =
                                (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(audioPlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.retryCount = 0;
                    audioService.setAutoStart(false);
                }

                // Auto-play requests still pending from the intent are served here, now that the
                // service is known.
                if (autoPlayIndex >= 0) {
                    playTrackAt(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            updateModeIndicators();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };

    /**
     * Connection for the audio cache service. On connect it keeps the service, then calls
     * mergeCacheFile with "audio_cache.dat" and setCurrentFile with this activity's own cache file
     * name.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService =
                    (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheServiceBound = true;
            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1584112125_806ef919bc_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheServiceBound = false;
            // pendingLoad is dropped along with the connection.
            pendingLoad = null;
        }
    };

    /**
     * Makes index current in the activity playlist. If the adapter has an item there and the
     * service is bound, it gives the service the playlist and starts it with a PLAY intent for
     * that index. trackTitleView is nulled so the next title update looks the view up again. If
     * the service is not bound yet, the same intent is used to bind; otherwise the controls are
     * refreshed.
     */
    private void playTrackAt(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem item = adapter != null ? adapter.getItem(index) : null;
        if (item == null || audioService == null) {
            return;
        }

        // Save the current playlist in the AudioService, and start playback.
        audioService.setPlaylist(playlist);
        audioService.retryCount = 0;
        audioService.setAutoStart(false);

        Intent intent = new Intent(
                audioService.getPlayAction(), null, this, audioService.getClass());
        intent.putExtra(
                "com.norretia.chrisbrown.popular.extra.TRACK_INDEX", index);
        startService(intent);

        trackTitleView = null;

        if (!serviceBound) {
            bindRequested = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            refreshPlaybackUi();
        }
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to the top if none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int index = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(index);
            }
        }
    }

    @Override
    public void onTrackClick(int position) {
        // Negative positions, such as RecyclerView.NO_POSITION (-1), are ignored.
        if (position < 0) {
            return;
        }

        playTrackAt(position);
        getEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Adds context items with the track index as the item id and the action as the group id,
     * matching onContextItemSelected. The items are 6 track info (only when the item exists), 1
     * ringtone (which also needs telephony), 2 notification, 3 alarm and 4 share, each behind its
     * enabled flag.
     */
    @Override
    public void onCreateTrackContextMenu(ContextMenu menu, int trackIndex) {
        if (playlist == null || !playlist.isValidIndex(trackIndex)) {
            return;
        }

        AudioItem item = playlist.getItem(trackIndex);
        if (item != null) {
            menu.setHeaderTitle(item.title);
            menu.add(6, trackIndex, Menu.NONE, R.string.audio_context_menu_track_info);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (ringtoneEnabled && hasTelephony()) {
            menu.add(1, trackIndex, Menu.NONE, R.string.audio_context_menu_ringtone);
        }

        if (notificationEnabled) {
            menu.add(2, trackIndex, Menu.NONE, R.string.audio_context_menu_notification_sound);
        }

        if (alarmEnabled) {
            menu.add(3, trackIndex, Menu.NONE, R.string.audio_context_menu_alarm_sound);
        }

        if (shareEnabled) {
            menu.add(4, trackIndex, Menu.NONE, R.string.audio_context_menu_share);
        }
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR actions; both branches take no action.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.norretia.chrisbrown.popular.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }
}
