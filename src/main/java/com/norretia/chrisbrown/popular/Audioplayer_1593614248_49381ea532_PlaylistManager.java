/*
 * Runs playlist work on an IntentService worker thread, one intent at a time: it loads a saved
 * playlist file, expands the current playlist's podcast feeds into episodes, and saves a playlist.
 * Each step records a PlaylistStatus in a volatile field and in private SharedPreferences, so the
 * static readers can report progress without a service instance. Results go out as local
 * broadcasts. The loaded or expanded playlist is kept in a static field that later intents and
 * other classes read. A cancel intent is handled on the main thread in onStartCommand, which flags
 * the store and builder that the worker polls.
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

public class Audioplayer_1593614248_49381ea532_PlaylistManager extends IntentService {
	/**
	 * Prefix that scopes the action and broadcast names to this service.
	 */
	public static String actionPrefix() {
      return "com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager.";
	}

	// Actions
	private static final String ACTION_LOAD_SIMPLE_PLAYLIST = actionPrefix() + "action.LOAD";
	private static final String ACTION_SAVE_PLAYLIST = actionPrefix() + "action.SAVE";
	private static final String ACTION_EXPAND_PLAYLIST = actionPrefix() + "action.EXPAND";
	/**
	 * Never queued as work: onStartCommand acts on it at once, and onHandleIntent ignores it.
	 */
	private static final String ACTION_CANCEL_OPERATION = actionPrefix() + "action.CANCEL";
	
	// Extras
	private static final String EXTRA_PREFIX = "com.norretia.chrisbrown.popular.PlaylistManager.extra.";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	/**
	 * A value of 0 or less turns off the staleness check in loadPlaylist; if the extra is absent,
	 * onHandleIntent uses one day.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

	// Broadcasts
	private static final String BROADCAST_PREFIX = actionPrefix() + "broadcast.";
	/**
	 * Receivers register for these through LocalBroadcastManager, so they are delivered only
	 * within this process.
	 */
	public static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + "PLAYLIST_LOADED";
	public static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + "PLAYLIST_SAVED";
	public static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	public static final String BROADCAST_ERROR = BROADCAST_PREFIX + "ERROR";
	
	// Preferences constants
	private static final String PREFS = "com.norretia.chrisbrown.popular.Audioplayer_1593614248_49381ea532.PlaylistManager";
	/**
	 * Key of the one status entry that updateStatus writes and readStatus reads.
	 */
	private static final String PREF_PLAYLIST_STATUS = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Replaced by each load and save; volatile because onStartCommand and onDestroy read it on the
	 * main thread while the worker writes it.
	 */
	private volatile Playlist.PlaylistStore store;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Static so it outlives this instance: an IntentService stops once its queue is empty, and a
	 * later expand or save intent still finds the playlist loaded earlier.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Set on the main thread by a cancel intent and read by the worker between steps.
	 */
	private volatile boolean cancelled;
	
	/**
	 * In-memory copy of the last status; broadcastError and the not-loaded broadcast send it as
	 * EXTRA_STATUS.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	public Audioplayer_1593614248_49381ea532_PlaylistManager() {
		super("Audioplayer_1593614248_49381ea532_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
    	// Stop a load or an expansion that is still running when the service goes away.
    	// A store that is being saved is left alone.
    	if (status != PlaylistStatus.SAVING) {
    		if (store != null) {
    			if (store.isPending() || store.isRunning()) {
    				store.state = Playlist.PlaylistStore.State.CANCELLED;
    			}
    		}
    	}
    	// After cancel, readFeed stops at its next parser event and build returns null.
    	if (builder != null) {
    		if (builder.isRunning() || builder.isPending()) {
    			builder.cancel(); // Cancels expansion
    		}
    	}
		super.onDestroy();
	}

	/**
	 * Creates an intent that makes this service load the given playlist file, without an age limit.
	 */
	static Intent loadIntent(Context context, String fileName) {
		Intent intent = new Intent(ACTION_LOAD_SIMPLE_PLAYLIST, null, context, Audioplayer_1593614248_49381ea532_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, fileName);
		// An age of 0 disables the staleness check, so this intent accepts a file of any age.
		long maxAgeMilliseconds = 0;
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMilliseconds);
		return intent;
	}
	
	
	private void saveStatus(String tag, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(tag, status.name());
				// commit writes synchronously, so once updateStatus returns, a readStatus call
				// sees the new value.
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN if nothing has been stored yet. A stored name that matches no PlaylistStatus
	 * constant makes valueOf throw.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains(PREF_PLAYLIST_STATUS)) {
				String statusName = prefs.getString(PREF_PLAYLIST_STATUS, PlaylistStatus.UNKNOWN.name());
				status = PlaylistStatus.valueOf(statusName);
			}
		}
		return status;
	}
	
	private void updateStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		saveStatus(PREF_PLAYLIST_STATUS, playlistStatus);
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = readStatus(contextWrapper);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * This is the standard way this class should handle an error condition
	 */
	private void broadcastError(String fileName, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) {
			return;
		}
		final String action = intent.getAction();
		if (ACTION_LOAD_SIMPLE_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// 24 * 60 * 60 * 1000 = 86,400,000 ms. It applies only when the extra is missing;
			// loadIntent always sends 0.
			final long maxAgeMilliseconds = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000); // One day
			if (fileName != null && !"".equals(fileName)) {
				Playlist playlist = loadPlaylist(fileName, maxAgeMilliseconds);
				// Report a cancellation that happened while loading
				if (this.cancelled || (store != null && store.isCancelled()) || (this.builder != null && this.builder.isCancelled())) {
					updateStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(fileName, null);
				}
				else if (playlist == null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_STATUS, status.name());
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				else {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(playlist); // Now the loaded list is the current one
					broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
			}
			else {
				// Reached for a missing or empty file name.
				updateStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.EXPANDING);
			// Expansion works only on the static current playlist, so a load or setCurrentPlaylist
			// must come first.
			Playlist unexpandedPlaylist = getCurrentPlaylist();
			if (unexpandedPlaylist == null) {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			String unexpandedPlaylistId = unexpandedPlaylist.id;
			// build reads titles[i], descriptions[i] and trackTypes[i] for each index of files, so
			// each of those arrays must be at least as long as files.
			final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// A null file name passes this test; savePlaylist then reports ERROR_SAVING.
			final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
			Playlist expandedPlaylist = null;
			// Covers a cancel that arrived before expansion began.
			if (cancelled) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
				return;
			}
			else if (unexpandedPlaylist != null) {
				Resources resources = getResources();
				if (resources != null) {
					// Assigned to the field before build runs, so onStartCommand can cancel it
					// during the network reads. The id is carried over, so isSamePlaylist still
					// matches.
					builder = new Playlist.PlaylistBuilder(unexpandedPlaylist.id, unexpandedPlaylist.title);
					if (builder != null) {
						final String[] files = resources.getStringArray(filesResId);
						final String[] titles = resources.getStringArray(titlesResId);
						final String[] descriptions = resources.getStringArray(descriptionsResId);
						final String[] trackTypes = resources.getStringArray(trackTypesResId);
						builder.description = unexpandedPlaylist.description;
						builder.genre = unexpandedPlaylist.genre;
						builder.author = unexpandedPlaylist.author;
						builder.imageUrl = unexpandedPlaylist.imageUrl;
						// Network reads run here on the worker thread. The result is null if any
						// feed fails or the build is cancelled.
						expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
					}
				}
			}
			// Expansion may have been cancelled while it was running.
			// Make sure the cancellation is correctly reported.
			if (builder != null && builder.isCancelled()) {
				updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
			else if (expandedPlaylist != null) {
				updateStatus(PlaylistStatus.EXPANDED);
				// AudioService is told about the expanded playlist before it replaces the current
				// playlist below.
				AudioService.onPlaylistExpanded(expandedPlaylist);
				if (expandedPlaylist != null) {
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					setCurrentPlaylist(expandedPlaylist); // Now the expanded list is the current one
					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
					broadcastManager.sendBroadcast(broadcastIntent);
				}
				// The save runs after the expanded broadcast, so receivers see EXPANDED before
				// SAVED or ERROR_SAVING.
				if (saveAfterExpanding) {
					savePlaylist(expandedPlaylist, fileName);
				}
			}
			else {
				updateStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, unexpandedPlaylistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			updateStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra(EXTRA_FILENAME);
			// If there is no current playlist, savePlaylist reports ERROR_SAVING.
			savePlaylist(getCurrentPlaylist(), fileName);
		}
		else if (ACTION_CANCEL_OPERATION.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A cancel request takes effect at once instead of waiting in the queue
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL_OPERATION.equals(action)) {
				this.cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistStore.State.CANCELLED;
				}
				if (builder != null) {
					builder.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads the playlist file; returns null if it is missing, stale or cannot be read
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMilliseconds) {
		// A new store for each load. A cancel that comes before this assignment only sets the
		// cancelled flag or marks the previous store.
		store = new Playlist.PlaylistStore();
		if (store != null) {
			Playlist playlist = null;
			try {
				long now = System.currentTimeMillis();
				store.load(this, fileName);
				if (!store.isCancelled() && !store.hasFailed()) {
					// Example: with a limit of 86,400,000 ms and a file saved two days ago, age is
					// 172,800,000 and the status is STALE with a null result. A timestamp in the
					// future gives a negative age, which is also STALE.
					long age = now - store.timestamp;
					if (maxAgeMilliseconds > 0 && (age < 0 || age > maxAgeMilliseconds)) {
						updateStatus(PlaylistStatus.STALE);
					}
					else {
						playlist = store.toPlaylist(this);
						updateStatus(PlaylistStatus.FRESH);
						
						// The current playlist is the newly-loaded one
						AudioService.onPlaylistLoaded(playlist);
					}
				}
				else if (store.hasFailed()) {
					updateStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				updateStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				updateStatus(PlaylistStatus.ERROR_LOADING);
			}
			return playlist;
		}
		else {
			return null;
		}
	}
	
	private void savePlaylist(Playlist playlist, String fileName) {
		boolean error = false;
		// A null playlist or a null or empty file name skips the write and ends in ERROR_SAVING
		// with an error broadcast.
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			updateStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					// broadcastSaved runs only after write returns. An IOException leads to
					// ERROR_SAVING instead.
					store.write(this, fileName);
					updateStatus(PlaylistStatus.SAVED);
					broadcastSaved(fileName);
				} catch (IOException e) {
					e.printStackTrace();
					error = true;
				}
			}
		}
		else {
			error = true;
		}
		if (error) {
			updateStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}
	
	private void broadcastSaved(String fileName) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_FILENAME, fileName);
		broadcastManager.sendBroadcast(broadcastIntent);
	}
	
}
