/*
 * Shows a playlist of audio tracks with transport controls, a seek bar and per-track actions,
 * while playback runs in a bound AudioService and cached files are tracked by a bound
 * AudioCacheService. The playlist is either built from resource arrays or requested from the
 * playlist manager service. That service's broadcasts come back through PlaylistManagerReceiver
 * and are reconciled with the playlist the playback service already holds. Controls and menu
 * choices send action intents to the services, and state returns as local broadcasts and
 * one-second position polling. onStart binds and registers receivers; onStop saves, unbinds and
 * unregisters, so lasting UI state lives in fields, preferences and the saved Bundle.
 */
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
 * Implements the button click listener and the adapter's row-click and row-menu callbacks, so
 * PlaylistAdapter reports taps and context menus back to this activity together with the row
 * position.
 */
public class Audioplayer_1593614248_49381ea532 extends AndromoActivity implements View.OnClickListener, 
	PlaylistAdapter.OnTrackClickListener, PlaylistAdapter.OnTrackMenuListener
{
	/**
	 * Context menu group ids. onContextItemSelected switches on the group to pick the action,
	 * while the item id carries the playlist position, so every group value must stay distinct.
	 */
	private static final int MENU_GROUP_SET_RINGTONE            = 1;
	private static final int MENU_GROUP_SET_NOTIFICATION_SOUND  = 2;
	private static final int MENU_GROUP_SET_ALARM_SOUND         = 3;
	private static final int MENU_GROUP_SHARE                   = 4;
	private static final int MENU_GROUP_TRACK_INFO              = 6;
	private static final int MENU_GROUP_PLAY_AND_DOWNLOAD       = 11;
	private static final int MENU_GROUP_DOWNLOAD                = 12;
	private static final int MENU_GROUP_SKIP_DOWNLOAD           = 13;
	private static final int MENU_GROUP_PLAY                    = 14;
	private static final int MENU_GROUP_RESUME                  = 15;
	private static final int MENU_GROUP_PAUSE                   = 16;
	private static final int MENU_GROUP_STOP                    = 17;
	private static final int MENU_GROUP_PLAY_FROM_BEGINNING     = 18;
	private static final int MENU_GROUP_DELETE                  = 19;

	/**
	 * The three sound request codes also name the sound kind in setAsSound and serve as permission
	 * request codes in onRequestPermissionsResult. REQUEST_WRITE_SETTINGS is kept apart from them
	 * so onActivityResult can recognise the return from the system write-settings screen.
	 */
	private static final int REQUEST_RINGTONE_PERM              = 1;
	private static final int REQUEST_NOTIFICATION_SOUND_PERM    = 2;
	private static final int REQUEST_ALARM_SOUND_PERM           = 3;
	private static final int REQUEST_WRITE_SETTINGS             = 50;

	/**
	 * Managed dialog ids. showDialog has onCreateDialog build a dialog once and onPrepareDialog
	 * fill it on every show. removeDialog discards the dialog, so the next show builds it afresh.
	 */
	private static final int DIALOG_TRACK_INFO                  = 2;
	private static final int DIALOG_GETTING_TRACK_INFO          = 3;

	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000 = 86,400,000). It is sent as the max-age extra
	 * with playlist load requests in the ordinary case.
	 */
	private static final long MILLISECS_PER_DAY                 = 86400000L;

	private static boolean initialized = true;
	/**
	 * Shared by every instance of the activity; isParentReachable asks it whether a parent screen
	 * can be reached.
	 */
	private static AndromoActivity.ParentChecker parentLookup = new AndromoActivity.ParentChecker();

	protected LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;
	
	/**
	 * -1 means no station chosen yet. onCreate replaces it with the default station id, which the
	 * share actions use for their fallback text.
	 */
	int stationId = -1;
	private String statusText;
	
	/**
	 * Holds a set-sound request across the asynchronous steps it may wait on: the rationale
	 * dialog, the system permission prompt and the write-settings screen. -1 in either field means
	 * nothing is pending, and every outcome resets both.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackIndex = -1;

	/**
	 * Track whose info is being fetched for the progress dialog. It is saved in the instance
	 * state, and a non-null value after recreation makes onCreate request the playlist with a max
	 * age of 0.
	 */
	AudioItem gettingTrackInfoItem;
	/**
	 * Running info task, kept so that cancelling the progress dialog or destroying the activity
	 * can cancel it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of the last live stream whose info lookup returned DownloadResult.empty(); later lookups
	 * for that uri skip the network task. It is volatile so a write made on one thread is seen by
	 * the others, and it survives recreation through the saved Bundle.
	 */
	volatile String lastBadHtml;
	
	/**
	 * True when the resource arrays describe a playlist that must be loaded or expanded by the
	 * playlist manager rather than built directly. It decides whether onStop saves and whether
	 * onRestart re-syncs.
	 */
	private boolean playlistExpandable;
	private boolean retainedInstance;
	/**
	 * Remembers a refresh spinner requested before the options menu existed, so
	 * onCreateOptionsMenu can start it once the refresh item is found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; set when the playlist is
	 * expandable.
	 */
	private boolean needRefreshAction;
	/**
	 * When set, the first track plays as soon as both the playlist and the service are available,
	 * unless autoPlayTrack names a specific track.
	 */
	private boolean refreshPending;
	
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    /**
     * Text shown by the track info dialog. showTrackInfo fills it and onPrepareDialog draws it.
     * onSaveInstanceState and onCreate carry it, with the description scroll offset, across
     * recreation.
     */
    String trackInfoTitle, trackInfoAlbum, trackInfoArtist, trackInfoYear, trackInfoShoutcast, trackInfoDescription;
    int trackInfoScrollY;
    
    private MenuItem refreshMenuItem;

    /**
     * True while the track info dialog is open. Its OK button or a cancel clears it, and it is
     * saved so a recreated activity knows the dialog was showing.
     */
    boolean showingTrackInfo;
    /**
     * The playlist shown in the list. After onServiceConnected adopts the service's copy it is the
     * same instance the service holds, so changes made through either are seen by both.
     */
    private Playlist playlist;
    private PendingLoad pendingLoader;
	private AudioService audioService;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	private View trackInfoView;
	/**
	 * Single toast reused by showToast, so quick successive messages replace the text of one toast
	 * instead of queueing several.
	 */
	private Toast toast = null;
	/**
	 * Starting tint for the controls; applyColorTheme replaces both values from the toolbar theme
	 * or swatch.
	 */
	private int accentColor = -536870913;
	private int iconColor = -536870913;
	/**
	 * serviceBound becomes true only when the connection reports in. bindRequested is set as
	 * bindService is called, so onStart does not bind twice while a connection is pending, and
	 * onStop unbinds whenever either flag is set.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	private boolean cacheBound;
	private AudioCacheService audioCacheService;
    private CacheUpdateTask cacheTask;
    
	private int toolbarColor;
	
	/**
	 * These flags decide which entries onCreateTrackContextMenu adds, and onContextItemSelected
	 * checks them again before acting. showTrackShareOption controls the share item of the options
	 * menu.
	 */
	private boolean showRingtoneOption       = true;
	private boolean showNotificationOption   = true;
	private boolean showAlarmOption          = true;
	private boolean showShareOption          = true;
	private boolean showTrackShareOption     = true;
	
	/**
	 * Flipped on each blinker tick, so the elapsed time alternates between visible and invisible.
	 */
	private boolean blinkVisible             = false;
	private final Handler handler = new Handler();
	private int lastRotation                 = -1;
	/**
	 * Playlist position from the launching intent's "AutoPlayTrack" extra, or -1 for none.
	 * Whichever of onServiceConnected and refreshPlaylistView first has both playlist and service
	 * consumes it and resets it to -1.
	 */
	private int autoPlayTrack                = -1;
	private PlayerMode playerType            = PlayerMode.STREAM;

	/**
	 * Receives the bound playback service. On connect it reconciles the service's playlist with
	 * the one shown here and applies any pending autoplay.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
    		// ServiceBinder holds the service behind a get() call. A null from it leaves
    		// audioService null, which the checks below and elsewhere tolerate.
    		audioService = (AudioService) ((ServiceBinder) binder).service.get();
			serviceBound = true;
			
			// Redraws the player from the service state first, so the paused check below works on
			// freshly found views.
			refreshPlayerUi();
        	// A service that connects while paused on this playlist restarts the blinking elapsed
        	// time, as the Paused broadcast would have done.
        	if(audioService != null && isPlayingCurrentPlaylist()
        			&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
		    	if(blinker != null)
		    		blinker.start();
        	}

        	// There are three cases. A service with no tracks takes this playlist without
        	// starting. A service already holding the same playlist has its copy adopted here and
        	// given to the adapter, so the current index and state match what is playing. A
        	// service holding another playlist is left untouched.
        	if(playlist != null && audioService != null) {
        		Playlist servicePlaylist = audioService.getPlaylist();

        		if(servicePlaylist == null || servicePlaylist.getSize() == 0) {
        			audioService.setPlaylist(playlist);
    	    		audioService.retryCount = 0;
            		audioService.setAutoStart(false);
        		} else if(playlist.isSamePlaylist(servicePlaylist)) {
	        		playlist = servicePlaylist;

    	    		audioService.retryCount = 0;
            		audioService.setAutoStart(false);
    	        	
    	        	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    	        	if(adapter != null)
    	        		adapter.setPlaylist(servicePlaylist); 
        		}

        		// An explicit autoplay position wins over refreshPending, and both are cleared
        		// once handled so a later reconnect does not play again. For example,
        		// autoPlayTrack 3 starts the fourth row.
        		if(autoPlayTrack >= 0) {
        			playTrackAt(autoPlayTrack);
        			autoPlayTrack = -1;
        			refreshPending = false;
            	} else if(refreshPending) {
        			playTrackAt(0);
        			refreshPending = false;
            	}
			}
        	
        	// Icons follow the stored preference values first, falling back to the playlist or
        	// service only when preferences are unavailable.
        	updateShuffleIcon(getShuffleMode()); 
        	updateRepeatIcon(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
		}
	};

    /**
     * Binds the cache service. On connect it merges the shared cache index into the service and
     * then selects this activity's own cache file, in that order.
     */
    private ServiceConnection cacheServiceConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).service.get();
            cacheBound = true;

            audioCacheService.mergeCacheFile("audio_cache.dat");
            audioCacheService.setCurrentFile("Audioplayer_1593614248_49381ea532_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // A disconnect also drops pendingLoader along with the bound flag.
            pendingLoader = null;
        }
    };

	// Toggles the elapsed time display while playback is paused
	private BlinkScheduler blinker = new BlinkScheduler(new Runnable() {

		@Override
		public void run() {
			if(currentTimeView != null) {
				currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}			
	});

	/**
	 * Polls the service position once a second while playing. It reposts itself only when
	 * isPlaying() is true, so pausing or stopping ends the loop and refreshPlayerUi starts it
	 * again. A position of -1 means none is known, and the time text then reads 0:00.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		public void run() {
			if(audioService == null)
				return;
			
			if(seekBar == null)
				return;
			
			int seekPos = audioService.getCurrentPosition();
			if(seekPos  != -1) {
				seekBar.setProgress(seekPos);
				String timeStr = TimeFormatter.format(seekPos);
				setCurrentTimeText(timeStr);
				
			} else {
				seekBar.setProgress(seekPos);
				setCurrentTimeText("0:00");
			}
			
			if(audioService.isPlaying())
				seekBar.postDelayed(progressUpdater, 1000);
		}
	};

	/**
	 * Checks the storage permission and, when it is already granted, sets the sound at once.
	 * requestCode picks the sound kind (1 ringtone, 2 notification, 3 alarm) and trackIndex
	 * is the playlist position. Both are stored first, because the permission dialog and its result
	 * arrive later, on another callback.
	 */
	private void setAsSound(final int requestCode, final int trackIndex) {
		// granted stays false whenever a request is made, because that result arrives later in
		// onRequestPermissionsResult, or not at all.
		boolean granted = false;
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		
		if(ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) 
				!= PackageManager.PERMISSION_GRANTED)
		{
			// When the user has refused before, an explanation dialog comes first. Its OK button
			// asks again with the stored code, while Cancel, any other button or dismissing the
			// dialog clears the pending request.
			if(ActivityCompat.shouldShowRequestPermissionRationale(this,
					   Manifest.permission.WRITE_EXTERNAL_STORAGE)) 
			{
				showPermissionDialog(getString(R.string.file_save_permission_request), new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
			    		switch(which) {
			    		case DialogInterface.BUTTON_POSITIVE:
			    			ActivityCompat.requestPermissions(Audioplayer_1593614248_49381ea532.this,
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

			} else
				ActivityCompat.requestPermissions(this,
						new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
						requestCode);
		} else 
			granted = true;
	
		// With the permission already held, the sound is set at once and the pending fields are
		// cleared, since no callback will follow. A request code outside 1 to 3 does nothing.
		if(granted) {
			switch(requestCode) {
			case REQUEST_RINGTONE_PERM: 
				setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;

			case REQUEST_NOTIFICATION_SOUND_PERM: 
				setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
				
			case REQUEST_ALARM_SOUND_PERM:
				setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
				
			default:
				break;
			}
	
			pendingRequestCode = -1;
			pendingTrackIndex = -1;
		}
	}
	
    /**
     * Asks the playlist manager service to load the saved playlist file, passing maxAgeMillis as
     * the max-age extra. The outcome arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast, and the latter starts an expansion.
     */
    private void loadPlaylist(long maxAgeMillis) {
      	Intent intent = new Intent("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.action.LOAD",
  				null, this, Audioplayer_1593614248_49381ea532_PlaylistManager.class);

              intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", 
              		"Audioplayer_1593614248_49381ea532_playlist.json");
      		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
      		startService(intent);
    }
	
	/**
	 * Builds the share text for a track. With a title, any non-empty artist, album and year follow
	 * in brackets with comma separators: title "Song", artist "A", no album and year "2001" give
	 * "Song (A, 2001)", and with none of them just "Song". Items that show their URL get a space
	 * and the uri appended. Without a title the uri alone is used, and with neither an empty
	 * string. The result is always wrapped in the listening_to string.
	 */
	private String buildNowPlayingText(AudioItem audioItem) {
		String artist = "";
		String album = "";
		String year = "";
		
		if(audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
			artist = audioItem.artist;
			album = audioItem.album;
			year = audioItem.year;

			boolean haveArtist = (artist != null && artist.length() > 0);
			boolean haveAlbum = (album != null && album.length() > 0);
			boolean haveYear = (year != null && year.length() > 0);
			
			if(haveArtist || haveAlbum || haveYear) {
				artist = audioItem.title + " (";
				if(haveArtist) {
					artist += audioItem.artist;
					if(haveAlbum)
						artist += ", " + audioItem.album;
					if(haveYear)
						artist += ", " + audioItem.year;
				} else if(haveAlbum) {
					artist += audioItem.album;
					if(haveYear)
						artist += ", " + audioItem.year;
				} else if(haveYear)
					artist += audioItem.year;
				artist += ")";
			} else
				artist = audioItem.title;
				
			if(audioItem.isUrlShown()) {
				if(artist.length() > 0)
					artist += " ";
				artist += audioItem.uri;
			}
		} else if(audioItem != null && audioItem.uri != null && audioItem.uri.length() > 0)
			artist = audioItem.uri;

		return getString(R.string.listening_to, artist);
	}
	
	/**
	 * Runtime write-settings consent exists only from API 23 (M); earlier versions report it as
	 * always available.
	 */
	private boolean canWriteSettings() {
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
				Settings.System.canWrite(this) :
					true;
	}
	
	/**
	 * Records the pending request and explains why the system write-settings screen is needed. OK
	 * opens that screen for this package with REQUEST_WRITE_SETTINGS, and onActivityResult resumes
	 * the request when the user returns.
	 */
	private void promptWriteSettings(final int requestCode, final int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackIndex = trackIndex;
		showPermissionDialog(getString(R.string.write_settings_permission_request), new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
	    		switch(which) {
	    		case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
	    			intent.setData(Uri.parse("package:com.norretia.chrisbrown.popular"));
	    			startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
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
	
	/**
	 * Produces "audio_event" from the lowercased prefix.
	 */
	private static String onClickEventName() {
		return "Audio".toLowerCase() + "_event";
	}
	
	/**
	 * Both buttons share the click listener, which tells them apart by its which argument.
	 * Dismissing with back or an outside touch goes to onCancel instead.
	 */
	private void showPermissionDialog(String message, DialogInterface.OnClickListener onClick, 
			                          DialogInterface.OnCancelListener onCancel) 
	{
		new AlertDialog.Builder(this)
	    	.setMessage(message)
	    	.setPositiveButton(android.R.string.ok, onClick)
	    	.setNegativeButton(android.R.string.cancel, onClick)
	    	.setOnCancelListener(onCancel)
	    	.create().show();
	}
	
	/**
	 * True only when the service is bound and holds the same playlist shown here. Most player UI
	 * updates and all service broadcasts are gated on it.
	 */
	private boolean isPlayingCurrentPlaylist() {
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	/**
	 * A named preferences file, unlike the getPreferences file used for the list scroll, which is
	 * private to this activity class. The shuffle and repeat keys live here.
	 */
	private SharedPreferences getPrefs() {
        return getSharedPreferences("com.norretia.chrisbrown.popular.AudioActivity", Context.MODE_PRIVATE);		
	}
	
	/**
	 * Returns SEQUENTIAL when nothing was stored, and valueOf throws IllegalArgumentException for
	 * a stored string that is not a ShuffleMode name. Null comes back only when no preferences
	 * object is available, and getShuffleMode then falls back.
	 */
	private Playlist.ShuffleMode loadShuffleMode() {
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String mode = prefs.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name());
			return Playlist.ShuffleMode.valueOf(mode);
		}
		
		return null;
	}
	
	/**
	 * Looks the view up lazily and keeps it; a missing view makes the call a no-op.
	 */
	private void setCurrentTimeText(String time) {
		if(currentTimeView == null)
			currentTimeView = findViewById(R.id.time_current);
		if(currentTimeView != null)
			currentTimeView.setText(time);
	}
	
	/**
	 * SEQUENTIAL resets the shuffle drawable with the plain icon tint. SHUFFLE keeps the current
	 * drawable and tints it with the accent colour. Any other mode resets to the plain look and
	 * returns early.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode) {
		ImageView shuffleSwitch = findViewById(R.id.indicator_shuffle);
		if(shuffleSwitch != null) {
			int color;
			switch(shuffleMode) {
			case SEQUENTIAL:
	    		shuffleSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		color = iconColor;
				break;
			
			case SHUFFLE:
				color = accentColor;
				break;
				
			default:
	    		shuffleSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
	    		shuffleSwitch.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);    		
				return;
			}
			
			shuffleSwitch.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}
	
	/**
	 * Same pattern as loadShuffleMode, defaulting to OFF; an unknown stored name throws from
	 * valueOf.
	 */
	private Playlist.RepeatMode loadRepeatMode() {
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			String mode = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
			return Playlist.RepeatMode.valueOf(mode);
		}
		
		return null;
	}
	
	/**
	 * Scrolls to the row saved by saveListState, or to the top when none was saved.
	 */
	private void restoreListScroll() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if(prefs != null) {
			int index = prefs.getInt("listIndex", 0);
			if(layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
	}
	
	/**
	 * Saves the first fully visible row. findFirstCompletelyVisibleItemPosition returns
	 * NO_POSITION when no row is fully shown, and that is stored as 0. The playlist's state name
	 * and current index are saved alongside, and commit writes synchronously.
	 */
	private void saveListState() {
		if(layoutManager != null) {
			int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if(itemIndex == RecyclerView.NO_POSITION)
				itemIndex = 0;
			
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if(prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if(editor != null) {
					editor.putInt("listIndex", itemIndex);
					if(playlist != null) {
						editor.putString("playerState", playlist.playbackState.name());
						editor.putInt("currentTrack", playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}
	
	/**
	 * Applies the mode to both the playlist shown here and the service's playlist. The service
	 * copy is reshuffled only when its order differs from the one just shuffled here, which keeps
	 * the two aligned when they are the same instance, as after onServiceConnected adopted it. The
	 * mode is persisted, and the message is shown when non-empty.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String message) {
		if(playlist != null) {
			playlist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		
		Playlist audioServicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if(audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if(shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
				if(playlist == null || !audioServicePlaylist.hasSameOrder(playlist))
					audioServicePlaylist.shuffle();
			}
		}
		
		updateShuffleIcon(shuffleMode);
						
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}
		
		if(message != null && message.length() > 0)
			showToast(message);
	}
    
	/**
	 * A stored preference wins; otherwise the playlist's mode, then the service's, then OFF.
	 */
	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = loadRepeatMode();

		if(repeatMode == null) {
			if(playlist != null)
				repeatMode = playlist.repeatMode;
			else if(audioService != null) 
				repeatMode = audioService.getRepeatMode();
			else
				repeatMode = Playlist.RepeatMode.OFF;
		}

		return repeatMode;
	}
	
	/**
	 * False when the cache service is not bound or the name is empty; otherwise checks for a file
	 * at the path the service resolves.
	 */
	private boolean cacheFileExists(String cacheFilename) {
		return audioCacheService != null && cacheFilename != null && cacheFilename.length() > 0
				&& new File(audioCacheService.getFilePath(cacheFilename)).exists();
	}
	
    /**
     * Background pass that reconciles the cache entries of every playlist row with the files on
     * disk and with the service's playback state. It returns Boolean true when any entry changed,
     * so onPostExecute redraws the list. The activity field must be set before execute, because
     * doInBackground dereferences it directly.
     */
    final class CacheUpdateTask extends AsyncTask {

        Audioplayer_1593614248_49381ea532 activity;
    	
    	@Override
    	protected Object doInBackground(Object[] params) {
    		boolean result = false;

    		// Without a playlist and a bound cache service nothing is done and false is returned.
    		if(activity.playlist != null && activity.audioCacheService != null) {
    			// Cache use comes from isCacheEnabled(). haveDownloadAccess takes the value of
    			// CachePreferences.isWifiOnly() and gates the download of queued items below.
    			boolean haveCacheAccess = CachePreferences.isCacheEnabled();
    			boolean haveDownloadAccess = CachePreferences.isWifiOnly();
    			
                // With the playback service bound, entries are also matched against the track that
                // is playing.
                if(activity.audioService != null) {
    	    		boolean playlistIsCurrent = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());

    				// When another playlist is active, an empty item stands in for the current
    				// one, so isSameTrack fails for every row and no row is marked as playing.
    				AudioItem currentItem = playlistIsCurrent ? activity.audioService.getCurrentItem() : AudioItem.empty();
    	    		
    		    	int numItems = activity.playlist.getSize();
    		        // The loop checks isCancelled() on each row, so the cancel issued in onStop
    		        // ends the pass early.
    		        for(int itemNum = 0; itemNum < numItems && !isCancelled(); itemNum++) {
    		        	AudioItem audioItem = activity.playlist.getItem(itemNum);
    		        	if(audioItem != null) {
    		        		String filename = audioItem.uri;
    		        		boolean isCurrentItem = audioItem.isSameTrack(currentItem);
	        			if(activity.audioCacheService.hasItem(filename)) {
	        				CacheItem item = activity.audioCacheService.getItem(filename);
	        				// An enabled entry is disabled when caching is off or its file is
	        				// gone.
	        				if(item.enabled) {
	        					if(!(haveCacheAccess && activity.cacheFileExists(item.fileName))) {
			        				activity.audioCacheService.setItemEnabled(filename, false);
	        						result = true;
	        					}
	        				} else if(item.state == CacheItem.CacheState.DOWNLOADED) {
	        					if(haveCacheAccess && activity.cacheFileExists(item.fileName))
			        				activity.audioCacheService.setItemEnabled(filename, true);
	        					else
			        				activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
        						result = true;
	        				}

	        				CacheItem.CacheState newState = item.state;
	        				
	        				// A queued entry is downloaded when downloads are allowed and the
	        				// track is a downloadable file rather than a live stream.
	        				if(haveDownloadAccess && (newState == CacheItem.CacheState.QUEUED)) {
		        				if(audioItem.isDownloadable() && !audioItem.type.isLiveStream())
		        					activity.audioCacheService.download(audioItem.uri);
	        				} else if((newState == CacheItem.CacheState.PLAYING 
	        								|| newState == CacheItem.CacheState.STREAMING)
					    					&& (!playlistIsCurrent || !isCurrentItem)) 
	        				{
        						// Rows still marked PLAYING or STREAMING that are not the current
        						// track of the playing playlist become STOPPED, so at most one row
        						// shows as active.
        						activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.STOPPED);
        						result = true;
	        				}
	        			}
	        			
	        			// The current row takes the service's live state: STREAMING or PLAYING
	        			// while playing, PAUSED while paused. A stopped service leaves it
	        			// unchanged.
	        			if (playlistIsCurrent && isCurrentItem) {
	        				if (activity.audioService.isPlaying()) {
	        					CacheItem.CacheState newState = activity.audioService.isStreaming() ? 
	        							CacheItem.CacheState.STREAMING : 
	        								CacheItem.CacheState.PLAYING;
	        					activity.audioCacheService.setItemStatus(filename, newState);
	        					result = true;
	        				} else if(activity.audioService.isPaused()) {
	        					activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.PAUSED);
	        					result = true;
	        				}
	        			}
    		        	}
    		        }
    			} else {
    		    	// Without the playback service only the enabled and downloaded states are
    		    	// reconciled. continue skips rows that need no change, so they do not set
    		    	// result.
    		    	int numItems = activity.playlist.getSize();
    		        for(int itemNum = 0; itemNum < numItems && !isCancelled(); itemNum++) {
    		        	AudioItem audioItem = activity.playlist.getItem(itemNum);
    		        	if(audioItem != null) {
    		        		String filename = audioItem.uri;
	        			if(activity.audioCacheService.hasItem(filename)) {
	        				CacheItem item = activity.audioCacheService.getItem(filename);
	        				if(item.enabled) {
	        					if(haveCacheAccess && activity.cacheFileExists(item.fileName))
	        						continue;
			        			activity.audioCacheService.setItemEnabled(filename, false);
	        				} else {
	        					if(item.state != CacheItem.CacheState.DOWNLOADED)
	        						continue;
	        					if(haveCacheAccess && activity.cacheFileExists(item.fileName))
			        				activity.audioCacheService.setItemEnabled(filename, true);
	        					else
			        				activity.audioCacheService.setItemStatus(filename, CacheItem.CacheState.NONE);
	        				}
        					result = true;
	        			}
    		        	}
    		        }
    			}
    		}
    		
            return result;
    	}
    	
    	@Override
    	protected void onCancelled() {
    	}
    	
    	@Override
    	protected void onPostExecute(Object arg) {
    		Boolean doUpdate = (Boolean)arg;
    		
    		if(!isCancelled() && doUpdate && activity.recyclerView != null) {
    	        RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
    	        if(adapter != null)
    	        	adapter.notifyDataSetChanged();
    		}
    	}    
    }
    
	/**
	 * Pushes the mode to the service and the playlist, updates the icon, persists it under
	 * REPEAT_MODE and shows the message when non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if(audioService != null)
			audioService.setRepeatMode(repeatMode);
		if(playlist != null)
			playlist.repeatMode = repeatMode;
		
		updateRepeatIcon(repeatMode);
		
		SharedPreferences prefs = getPrefs();
		if(prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if(editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if(message != null && message.length() > 0)
			showToast(message);
	}
	
	/**
	 * Checks run in order: external storage mounted, a playlist present, a valid index, not a live
	 * stream and, for ringtones only, a phone radio. Each failure shows a toast. Success hands the
	 * item, folder and type to SetRingtoneService, which reports back through the broadcasts
	 * SetRingtoneReceiver listens for.
	 */
	private void setRingtone(int trackIndex, int ringtoneType) {
		if(isExternalStorageMounted()) {
			AudioItem audioItem = null;
			
			if(playlist != null) {
				if(playlist.isValidIndex(trackIndex))
					audioItem = playlist.getItem(trackIndex);
			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				return;				
			}
	
			if(audioItem != null) {
				if(audioItem.type.isLiveStream()) {
					String prompt = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
 					Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();					
				} else if(!hasCellularPhone() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
 					Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();					
				} else {
					Intent intent = new Intent(this, SetRingtoneService.class);
					intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.AUDIO_ITEM", audioItem);
					intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					intent.putExtra("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
					startService(intent);
				}
			} else
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();					
		} else {
			String prompt = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
			Toast.makeText(this, prompt, Toast.LENGTH_LONG).show();					
		}
	}
	
    /**
     * Assumes a phone when no TelephonyManager is available; PHONE_TYPE_NONE marks a device
     * without a voice radio.
     */
    private boolean hasCellularPhone() {
    	boolean cellular = true;
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		if(telephonyManager != null) {
			int phoneType = telephonyManager.getPhoneType();
			cellular = phoneType != TelephonyManager.PHONE_TYPE_NONE;
		}
		
		return cellular;
    }
    
	private static boolean isExternalStorageMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int ringtoneType) {
		int stringResId;
		
		switch(ringtoneType) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;

		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;

		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
			
		default:
			throw new IllegalArgumentException("Invalid type: " + ringtoneType);
		}
	
		return getString(stringResId);
	}
	
	/**
	 * statusText is kept even when the view is missing, because it is saved in the instance state
	 * and compared with the no_track text elsewhere.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if(trackTitleView == null)
			trackTitleView = findViewById(R.id.track_title);
		if(trackTitleView != null)
			trackTitleView.setText(title);
	}
	
	private void setTotalTimeText(String time) {
		if(totalTimeView == null)
			totalTimeView = findViewById(R.id.time_total);
		if(totalTimeView != null)
			totalTimeView.setText(time);
	}	
	
	/**
	 * The options menu may not exist yet when a refresh starts, for example from onCreate. The
	 * request is then remembered in startProgressWhenReady and replayed by onCreateOptionsMenu.
	 */
	private void startRefreshAnimation() {
		boolean progressPending = true;
		if(refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
			progressPending = false;
		}
		startProgressWhenReady = progressPending;		
	}
	
	/**
	 * Clears both the spinner and any remembered request for one.
	 */
	private void stopRefreshAnimation() {
		if(refreshMenuItem != null)
			android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
		startProgressWhenReady = false;		
	}
	
	/**
	 * Rebuilds the playlist from its resource arrays through the playlist manager. An empty
	 * playlist carrying the file key, load mode, current modes and owner class is registered with
	 * the manager before the EXPAND request goes out with the array ids, and the manager is told
	 * to save afterwards. The result returns as a PLAYLIST_EXPANDED or ERROR broadcast, and the
	 * refresh spinner runs until then.
	 */
	private void expandPlaylist() {
      	Intent intent = new Intent("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.action.EXPAND", 
      			null, getApplicationContext(), Audioplayer_1593614248_49381ea532_PlaylistManager.class);

		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.fileKey = "Audioplayer_1593614248_49381ea532/playlist_1";
		builder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();

		Audioplayer_1593614248_49381ea532_PlaylistManager.setCurrentPlaylist(builder.build());    	
    	
	      intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILES_RES_ID", 
	    		R.array.Audioplayer_1593614248_49381ea532_track_files);
	      intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TITLES_RES_ID", 
	          		R.array.Audioplayer_1593614248_49381ea532_track_titles);
	      intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 
	      	    R.array.Audioplayer_1593614248_49381ea532_track_descriptions);
	      intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	        	R.array.Audioplayer_1593614248_49381ea532_track_types);
	      intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", 
	        		"Audioplayer_1593614248_49381ea532_playlist.json");
      	  intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", 
      		    true);
	      startService(intent);
	      startRefreshAnimation();
	}
	
    /**
     * Same fallback chain as getRepeatMode, ending at SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode shuffleMode = loadShuffleMode();
		
		if(shuffleMode == null) {
			if(playlist != null)
				shuffleMode = playlist.shuffleMode;
			else if(audioService != null)
				shuffleMode = audioService.getShuffleMode();
			else
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		
		return shuffleMode;
	}    
    
    /**
     * Called when an info task finishes. The task and item fields are cleared at once, so a later
     * rotation does not restart the fetch. The dialog work is posted to handler, created with the
     * activity, so it runs on the activity's thread. A null or empty result shows the title alone.
     * Otherwise the result message follows the title after a blank line, and the status, listener,
     * peak, maximum and bitrate lines fill the station section, with status 0 reading as offline.
     */
    private void showTrackInfo(final AudioItem trackItem, final DownloadResult result) {
    	trackInfoTask = null;
    	gettingTrackInfoItem = null;
    	
    	if(handler == null)
    		return;
    	
    	handler.post(new Runnable() {
    		
    		@Override
    		public void run() {
    			removeDialog(DIALOG_GETTING_TRACK_INFO);
    			if(result == null || result == DownloadResult.empty()) {
    				trackInfoTitle = trackItem.title;
    				trackInfoShoutcast = "";
    			} else { 
    				String lineSeparator = System.getProperty("line.separator");
    				trackInfoTitle = (result.getMessage().length()> 0 ?
    								  trackItem.title + lineSeparator + lineSeparator + result.getMessage() :
    								  trackItem.title);
    				trackInfoShoutcast = getString(result.status != 0 ?
    											   R.string.metadata_status_online :
    											   R.string.metadata_status_offline) +
    										lineSeparator +
    								     getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners) + 
    					                  lineSeparator +
    					                  getString(R.string.metadata_peak_listeners, result.peakListeners) +
    					                  lineSeparator +
    					                  getString(R.string.metadata_max_listeners, result.maxListeners) +
    					                  lineSeparator + 
    					                  getString(R.string.metadata_bitrate, result.bitrate);
    			}
    			// Artist, album and year are cleared here on every call, so those sections stay
    			// hidden in the dialog.
    			trackInfoArtist = "";
    			trackInfoAlbum = "";
    			trackInfoYear = "";
    			trackInfoDescription = trackItem.description;
    			trackInfoScrollY = 0;
    			
                showingTrackInfo = true;    	
    			showDialog(DIALOG_TRACK_INFO);    

                differsFromLastHtml(trackItem.uri);    	
    		}
    	});
    }
    
    /**
     * Creates the adapter on first use and otherwise swaps in the new playlist, then restores the
     * scroll. Pending autoplay starts only when the service is stopped, or paused on a different
     * playlist, so it never interrupts playback. For example, autoPlayTrack 2 is dropped while the
     * service plays another playlist, but starts row 2 while the service is stopped.
     */
    private void refreshPlaylistView() {
    	if(recyclerView == null)
    		return;
    	
    	if(recyclerView.getAdapter() == null) {
        	recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audioplayer_1593614248_49381ea532));
    	} else {
	      	PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
	       	if(adapter != null)
	       		adapter.setPlaylist(playlist); 	
    	}
    	restoreListScroll();
		    	
    	if(playlist != null && audioService != null) {
    		if(autoPlayTrack >= 0) {
    	    	boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

    			if(audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
    				playTrackAt(autoPlayTrack);
    			autoPlayTrack = -1;
    		} else {
    			if(!refreshPending)
    				return;
    		
		    	boolean playlistIsCurrent = playlist.isSamePlaylist(audioService.getPlaylist());

	    		if(audioService.isStopped() || (audioService.isPaused() && !playlistIsCurrent))
	     			playTrackAt(0);
    		}
	    	refreshPending = false;
    	}
    }
    
    /**
     * Moves the playlist cursor, hands the playlist to the service with retries reset and
     * autostart off, then starts the service's play action with the index. The item comes from the
     * adapter, so only the cursor moves when the adapter has no such row or the service is not
     * bound. trackTitleView is dropped so the next title update looks it up again, and an unbound
     * service is bound with the same intent.
     */
    private void playTrackAt(int trackIndex) {
    	if(playlist != null)
    		playlist.setCurrentIndex(trackIndex);
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem trackItem = (adapter != null ? adapter.getItem(trackIndex) : null);
    	
    	if(trackItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.retryCount = 0;
            audioService.setAutoStart(false);

            Intent intent = new Intent(audioService.getPlayAction(), null,
                this, audioService.getClass());
            intent.putExtra("com.norretia.chrisbrown.popular.extra.TRACK_INDEX", trackIndex);
            startService(intent);
            
    		trackTitleView = null;
    		if(!serviceBound) {
    			bindRequested = true;
    			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    		} else
    			refreshPlayerUi(); 
    	}
    }    
    
    /**
     * The pause button shows only while this activity's playlist is playing; in every other case
     * the play button shows.
     */
    private void updatePlayPauseButtons(boolean playing) {
    	boolean playlistCurrent = (playing && isPlayingCurrentPlaylist());
    	
    	if(playButton == null)
    		playButton = findViewById(R.id.play);
    	if(playButton != null) {
    		if(playlistCurrent)
    			playButton.setVisibility(View.GONE);
    		else
    			playButton.setVisibility(View.VISIBLE);
    	}
    	if(pauseButton == null)
    		pauseButton = findViewById(R.id.pause);
    	if(pauseButton != null) {
    		if(playlistCurrent)
    			pauseButton.setVisibility(View.VISIBLE);
    		else
    			pauseButton.setVisibility(View.GONE);
    	}
    }
    
    /**
     * Publishes the playlist to the manager before asking it to save, since the SAVE intent
     * carries only the file name.
     */
    private void savePlaylist() {
		Intent intent = new Intent("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.action.SAVE",
	      	    null, this, Audioplayer_1593614248_49381ea532_PlaylistManager.class);

		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", 
				   "Audioplayer_1593614248_49381ea532_playlist.json");
		Audioplayer_1593614248_49381ea532_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intent);    	
    }
    
    /**
     * False for a null uri and for the live stream recorded in lastBadHtml, so that stream skips
     * the network lookup.
     */
    private boolean differsFromLastHtml(String uri) {
    	return uri != null && !uri.equals(lastBadHtml);
    }
    
    // Carries the service's current track and playback state over to a newly loaded playlist
    private void applyPlaylist(Playlist newPlaylist) {
    	if(audioService != null && newPlaylist != null) {
    		Playlist servicePlaylist = audioService.getPlaylist();
    		// With no service playlist, the new one is simply handed over. Otherwise initStore
    		// runs, and the current track is carried over when the service's playlist does not
    		// match the one shown here but is the same playlist as the new one. A service holding
    		// some other playlist makes the method return without touching the service.
    		if(servicePlaylist != null) {
    			Playlist.initStore();
    			if(!servicePlaylist.matches(playlist)) {
    				if(!servicePlaylist.isSamePlaylist(newPlaylist))
    					return;
    				int trackIndex = servicePlaylist.getCurrentIndex();
    				// The service's index is kept while it still points at the playing item.
    				// Otherwise the item is searched for in the new list, first as an item and
    				// then by uri. For example, index 4 no longer matches, indexOf finds the item
    				// at 6, and 6 becomes current. If neither lookup finds it, the index stays -1
    				// and the new list's cursor is left alone.
    				if(trackIndex == -1 || !AudioItem.areSameTrack(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
    					AudioItem currentItem = audioService.getCurrentItem();
    					if(currentItem != null) {
    						trackIndex = newPlaylist.indexOf(currentItem);
    						if(trackIndex == -1)
    							trackIndex = newPlaylist.indexOfUrl(currentItem.uri);
    					} else
    						trackIndex = -1;
    				}
    				if(newPlaylist.isValidIndex(trackIndex))
    					newPlaylist.setCurrentIndex(trackIndex);
    			}
    			// The service's playback state is copied so the list shows the right state for the
    			// carried-over track.
    			newPlaylist.playbackState = audioService.getPlaybackState();
    		}
    		audioService.setPlaylist(newPlaylist);
    		audioService.retryCount = 0;
    	}
    }
    
    /**
     * OFF shows the plain repeat icon in the icon tint. ONE_TRACK shows the repeat-one icon and
     * ALL_TRACKS the plain icon, both in the accent tint. Any other value resets to the plain
     * look.
     */
    private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatSwitch = findViewById(R.id.indicator_repeat);
		if(repeatSwitch != null) {
			int color;

	    	switch(repeatMode) {
	    	case OFF:
	    		repeatSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
	    		color = iconColor;
	    		break;
	    		
	    	case ONE_TRACK:
	    		repeatSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
	    		color = accentColor;
	    		break;
	    		
	    	case ALL_TRACKS:
	    		repeatSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatSwitch.setColorFilter(ThemeUtils.getAttributeColor(this, R.attr.colorPrimary));
	    		color = accentColor;
	    		break;

	    	default:
	    		repeatSwitch.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
		    	repeatSwitch.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);
	    		return;
	    	}	
	    	
	    	repeatSwitch.setColorFilter(color, PorterDuff.Mode.SRC_IN);
    	}
    }
	
	/**
	 * Ignores null or empty text; the toast is created once with empty text and then reused.
	 */
	private void showToast(String text) {
		if(text != null && text.length() > 0) {
			if(toast == null)
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			if(toast != null) {
				toast.setText(text);
				toast.show();
			}
		}
	}	   
    
    /**
     * The seek bar is looked up on each call because onStop drops it. When the service plays this
     * playlist, the bar is enabled with the track duration as its maximum, a position or duration
     * of -1 shows 0:00, and polling starts while playing. The title comes from the service only
     * when none is shown or it reads no_track, so broadcast titles are kept. Otherwise every
     * control resets to 0:00 and no_track, blinking stops and the list is redrawn.
     */
    private void refreshPlayerUi() {
    	seekBar = findViewById(R.id.seekbar);
    	if(seekBar == null)
    		return;

    	String timeStr;
        if(audioService != null && isPlayingCurrentPlaylist()) {
        	seekBar.setEnabled(true);
        	if(audioService.hasTrackLoaded()) {
        		seekBar.setMax(audioService.getDuration());
        		if(trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) 
        			setTrackTitle(audioService.getNowPlayingText());
                int position = audioService.getCurrentPosition();
        		if(position != -1) {
        			seekBar.setProgress(position);
        			timeStr = TimeFormatter.format(position);
        		} else {
        			seekBar.setProgress(0);
        			timeStr = "0:00";
        		}
        		setCurrentTimeText(timeStr);

        		int duration = audioService.getDuration();
        		if(duration != -1)
        			timeStr = TimeFormatter.format(duration);
        		else
        			timeStr = "0:00";
        		setTotalTimeText(timeStr);
        		
        		if(audioService.isPlaying())
        			seekBar.postDelayed(progressUpdater, 1000);
        	} else
    			seekBar.setProgress(0);

        	// A drag by the user seeks the service only while it still plays this playlist; the
        	// time text follows the thumb either way.
        	seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

    			@Override
    			public void onProgressChanged(SeekBar seekBar, final int progress, boolean fromUser) {
    				if(fromUser && audioService != null) {
    					if(isPlayingCurrentPlaylist())
    						audioService.seekTo(progress);
    					String timeStr = TimeFormatter.format(progress);
    					setCurrentTimeText(timeStr);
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
        	
        	stopBlinking();
        	
	        RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        if(adapter != null)
        		adapter.notifyDataSetChanged();        
        }
    }
    
	/**
	 * Acts only once the time view has been looked up. Visibility is restored because the blinker
	 * may have stopped while the view was hidden.
	 */
	private void stopBlinking() {
		if (blinker != null) {
			if(currentTimeView != null) {
				blinker.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}
    
    /**
     * A swatch of -1 means none, so the accent comes from the primary text colour of the toolbar
     * theme and stays unchanged when no toolbar theme is set. The icon tint is the theme's
     * secondary text colour derived against the accent, or the accent itself without a theme.
     * Transport buttons and time texts take the accent; the shuffle and repeat indicators take the
     * icon tint.
     */
    private void applyColorTheme(int swatchColor) {
    	if(swatchColor == -1) {
    		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
    		if(toolbarTheme != 0) {
	    		swatchColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme));
	    		accentColor = swatchColor;
    		}
    	} else
    		accentColor = swatchColor;

    	iconColor = accentColor;
		int toolbarTheme = ThemeUtils.getAttributeResourceId(this, R.attr.toolbar_theme);
		if(toolbarTheme != 0)
    		iconColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.getThemedContext(this, toolbarTheme), accentColor);
    	
        View v = findViewById(R.id.play);
        ImageView iv = null;
        if(v != null) {
        	iv = (ImageView)v;
        	iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);        
        }
        v = findViewById(R.id.pause);
        if(v != null) {
        	iv = (ImageView)v;
        	iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);        
        }
        
        v = findViewById(R.id.track_title);
        TextView tv = null;
        if(v != null) {
        	tv = (TextView)v;
	        tv.setTextColor(accentColor);
        }

        v = findViewById(R.id.time_current);
        if(v != null) {
        	tv = (TextView)v;
        	tv.setTextColor(accentColor);
        }

        v = findViewById(R.id.prev);
        if(v != null) {
        	iv = (ImageView)v;
        	iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);        
        }

        v = findViewById(R.id.next);
        if(v != null) {
        	iv = (ImageView)v;
        	iv.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);        
        }
        
        v = findViewById(R.id.indicator_shuffle);
        if(v != null) {
        	iv = (ImageView)v;
        	iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);        
        }
        v = findViewById(R.id.indicator_repeat);
        if(v != null) {
        	iv = (ImageView)v;
        	iv.setColorFilter(iconColor, PorterDuff.Mode.SRC_IN);        
        }

        v = findViewById(R.id.time_total);
        if(v != null) {
        	tv = (TextView)v;
        	tv.setTextColor(accentColor);
        }
    }    
	
	/**
	 * Menu item ids carry the playlist position, so onContextItemSelected can find the track. An
	 * invalid position adds nothing. The info entry needs an item, and the ringtone entry also
	 * needs a phone radio.
	 */
	@Override
	public void onCreateTrackContextMenu(ContextMenu menu, int position) {
    	if(playlist == null || !playlist.isValidIndex(position))
    		return;
    	
    	AudioItem item = playlist.getItem(position);
    	if(item != null) {
    		menu.setHeaderTitle(item.title);
    		menu.add(MENU_GROUP_TRACK_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
    	} else
    		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if(showRingtoneOption && hasCellularPhone())
			menu.add(MENU_GROUP_SET_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		if(showNotificationOption)
			menu.add(MENU_GROUP_SET_NOTIFICATION_SOUND, position, Menu.NONE, R.string.audio_context_menu_notification_sound);
		if(showAlarmOption)
			menu.add(MENU_GROUP_SET_ALARM_SOUND, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		if(showShareOption)
			menu.add(MENU_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
	}
	
	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audioplayer_1593614248_49381ea532_activity_title);
	}
	
	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
    }

	@Override
	protected boolean isDetailActivity() {
		return false;
	}
	
	@Override
	protected boolean isParentReachable() {
		return parentLookup.isReachable(this, "material");
	}	    
		
	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}
	
	/**
	 * Negative positions are ignored; any other row starts playing at once.
	 */
	@Override
	public void onTrackClick(int position) {
		if(position < 0)
			return;
    	
		playTrackAt(position);
		
		onClickEventName();
		getActivityTitleForAnalytics();
	}

	/**
	 * On return from the write-settings screen the permission is checked again. If it is granted
	 * and a request is pending, setAsSound continues that request, which may still need the
	 * storage permission. If it is refused, the pending request is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch(requestCode) {
        case REQUEST_WRITE_SETTINGS:
        	if(canWriteSettings()) {
        		if(pendingRequestCode != -1 && pendingTrackIndex != -1)
        			setAsSound(pendingRequestCode, pendingTrackIndex);
        	} else {
        		pendingRequestCode = -1;
        		pendingTrackIndex = -1;
        	}
			break;
		}	
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands this playlist to the service and plays its current index, or 0 without a
	 * playlist. Prev and next go to the service when it plays this playlist; otherwise only the
	 * playlist cursor moves and the list is redrawn to show it. Shuffle toggles between its two
	 * modes, and repeat cycles OFF, ONE_TRACK, ALL_TRACKS and back to OFF.
	 */
	@Override
	public void onClick(View button) {
		Intent intent;
		
		if(button == null)
			return;
		
		int buttonId = button.getId();
		
		if (buttonId == R.id.play) {
			if(audioService != null) {
				audioService.setPlaylist(playlist);

		    	int trackIndex = 0;
		    	if(playlist != null)
		    		trackIndex = playlist.getCurrentIndex();
				
	    		audioService.retryCount = 0;
	    		intent = new Intent(audioService.getPlayAction(), null,
	                          this, audioService.getClass());
				intent.putExtra("com.norretia.chrisbrown.popular.extra.TRACK_INDEX", trackIndex);
				intent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
				startService(intent);
				
				onClickEventName();
				getActivityTitleForAnalytics();
			}
		} else if(buttonId == R.id.pause) {
			if(audioService != null) {
				intent = new Intent(audioService.getPauseAction(), null,
	                  this, audioService.getClass());
				startService(intent);
			}
		} else if(buttonId == R.id.stop) {
			if(audioService != null) {
				intent = new Intent(audioService.getStopAction(), null,
	                  this, audioService.getClass());
				startService(intent);
			}
		} else if(buttonId == R.id.prev) {
			if(isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getPrevAction(), null,
				              this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
				playlist.previous();

		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if(adapter != null)
	        		adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if(buttonId == R.id.next) {
			if(isPlayingCurrentPlaylist()) {
				intent = new Intent(audioService.getNextAction(), null,
	              this, audioService.getClass());
				startService(intent);
			} else if(playlist != null) {
	        	playlist.advance(Playlist.AdvanceReason.MANUAL);

		        RecyclerView.Adapter adapter = recyclerView.getAdapter();
		        if(adapter != null)
	        		adapter.notifyDataSetChanged();
			} else
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
		} else if (buttonId == R.id.indicator_shuffle) {
	    	Playlist.ShuffleMode shuffleMode = getShuffleMode();
	    	if(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
	    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
	    	else
	    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
		} else if(buttonId == R.id.indicator_repeat) {
	    	Playlist.RepeatMode repeatMode = getRepeatMode();
	    	switch(repeatMode) {
	    	case OFF: 
	    		setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
	    		break;
	    		
	    	case ONE_TRACK: 
	    		setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
	    		break;
	    		
	    	case ALL_TRACKS: 
	    		setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
	    		break;
	    	}
		}
	}
	
	/**
	 * An item id of -1 means the entry is not tied to a row, so the base class handles it.
	 * Otherwise the group picks the action and the id is the row position, and handled groups
	 * return true.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
    	int itemId = item.getItemId();
    	if(itemId == -1)
    		return super.onContextItemSelected(item);
		
    	Intent intent;
    	int menuGroup = item.getGroupId();
    	switch (menuGroup) {
    	// The info dialog is only requested here; onPrepareDialog starts the lookup for
    	// gettingTrackInfoItem.
    	case MENU_GROUP_TRACK_INFO:
        	if(playlist != null) {
	        	AudioItem audioItem = playlist.getItem(itemId);
	        	if(audioItem != null) {
	        		gettingTrackInfoItem = audioItem;
	        		showDialog(DIALOG_GETTING_TRACK_INFO);
	        	}
        	}
		    break;
        	
    	case MENU_GROUP_SHARE:
			if(showShareOption) {
		    	intent = null;
		    	
		    	if(playlist != null) {
		    		AudioItem trackItem = playlist.getItem(itemId);
		    		if(trackItem != null) {
		    			String sharedText = buildNowPlayingText(trackItem);
		    			
		    			if(sharedText.length() == 0) 
		    				sharedText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));		    			
		    			intent = new Intent(Intent.ACTION_SEND);
		    			intent.setType("text/plain");
		    			intent.putExtra(Intent.EXTRA_TEXT, sharedText);
		    		} else
						Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		    	} else
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

		    	if(intent != null)
		    		startActivity(intent);
			}
			break;
			
    	// Sound choices first need write-settings consent and then, inside setAsSound, the storage
    	// permission; either step may defer the request through a prompt.
    	case MENU_GROUP_SET_RINGTONE:
    		if(showRingtoneOption) {
    			if(canWriteSettings())
    				setAsSound(REQUEST_RINGTONE_PERM, itemId);
    			else
    				promptWriteSettings(REQUEST_RINGTONE_PERM, itemId);
    		}
    		break;

    	case MENU_GROUP_SET_NOTIFICATION_SOUND:
    		if(showNotificationOption) {
    			if(canWriteSettings())
    				setAsSound(REQUEST_NOTIFICATION_SOUND_PERM, itemId);
    			else
    				promptWriteSettings(REQUEST_NOTIFICATION_SOUND_PERM, itemId);
    		}
	    	break;

    	case MENU_GROUP_SET_ALARM_SOUND:
    		if(showAlarmOption) {
    			if(canWriteSettings())
    				setAsSound(REQUEST_ALARM_SOUND_PERM, itemId);
    			else
    				promptWriteSettings(REQUEST_ALARM_SOUND_PERM, itemId);
    		}
	    	break;

        case MENU_GROUP_PLAY:
        case MENU_GROUP_RESUME:
    		playTrackAt(itemId);
        	onClickEventName();
        	getActivityTitleForAnalytics();
        	break;
        	
        // Pause and stop act only when the row is the current track of the playlist the service
        // holds.
        case MENU_GROUP_PAUSE:
        	if(audioService != null && playlist != null
        			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
        		audioService.retryCount = 0;
        		audioService.setAutoStart(false);
				intent = new Intent(audioService.getPauseAction(), null,
					           this, audioService.getClass());
				startService(intent);
        	}
        	break;
        	
        case MENU_GROUP_STOP:
        	if(audioService != null && playlist != null
        			&& playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
        		audioService.retryCount = 0;
        		audioService.setAutoStart(false);
				intent = new Intent(audioService.getStopAction(), null,
					           this, audioService.getClass());
				startService(intent);
        	}
        	break;

        // When the row is the current track of the service's playlist, the service seeks to 0. On
        // any row the cache service's stored int value for the uri is reset to 0, and the list is
        // redrawn only if something changed.
        case MENU_GROUP_PLAY_FROM_BEGINNING:
        	if(audioService != null && playlist != null) {
        		boolean changed = false;
	        	if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId)) {
	        		audioService.retryCount = 0;
	        		audioService.setAutoStart(false);
        			audioService.seekTo(0);
        			if(audioCacheService != null)
						audioCacheService.setItemIntValue(playlist.getItemUri(itemId), 0);
            		changed = true;
	        	} else if(audioCacheService != null) {
					audioCacheService.setItemIntValue(playlist.getItemUri(itemId), 0);
            		changed = true;
	        	}
	        	if(changed) {
	        		RecyclerView.Adapter adapter = recyclerView.getAdapter();
	        		if(adapter != null)
	        			adapter.notifyDataSetChanged();
	        	}
        	}
        	break;
        	
        // Downloads go through the bound cache service when it is available, otherwise through a
        // DOWNLOAD intent without autoplay. Live streams and items that are not downloadable are
        // skipped.
        case MENU_GROUP_DOWNLOAD:
        	if(playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
				if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
					if(audioCacheService != null) 
						audioCacheService.download(audioItem.uri);
					else {
	            	  	intent = new Intent("com.norretia.chrisbrown.popular.AudioCache.action.DOWNLOAD", 
	            	          null, getApplicationContext(), AudioCacheService.class);	

	            	  	intent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", audioItem.uri);
	            	  	intent.putExtra("com.norretia.chrisbrown.popular.extra.AUTOPLAY", false);
	                    startService(intent);
					}
				}
        	}
        	break;

        case MENU_GROUP_SKIP_DOWNLOAD:
        	if(playlist != null && audioCacheService != null) {
        		AudioItem audioItem = playlist.getItem(itemId);
        		if(audioItem != null) { 
        			audioCacheService.cancelDownload(audioItem.uri);
        		}
        	}
        	break;
        	
        // Builds a PendingIntent that plays this row once the download is ready, carrying the
        // playlist id, the manager prefix, the title and a pending load intent for the playlist
        // file. RequestCodes.next() gives each PendingIntent its own request code, so the two made
        // here and those from earlier choices do not replace one another. A null PendingIntent
        // aborts with a toast.
        case MENU_GROUP_PLAY_AND_DOWNLOAD:
        	if(playlist != null) {
				AudioItem audioItem = playlist.getItem(itemId);
	        	if(audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
		    		int requestCode = RequestCodes.next();
	
		    		String title = audioItem.title;
	
		            Intent playbackIntent = new Intent("com.norretia.chrisbrown.popular.audio.action.PLAY", null, this, AudioService.class);
		            
		            playbackIntent.putExtra("com.norretia.chrisbrown.popular.extra.TRACK_INDEX", itemId);
		            playbackIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
		            
		            if(playlist != null)
		            	playbackIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYLIST_ID", playlist.id);
		            
		            playbackIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYLIST_MANAGER_PREFIX", 
		            		Audioplayer_1593614248_49381ea532_PlaylistManager.actionPrefix());
	
		            if(title != null && !title.isEmpty())
		                playbackIntent.putExtra("com.norretia.chrisbrown.popular.extra.TITLE", title);
		            
		      	    Intent loadIntent = Audioplayer_1593614248_49381ea532_PlaylistManager.loadIntent(this, 
		      	    		"Audioplayer_1593614248_49381ea532_playlist.json");
		      	    PendingIntent loadPendingIntent = PendingIntent.getService(this, 
		      			    RequestCodes.next(),
		      			    loadIntent, 
		      			    0);
		            playbackIntent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYLIST_LOAD_INTENT", loadPendingIntent);
		            
		    		PendingIntent pendingIntent = PendingIntent.getService(this, 
		    				                                               requestCode,
		    				                                               playbackIntent, 
		    				                                               0);
		    		if(pendingIntent == null) {
		    			Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
		    			break;
		    		}
	
		        	if(audioCacheService != null) 
				    	audioCacheService.download(audioItem.uri, false, true, pendingIntent);
		        	else {
		        		intent = new Intent("com.norretia.chrisbrown.popular.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
		                intent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", audioItem.uri);
		                intent.putExtra("com.norretia.chrisbrown.popular.extra.AUTOPLAY", true);
		                intent.putExtra("com.norretia.chrisbrown.popular.extra.AUTOPLAY_INTENT", pendingIntent);
		                startService(intent);
		        	}
		        	
					onClickEventName();
					getActivityTitleForAnalytics();
	        	}
        	}
            break;
    	
        // Deletes the cached file through the bound cache service, or through a DELETE intent when
        // it is unbound.
        case MENU_GROUP_DELETE:
        	if(playlist != null) {
        		AudioItem audioItem = playlist.getItem(itemId);
        		if(audioItem != null) { 
        			if(audioCacheService != null)
        				audioCacheService.deleteCachedFile(audioItem.uri);
        			else {
	            	  	intent = new Intent("com.norretia.chrisbrown.popular.AudioCache.action.DELETE", 
	            	          null, getApplicationContext(), AudioCacheService.class);	

	            	  	intent.putExtra("com.norretia.chrisbrown.popular.extra.FROM_URI", audioItem.uri);
	                    startService(intent);
        			}
        		}
        	}
        	break;
		
	    default:
	    	return super.onContextItemSelected(item);
	    }
		
		return true;
	}
	
	/**
	 * Wires the controls, restores saved state and obtains the playlist, either at once or through
	 * the playlist manager.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
        
		setToolbarTitle(R.string.Audioplayer_1593614248_49381ea532_activity_title);
		
		// The controls layout is inflated into the stub. setInflatedId(View.NO_ID) keeps the id
		// given in the inflated layout instead of replacing it.
		ViewStub stub = findViewById(R.id.music_controls);
		if(stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(View.NO_ID);
			View inflated = stub.inflate();
			if(inflated == null)
				stub.setVisibility(View.GONE);
		}

		if(playButton == null)
			playButton = findViewById(R.id.play);
		if(playButton != null)
			playButton.setOnClickListener(this);
		if(pauseButton == null)
			pauseButton = findViewById(R.id.pause);
		if(pauseButton != null)
			pauseButton.setOnClickListener(this);

		ImageButton btn = findViewById(R.id.prev);
		if(btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.next);
		if(btn != null)
			btn.setOnClickListener(this);

		btn = findViewById(R.id.indicator_shuffle);
		if(btn != null)
			btn.setOnClickListener(this);
		btn = findViewById(R.id.indicator_repeat);
		if(btn != null)
			btn.setOnClickListener(this);

		// recyclerView is used without a null check here and in several methods, so the layout
		// must contain it.
		recyclerView = findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		if(stationId == -1)
	    	stationId = StationInfo.getDefaultStationId(this);		
		
		boolean restartMetadataUpdate = false;
        // Restores the dialog text, fetch state and flags saved by onSaveInstanceState; a saved
        // gettingTrackInfoItem means a fetch was under way.
        if(savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            
            lastBadHtml =   savedInstanceState.getString("LastBad7Html");
            
            gettingTrackInfoItem = savedInstanceState.getParcelable("GettingTrackInfo");
            restartMetadataUpdate = gettingTrackInfoItem != null;
            
            trackInfoTitle =       savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum =       savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist =      savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear =        savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast =   savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY =     savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText"); 
            if(statusText != null)
            	setTrackTitle(statusText);

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

        Intent intent = getIntent();
        if(intent != null) {
        	autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
        	intent.getBooleanExtra("fromNotification", false);
        }
        
        // Unless the manager is already loading or expanding, an expandable playlist is requested
        // from it, with max age 0 instead of a day when track info is open or being fetched. A
        // plain playlist is built at once from the resource arrays and shown.
        refreshPending = false;
        if(!Audioplayer_1593614248_49381ea532_PlaylistManager.isLoadingOrExpanding(this)) {
        	playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593614248_49381ea532_track_types,
        		R.array.Audioplayer_1593614248_49381ea532_track_files);
        	if(playlistExpandable) {
        		needRefreshAction = true;
        		loadPlaylist((showingTrackInfo || restartMetadataUpdate) ? 0L : MILLISECS_PER_DAY);
        	} else {
        		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        		builder.fileKey = "Audioplayer_1593614248_49381ea532/playlist_1";
        		Playlist.PlaylistBuilder resourceBuilder = builder.withResources(this, R.array.Audioplayer_1593614248_49381ea532_track_files, 
        				R.array.Audioplayer_1593614248_49381ea532_track_titles,
        				R.array.Audioplayer_1593614248_49381ea532_track_descriptions, 
        				R.array.Audioplayer_1593614248_49381ea532_track_types);
        		resourceBuilder.loadMode = Playlist.PlaylistLoadMode.AUTOMATIC;
        		resourceBuilder.shuffleMode = getShuffleMode();
        		resourceBuilder.repeatMode = getRepeatMode();
        		resourceBuilder.ownerClass = getClass().getName();
        		playlist = resourceBuilder.build();
        		refreshPlaylistView();
        	}
        } else {
            // While the manager is busy, its pending broadcast will bring the playlist. Only a
            // fresh start recomputes the flags, and an expansion in progress restarts the spinner.
            if(savedInstanceState == null) {
	        	playlistExpandable = Playlist.isExpandable(this, R.array.Audioplayer_1593614248_49381ea532_track_types,
	        		R.array.Audioplayer_1593614248_49381ea532_track_files);
				needRefreshAction = playlistExpandable;
            }

        	if(Audioplayer_1593614248_49381ea532_PlaylistManager.isExpanding(this)) 
        		startRefreshAnimation();
        }
		
        // Volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
		final LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		if (display != null)
			lastRotation = display.getRotation();

		// -1 means no swatch yet; onToolbarSwatchReady applies the theme again with the real
		// colour.
		applyColorTheme(-1);
	}
	
	/**
	 * Track info is an OK dialog whose dismissal clears showingTrackInfo. Fetching info is an
	 * indeterminate progress dialog whose cancel stops the running task and discards the dialog.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		
        switch(id) {
        case DIALOG_TRACK_INFO:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
                .setCancelable(true)
                .setView(trackInfoView)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int i) {
                        showingTrackInfo = false;
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                })
                .create();
            break;
            
        case DIALOG_GETTING_TRACK_INFO:
	        dialog = new ProgressDialog(this);
	        ProgressDialog progressDlg = (ProgressDialog)dialog;
	        progressDlg.setMessage(getString(R.string.getting_track_info));
	        progressDlg.setIndeterminate(true);
	        progressDlg.setOnCancelListener(new DialogInterface.OnCancelListener() {

				@Override
				public void onCancel(DialogInterface dialog) {
			    	if(trackInfoTask != null) {
					    trackInfoTask.cancel(true);
					    trackInfoTask = null;
					    gettingTrackInfoItem = null;
					    removeDialog(DIALOG_GETTING_TRACK_INFO);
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
     * Share stays as an action icon when enabled. The refresh item is kept only when
     * needRefreshAction is set, and a spinner requested before the menu existed is started now.
     * The base class builds the rest through its three-argument variant.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
    	inflater.inflate(R.menu.audio_list_options_menu, menu);
    	
        if(showTrackShareOption) {
        	MenuItem item = menu.findItem(R.id.share);
    		if(item != null) {
    			item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            	if(item != null) {
	            	item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
	            	item.setIcon(R.drawable.ic_share_black_24dp);
            	}
        	}    		
        } else
        	menu.removeItem(R.id.share);
        
        if(needRefreshAction) {
	    	refreshMenuItem = menu.findItem(R.id.refresh);
	    	if(startProgressWhenReady)
	    		startRefreshAnimation();
        } else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }

    	return super.onCreateOptionsMenu(inflater, menu, false);
    }    

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		
		final LinearLayout adView = findViewById(R.id.contentAdLayout);
		AdManager.loadAd(this, adView);
	}
	
	/**
	 * Cancels the info fetch, stops the blinker and drops the service reference; unbinding happens
	 * in onStop.
	 */
	@Override
	public void onDestroy() {
	    if(trackInfoTask != null) {
	    	trackInfoTask.cancel(true);
	    	trackInfoTask = null;
	    }
	    gettingTrackInfoItem = null;
	    
        blinker.stop();
        audioService = null;
        
		super.onDestroy();
	}

	/**
	 * Shuffle choices still report themselves unhandled, so the base class also sees them, and
	 * repeat choices need a playlist. Share prefers the service's now-playing text, skipping
	 * no_track and appending the uri for items that show it. Otherwise it uses the playlist's
	 * current item, with the station name as the last fallback. Refresh saves the scroll first,
	 * because the expanded playlist is redrawn through restoreListScroll.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean handled = true;

    	switch(item.getItemId()) {
    	case R.id.shuffle_mode_on:
    		setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
    		handled = false;
    		break;
    		
    	case R.id.shuffle_mode_off:
    		setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
    		handled = false;
    		break;
    		
    	case R.id.repeat_mode_off:
    		if(playlist != null)
    			setRepeatMode(Playlist.RepeatMode.OFF, null);
    		else
    			handled = false;
    		break;
    		
    	case R.id.repeat_mode_single:
    		if(playlist != null)
    			setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
    		else
    			handled = false;
    		break;
    		
    	case R.id.repeat_mode_all:
    		if(playlist != null)
    			setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
    		else
    			handled = false;
    		break;

        case R.id.share:
            {
            	String sharedText = "";
            	if(audioService != null && audioService.hasTrackLoaded()) {
            		String trackTitle = audioService.getNowPlayingText();
            		if(trackTitle != null && trackTitle.length() > 0) {
            			if(!trackTitle.equals(getString(R.string.no_track)))
            				sharedText = getString(R.string.listening_to, trackTitle);
            		}
            		AudioItem currentItem = audioService.getCurrentItem();
					if(currentItem != null && currentItem.isUrlShown()) {
						if(sharedText.length() > 0)
							sharedText += " ";
						sharedText += currentItem.uri;
					}
            	} else if(playlist != null && playlist.getCurrentIndex() != -1) 
	    			sharedText = buildNowPlayingText(playlist.getCurrentItem());
            	
    			if(sharedText.length() == 0) 
    				sharedText = getString(R.string.listening_to, StationInfo.getStationName(this, stationId));

            	Intent intent = new Intent(Intent.ACTION_SEND);
	    		intent.setType("text/plain");
	    		intent.putExtra(Intent.EXTRA_TEXT, sharedText);
	    		startActivity(intent);
            }
    		handled = true;
    		break;
    		
        case R.id.goto_current_track:
        	Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    		handled = true;
    		break;

        case R.id.refresh:
        	saveListState();
        	expandPlaylist();

			onClickEventName();
			getActivityTitleForAnalytics();
    		handled = true;
        	break;
        	
        case R.id.stop:
        	if(audioService != null) {
		        Intent intent = new Intent(audioService.getStopAction(), null,
		                                   this, audioService.getClass());
		        startService(intent);
        	}
    		handled = true;
        	break;
        	
        default:
        	handled = false;
    		break;
    	}

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Saves the scroll position and playback state each time the activity leaves the foreground.
     */
    @Override
    public void onPause() {        
        super.onPause();
        
        saveListState();
        retainedInstance = false;
    }
    
    /**
     * Runs on every show of a managed dialog, so the fields read here must already be filled.
     */
    @Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		
		// Each info section's heading, rule line and text are hidden when its text is empty, so an
		// empty field leaves no blank row.
		if(id == DIALOG_TRACK_INFO) {
	        if(showingTrackInfo && trackInfoView != null) {
	            TextView tv = trackInfoView.findViewById(R.id.title_text);
	            if(tv != null)
	                tv.setText(trackInfoTitle == null || trackInfoTitle.length() == 0 ?
	                		   getString(R.string.track_has_no_title) :
	                		   trackInfoTitle);
	            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
	            View artistLine = trackInfoView.findViewById(R.id.artist_line);
	            tv = trackInfoView.findViewById(R.id.artist_text);
	            if(trackInfoArtist == null || trackInfoArtist.length() == 0) {
	                if(artistHeading != null)
	                	artistHeading.setVisibility(View.GONE);
	                if(artistLine != null)
	                	artistLine.setVisibility(View.GONE);
	                if(tv != null)
	                	tv.setVisibility(View.GONE);
	            } else {
	                if(artistHeading != null)
	                	artistHeading.setVisibility(View.VISIBLE);
	                if(artistLine != null)
	                	artistLine.setVisibility(View.VISIBLE);
	                if(tv != null) {
		                tv.setText(trackInfoArtist);
		                tv.setVisibility(View.VISIBLE);
	                }
	            }
	            
	            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
	            View albumLine = trackInfoView.findViewById(R.id.album_line);	            
	            tv = trackInfoView.findViewById(R.id.album_text);
	            if(trackInfoAlbum == null || trackInfoAlbum.length() == 0) {
	                if(albumHeading != null)
	                	albumHeading.setVisibility(View.GONE);
	                if(albumLine != null)
	                	albumLine.setVisibility(View.GONE);
	                if(tv != null)
	                	tv.setVisibility(View.GONE);
	            } else {
	                if(albumHeading != null)
	                	albumHeading.setVisibility(View.VISIBLE);
	                if(albumLine != null)
	                	albumLine.setVisibility(View.VISIBLE);
	                if(tv != null) {
		                tv.setText(trackInfoAlbum);
		                tv.setVisibility(View.VISIBLE);
	                }
	            }

	            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
	            View yearLine = trackInfoView.findViewById(R.id.year_line);	            
	            tv = trackInfoView.findViewById(R.id.year_text);
	            if(trackInfoYear == null || trackInfoYear.length() == 0) {
	                if(yearHeading != null)
	                	yearHeading.setVisibility(View.GONE);
	                if(yearLine != null)
	                	yearLine.setVisibility(View.GONE);
	                if(tv != null)
	                	tv.setVisibility(View.GONE);
	            } else {
	                if(yearHeading != null)
	                	yearHeading.setVisibility(View.VISIBLE);
	                if(yearLine != null)
	                	yearLine.setVisibility(View.VISIBLE);
	                if(tv != null) {
		                tv.setText(trackInfoYear);
		                tv.setVisibility(View.VISIBLE);
	                }
	            }

	            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
	            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);	            
	            tv = trackInfoView.findViewById(R.id.shoutcast_text);
	            if(trackInfoShoutcast == null || trackInfoShoutcast.length() == 0) {
	                if(shoutcastHeading != null)
	                	shoutcastHeading.setVisibility(View.GONE);
	                if(shoutcastLine != null)
	                	shoutcastLine.setVisibility(View.GONE);
	                if(tv != null)
	                	tv.setVisibility(View.GONE);
	            } else {
	                if(shoutcastHeading != null)
	                	shoutcastHeading.setVisibility(View.VISIBLE);
	                if(shoutcastLine != null)
	                	shoutcastLine.setVisibility(View.VISIBLE);
	                if(tv != null) {
		                tv.setText(trackInfoShoutcast);
		                tv.setVisibility(View.VISIBLE);
	                }
	            }
	            
	            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
	            View descriptionLine = trackInfoView.findViewById(R.id.description_line);	            
	            tv = trackInfoView.findViewById(R.id.description_text);
	            if(trackInfoDescription == null || trackInfoDescription.length() == 0) {
	                if(descriptionHeading != null)
	                	descriptionHeading.setVisibility(View.GONE);
	                if(descriptionLine != null)
	                	descriptionLine.setVisibility(View.GONE);
	                if(tv != null)
	                	tv.setVisibility(View.GONE);
	            } else {
	                if(descriptionHeading != null)
	                	descriptionHeading.setVisibility(View.VISIBLE);
	                if(descriptionLine != null)
	                	descriptionLine.setVisibility(View.VISIBLE);
	                if(tv != null) {
		                tv.setText(trackInfoDescription);
		                tv.setVisibility(View.VISIBLE);
		                
		                final ScrollView scrollView = trackInfoView.findViewById(R.id.scrollview);
		                if(scrollView != null) {
		                    // The scroll is posted so it applies after the dialog is laid out,
		                    // restoring the offset saved across rotation.
		                    scrollView.post(new Runnable() {
		                        @Override
		                        public void run() {
		                            scrollView.scrollTo(0, trackInfoScrollY);
		                        }
		                    });
		                }
	                }
	            }
	        }
		} else if(id == DIALOG_GETTING_TRACK_INFO) {
			// Without an item, the fetch state is cleared, the dialog dismissed and a toast shown,
			// all posted to the handler.
			final AudioItem trackItem = gettingTrackInfoItem;
	
			if(trackItem == null) {
				if(handler != null) {
					handler.post(new Runnable() {
						
						@Override
						public void run() {
			        		trackInfoTask = null;
			        		gettingTrackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);
							Toast.makeText(Audioplayer_1593614248_49381ea532.this, R.string.track_info_unavailable, Toast.LENGTH_LONG).show();
						}
					});
				}
				return;
			}
	
			// Live streams use LiveStreamInfoTask unless their uri is recorded as giving an empty
			// result; the dialog then shows the title alone at once. A new empty result records
			// the uri in lastBadHtml for next time.
			if(trackItem.type.isLiveStream()) {
				if(differsFromLastHtml(trackItem.uri)) {
			        final TrackInfoTask.Listener liveStreamResultHandler = new TrackInfoTask.Listener() {
	
						@Override
						public void onTrackInfoReady(DownloadResult result) {
					    	if(handler == null)
					    		return;
					    	
					    	if(result == DownloadResult.empty())
					    		lastBadHtml = trackItem.uri;
					    	showTrackInfo(trackItem, result);
						}
			        };
					
				    gettingTrackInfoItem = trackItem;
	                LiveStreamInfoTask liveStreamInfoTask = new LiveStreamInfoTask(liveStreamResultHandler); 
	                trackInfoTask = liveStreamInfoTask;
				    liveStreamInfoTask.execute(new String[]{trackItem.uri});
				} else
			    	showTrackInfo(trackItem, DownloadResult.empty());
			} else {
				gettingTrackInfoItem = trackItem;
				final TrackInfoTask.Listener trackInfoResultHandler = new TrackInfoTask.Listener() {

			        @Override
			        public void onTrackInfoReady(DownloadResult result) {
			        	showTrackInfo(trackItem, result);
					}
				};

				// Packaged assets are opened through the asset manager, prefixed with the playlist
				// folder when one is set: folder "music" and uri "a.mp3" give "music/a.mp3". An
				// IOException clears the fetch state and posts a toast. Other tracks go to
				// StreamInfoTask with their uri.
				if(trackItem.isAsset()) {
					AssetInfoTask assetInfoTask = new AssetInfoTask(trackInfoResultHandler);
					trackInfoTask = assetInfoTask;
					try {
						String filename = trackItem.uri;
						String folder = playlist.folder;
						if(folder != null && !"".equals(folder))
							filename = folder + "/" + filename;
						assetInfoTask.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
					} catch(IOException e) {
						e.printStackTrace();
			    		trackInfoTask = null;
			    		gettingTrackInfoItem = null;
			    		
				    	if(handler == null)
				    		return;
				    	
				    	handler.post(new Runnable() {
				    		
				    		@Override
				    		public void run() {
				    			removeDialog(DIALOG_GETTING_TRACK_INFO);
								Toast.makeText(Audioplayer_1593614248_49381ea532.this, R.string.track_info_packaged_asset_unavailable, Toast.LENGTH_LONG).show();
				    		}
				    	});
					}
				} else {
					StreamInfoTask streamInfoTask = new StreamInfoTask(trackInfoResultHandler);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[]{trackItem.uri});
				}
			}
		}
	}
    
    /**
     * Ticks the submenu entries that match the current modes; the repeat entry defaults to off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
    	MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
    	if(menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if(subMenu != null) {
	    		MenuItem item = subMenu.findItem(getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL ?
	    				R.id.shuffle_mode_off :
	    				R.id.shuffle_mode_on);
	    		if(item != null)
	    			item.setChecked(true);
    		}
    	}

    	menuItem = menu.findItem(R.id.repeat_mode);
    	if(menuItem != null) {
    		SubMenu subMenu = menuItem.getSubMenu();
    		if(subMenu != null) {
	    		Playlist.RepeatMode repeatMode = getRepeatMode();
	    		MenuItem item = null;
	    		int itemId = R.id.repeat_mode_off;
	    		switch(repeatMode) {
	    		case ALL_TRACKS:
	    			itemId = R.id.repeat_mode_all;
	    			break;
	    			
	    		case ONE_TRACK:
	    			itemId = R.id.repeat_mode_single;
	    			break;
	    		}
	    		
    			item = subMenu.findItem(itemId);
	    		if(item != null)
	    			item.setChecked(true);

    		}
    	}
    	
        return super.onPrepareOptionsMenu(menu);
    }
    
	/**
	 * The system result carries only the request code, so the track comes from pendingTrackIndex.
	 * Only a first grant result of PERMISSION_GRANTED sets the sound, and the pending fields are
	 * cleared whatever happened.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode,
			String permissions[], int[] grantResults) {
		switch(requestCode) {
		case REQUEST_RINGTONE_PERM:
	    	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	    		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
			break;

		case REQUEST_NOTIFICATION_SOUND_PERM:
	    	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	    		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
			break;

		case REQUEST_ALARM_SOUND_PERM:
	    	if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED))
	    		setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
			break;

		default:
	        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
	        break;
		}

		pendingRequestCode = -1;
		pendingTrackIndex = -1;
	}
    
	/**
	 * An expandable playlist is re-synced from the manager's stored status: EXPANDED expands again
	 * and SAVED reloads with a one-day max age, while any other status does nothing.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		
    	if(playlistExpandable) {
	        AdManager.resume();
	        PlaylistStatus status = Audioplayer_1593614248_49381ea532_PlaylistManager.readStatus(this);
	        if(status == PlaylistStatus.EXPANDED)
	        	expandPlaylist();
	        else if(status == PlaylistStatus.SAVED)
	        	loadPlaylist(MILLISECS_PER_DAY);
    	}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {        
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainedInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * The scroll offset is captured only while the info dialog shows, and every key here must
	 * match the one onCreate reads.
	 */
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		
		if(gettingTrackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if(showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if(view != null) {
				trackInfoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
		savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
		savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
		savedInstanceState.putString("TrackInfoYear", trackInfoYear);
		savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
		
		savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	/**
	 * Binds with the START action only when no bind is active or pending. Each receiver is
	 * registered once and set to null in onStop, so starting again registers it afresh. The player
	 * UI is then redrawn from whatever state is known.
	 */
	@Override
	public void onStart() {
		super.onStart();

		playerType = PodcastPreferences.getPlayerMode(this);
		
		if(!serviceBound && !bindRequested) {
			bindRequested = true;
			
			Intent intent = new Intent("com.norretia.chrisbrown.popular.audio.action.START", null,
					this, AudioService.class);
			intent.putExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		
        if(audioServiceReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norretia.chrisbrown.popular.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.broadcast.ERROR");            
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            
            if(audioServiceReceiver != null)
            	localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if(setRingtoneReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.norretia.chrisbrown.popular.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            setRingtoneReceiver = new SetRingtoneReceiver();
            
            if(setRingtoneReceiver != null)
            	localBroadcastManager.registerReceiver(setRingtoneReceiver, intentFilter);
        }
	    
        if(playlistManagerReceiver == null) {
            IntentFilter intentFilter =
                    new IntentFilter("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            
            if(playlistManagerReceiver != null)
            	localBroadcastManager.registerReceiver(playlistManagerReceiver, intentFilter);
        }
	    
        refreshPlayerUi();
	}
    
	/**
	 * Broadcasts are ignored unless the service plays this playlist. The state extra must be a
	 * PlaybackState name, since valueOf rejects anything else.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
   	        String action = intent.getAction();

	        if(!isPlayingCurrentPlaylist())
	        	return;

   	        if("com.norretia.chrisbrown.popular.broadcast.STATE_CHANGED".equals(action)) {
   	            String stateStr = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.STATE");
   	            intent.getIntExtra("com.norretia.chrisbrown.popular.extra.PLAYER_TYPE", 0);
   	            switch(AudioService.PlaybackState.valueOf(stateStr)) {
   	            // Preparing shows the service title and the pause button, stops blinking and
   	            // resets the time. Stopped resets the time, shows play and blanks a real title.
   	            // Playing redraws the player, and Paused shows play and starts blinking. The list
   	            // is redrawn for every state.
   	            case Preparing:
   	            	if(audioService != null)
   	            		setTrackTitle(audioService.getNowPlayingText());
   	            	updatePlayPauseButtons(true);
					stopBlinking();
		        	if(seekBar != null)
    					seekBar.setProgress(0);
					setCurrentTimeText("0:00");
   	            	break;
   	            	
   	            case Stopped:
   	                if(seekBar == null)
   	                    seekBar = findViewById(R.id.seekbar);
   	                if(seekBar != null) 
   	                    seekBar.setProgress(0);
   	                setCurrentTimeText("0:00");
   	                updatePlayPauseButtons(false);
					stopBlinking();
					if(statusText != null && !statusText.equals(getString(R.string.no_track)))
						setTrackTitle("");
   	                break;

   	            case Playing:
   	            	refreshPlayerUi();
   	            	updatePlayPauseButtons(true);
					stopBlinking();
   	                break;

   	            case Paused:
   	            	updatePlayPauseButtons(false);
					if(blinker != null)
						blinker.start();
					break;
					
   	            default:
   	            	break;
   	            }
   	            
   	            RecyclerView.Adapter adapter = recyclerView.getAdapter();
   	            if(adapter != null)
   	                adapter.notifyDataSetChanged();
   	        } else if("com.norretia.chrisbrown.popular.broadcast.POSITION_CHANGED".equals(action)) {
   	            if(seekBar != null) { 
   	                int seekPos = intent.getIntExtra("com.norretia.chrisbrown.popular.extra.SEEK_POSITION", 0);
   	                seekBar.setProgress(seekPos);
   	                String timeStr = TimeFormatter.format(seekPos);
   					setCurrentTimeText(timeStr);
   	            }
	        } else if("com.norretia.chrisbrown.popular.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
	       		// Empty or missing text shows no_track. Real text that arrives while the service
	       		// is stopped and a real title is shown becomes blank instead.
	       		String title = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.NOW_PLAYING_TEXT");
   	            if(title != null && title.length() != 0) {
   	            	if(audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped
   	            			&& statusText != null && !statusText.equals(getString(R.string.no_track)))
   	   	            	title = "";
   	            } else
   	            	title = getString(R.string.no_track);
   	            
   	            setTrackTitle(title);
   	        } else if("com.norretia.chrisbrown.popular.broadcast.TRACK_CHANGED".equals(action)) {
   	        	
   	        } else if("com.norretia.chrisbrown.popular.broadcast.ERROR".equals(action)) {
   	        	// An error message from the service replaces the title.
   	        	String error = intent.getStringExtra("com.norretia.chrisbrown.popular.extra.ERROR_MESSAGE");
   	        	if(error != null)
	   	        	setTrackTitle(error);
   	        }
		}
	}
    
	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
   	        String action = intent.getAction();

   	        if("com.norretia.chrisbrown.popular.SetRingtoneService.RINGTONE_SET".equals(action)) {
   	        } else if("com.norretia.chrisbrown.popular.SetRingtoneService.ERROR".equals(action)) {
   	        }
		}
	}
	
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
        
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}
	
    /**
     * playlistIsCurrent is taken before playlist is replaced. It is true when the bound service
     * has no playlist or holds the old one, so the service is moved to the new instance, and false
     * without a service. The stored shuffle and repeat modes override those in the loaded
     * playlist.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        
		@Override
		public void onReceive(Context context, Intent intent) {
   	        String action = intent.getAction();

   	        if("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
   	        	boolean playlistIsCurrent = false;
   	        	if(audioService != null) {
   	        		Playlist servicePlaylist = audioService.getPlaylist();
   	        		playlistIsCurrent = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
   	        	}

            	Playlist.RepeatMode repeatMode = getRepeatMode();
            	Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
            	Playlist loadedPlaylist = Audioplayer_1593614248_49381ea532_PlaylistManager.getCurrentPlaylist();
            	if(loadedPlaylist != null) {
	            	playlist = loadedPlaylist;
	            	
					playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	
            		applyPlaylist(playlist);

               	    refreshPlaylistView();
               	    
		        	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());
		        	
           	        // A loaded playlist is saved back; expansions are not, since the expand
           	        // request already asked the manager to save afterwards.
           	        savePlaylist();

           	        if(playlistIsCurrent) {
           		        audioService.setPlaylist(playlist);
           		        audioService.retryCount = 0;
           	        }

               	    refreshPlayerUi();
	        	
	            	if(audioService != null && isPlayingCurrentPlaylist()
	            			&& audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
			    		if(blinker != null)
			    			blinker.start();
		        	}
	        	} 
   	        } else if("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
   	        	// A playlist that could not be loaded is rebuilt by expansion.
   	        	expandPlaylist();
   	        } else if("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
   	        	boolean playlistIsCurrent = false;
   	        	if(audioService != null) {
   	        		Playlist servicePlaylist = audioService.getPlaylist();
   	        		playlistIsCurrent = servicePlaylist == null || servicePlaylist.isSamePlaylist(playlist);
   	        	}

        		Playlist.RepeatMode repeatMode = getRepeatMode();
        		Playlist.ShuffleMode shuffleMode = getShuffleMode();
            	
           		Playlist loadedPlaylist = Audioplayer_1593614248_49381ea532_PlaylistManager.getCurrentPlaylist();
           		if(loadedPlaylist != null) {
	            	
           			playlist = loadedPlaylist;

	            	playlist.repeatMode = repeatMode;
	            	playlist.shuffleMode = shuffleMode;
	            	
           			applyPlaylist(playlist);
	        		
           			refreshPlaylistView();

		        	updateShuffleIcon(getShuffleMode());
		        	updateRepeatIcon(getRepeatMode());

           	        if(playlistIsCurrent) {
           		        audioService.setPlaylist(playlist);
           		        audioService.retryCount = 0;
           	        }

           	        refreshPlayerUi();
           		}
           		
           		// The spinner stops even when the manager returned no playlist.
           		stopRefreshAnimation();
   	        } else if("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
   	        } else if("com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.broadcast.ERROR".equals(action)) {
   	        	// Only ERROR_EXPANDING stops the spinner, and the status extra must be a
   	        	// PlaylistStatus name for valueOf.
   	        	String error = intent.getStringExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.STATUS");
   	            if(error != null) {
   	            	PlaylistStatus status = PlaylistStatus.valueOf(error);
   	            	switch(status) {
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
    
	/**
	 * The playlist is saved unless the manager is already saving or expanding. The cache pass is
	 * cancelled, the service unbound and the receivers unregistered, matching onStart. Cached
	 * views are dropped so the next lookup finds current ones.
	 */
	@Override
	public void onStop() {
		super.onStop();
		
	    if(playlistExpandable && !Audioplayer_1593614248_49381ea532_PlaylistManager.isSavingOrExpanding(this)) 
   	        savePlaylist();

	    if(cacheTask != null) {
	    	cacheTask.cancel(true);
	    	cacheTask = null;
	    }

	    if(serviceBound || bindRequested) {
	    	unbindService(audioServiceConnection);
			serviceBound = false;
			bindRequested = false;
	    }
	    
	    if(audioServiceReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(audioServiceReceiver);
	    	audioServiceReceiver = null;
	    }
	    
	    if(setRingtoneReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
	    	setRingtoneReceiver = null;
	    }
	    
	    if(playlistManagerReceiver != null) {
	    	localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
	    	playlistManagerReceiver = null;
	    }
	    
	    trackTitleView = null;
	    seekBar = null;
	    
	    stopRefreshAnimation();	    
	}
	
	/**
	 * A colour of -1 leaves the controls background alone; the text colour always becomes the
	 * accent through applyColorTheme.
	 */
	@Override
	protected void onToolbarSwatchReady(int color, int textColor) {
		if(color != -1) {
	        toolbarColor = color;
	        LinearLayout topControls = findViewById(R.id.music_controls);
	        if(topControls != null)
	        	topControls.setBackgroundColor(toolbarColor);
		}
		applyColorTheme(textColor);
	}
	
	@Override
	protected void onUserLeaveHint() {
	}

	/**
	 * Supplies the screen layout through the base class hook; the views onCreate looks up are
	 * expected in it.
	 */
	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}
}
