/*
 * Runs playlist load, expand and save jobs on the IntentService worker thread, and reports each
 * outcome twice: as a status kept in private SharedPreferences and as a local broadcast.
 * onHandleIntent picks the job from the intent action. LOAD reads a file through a PlaylistStore
 * and checks its age. EXPAND rebuilds the static current playlist with tracks from string-array
 * resources, and SAVE writes the current playlist through a PlaylistStore. Successful load and
 * expand broadcasts replace the static current playlist, which later EXPAND and SAVE jobs read. A
 * CANCEL intent is handled in onStartCommand on the main thread and flags the running store or
 * builder, so the worker checks those flags after each step.
 */
package com.norretia.chrisbrown.popular;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1584112125_806ef919bc_PlaylistManager extends IntentService {
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
	 * every broadcast that carries a status uses its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;	
	/**
	 * Replaced by a new instance on each load or save; volatile so a CANCEL on the main thread
	 * reaches the store that is currently running.
	 */
	private volatile Playlist.PlaylistStore store;

	/**
	 * Set only by EXPAND and kept afterwards, so later cancel and destroy checks may see a builder
	 * that has already finished.
	 */
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Only ever set to true here, so for the rest of this instance's life every later LOAD reports
	 * CANCELLED_LOADING, and every EXPAND that finds a current playlist reports
	 * CANCELLED_EXPANDING.
	 */
	private volatile boolean cancelled;
	
	private android.support.v4.content.LocalBroadcastManager broadcaster;

	/**
	 * Static, so it outlives a single service instance; broadcastLoaded, broadcastExpanded and
	 * setCurrentPlaylist replace it.
	 */
	private static Playlist currentPlaylist;
	
	public Audioplayer_1584112125_806ef919bc_PlaylistManager() {
		super("Audioplayer_1584112125_806ef919bc_PlaylistManager");
	}

	/**
	 * Builds an explicit LOAD intent for this service; intents built elsewhere without the max-age
	 * extra fall back to the one-day default in onHandleIntent.
	 */
	static Intent createLoadIntent(Context context, String fileName) {
		Intent intent = new Intent("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.LOAD", null, context, Audioplayer_1584112125_806ef919bc_PlaylistManager.class);
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", fileName);
		// a max age of 0 turns off the staleness check when loading
		final long MAX_AGE_MILLISECS = 0;
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", MAX_AGE_MILLISECS);
		return intent;
	}

	/**
	 * Returns UNKNOWN until a status has been written; a stored string that is not an enum
	 * constant name makes valueOf throw IllegalArgumentException.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN; 
		SharedPreferences settings = context.getSharedPreferences("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS")) {
			String value = settings.getString("STATUS", PlaylistStatus.UNKNOWN.name());
			result = PlaylistStatus.valueOf(value);		
		}
		return result; 
	}
	
	/**
	 * The field is updated before persisting, so any broadcast sent right after carries the new
	 * status name.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus("STATUS", status);
	}

	private void saveStatus(final String key, final PlaylistStatus status) {
		SharedPreferences settings = getSharedPreferences("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(key, status.name());
				// commit writes synchronously on the worker thread, so readStatus already sees the
				// new value when the following broadcast goes out.
				editor.commit();
			}
		}
	}

	/**
	 * Returns a playlist only for a fresh load; otherwise it returns null and sets STALE,
	 * NOT_FOUND or ERROR_LOADING, or leaves LOADING when the store was cancelled without failing.
	 */
	private Playlist loadPlaylist(final String fileName, final long maxAge) {
		Playlist result = null;
		// clear return status
		this.store = new Playlist.PlaylistStore();
		if (store != null) {
			try {
				// The age is measured from the start of the load. Example: with maxAge 86400000
				// and a timestamp 90000000 ms older, age exceeds maxAge and the result is STALE; a
				// future timestamp gives a negative age, also STALE.
				long loadingTime = System.currentTimeMillis();
				store.load(this, fileName);
				if (!store.isCancelled() && !store.hasFailed()) {
					long loadedTime = store.timestamp;
					long age = loadingTime - loadedTime;
					if (maxAge > 0 && (age < 0 || age > maxAge)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						result = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the playlist before onHandleIntent sends the
						// loaded broadcast.
						AudioService.onPlaylistLoaded(result);
					}
				}
				else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return result;
	}

	/**
	 * A null playlist or a null or empty fileName skips the write and ends, like an IOException,
	 * in ERROR_SAVING plus an error broadcast.
	 */
	private void savePlaylist(final Playlist playlist, final String fileName) {
		boolean saved = false; 
		if (playlist != null && fileName != null && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);
			this.store = new Playlist.PlaylistStore(playlist);
			if (store != null) {
				try {
					store.write(this, fileName);
					saved = true;
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(fileName); 					
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (!saved) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(fileName, null);
		}
	}

	public static String getActionPrefix() {
		return "com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.";
	}

	/**
	 * Carries the current status name so receivers can tell which job failed; the file name and id
	 * are added only when non-null.
	 */
	private void broadcastError(final String fileName, final String playListId) {
		Intent intent = new Intent();
		intent.setAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null) {
			intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", fileName);
		}
		if (playListId != null) {
			intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.PLAYLIST_ID", playListId);
		}
		// broadcaster is created in onCreate, which runs before any intent is handled.
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastPlaylistSaved(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_SAVED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * EXPANDING counts as loading as well.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.LOADING || playlistStatus == PlaylistStatus.EXPANDING); 
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus playlistStatus = readStatus(context);
		return (playlistStatus == PlaylistStatus.SAVING 
			|| playlistStatus == PlaylistStatus.EXPANDING); 
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs on the main thread when the intent arrives, before queuing, so CANCEL can interrupt the
	 * job already on the worker. The CANCEL intent is still queued by super, and onHandleIntent
	 * matches no branch for it.
	 */
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String intentAction = intent.getAction();
			if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.CANCEL".equals(intentAction)) {
				cancelled = true;
				if (store != null)
					store.state = Playlist.PlaylistStore.State.CANCELLED;
				if (expander !=null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * A running or pending store is cancelled unless a save is in progress, which is left to
	 * finish.
	 */
	@Override 
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && store!=null
			&& (store.isPending() || store.isRunning()))
				store.state = Playlist.PlaylistStore.State.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String fileName = intent.getStringExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME");
				// Without the extra, maxAge defaults to 86,400,000 ms, one day.
				final long maxAge = intent.getLongExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.MAX_AGE_MILLISECS", 1 * 60 * 60 * 24 * 1000); // default one day
				if (fileName != null && !"".equals(fileName)) {
					final Playlist playlist = loadPlaylist(fileName, maxAge);
					// Cancellation is checked before the result, so a cancelled job reports
					// CANCELLED_LOADING even when a playlist came back.
					if (cancelled || (store != null && store.isCancelled())
							|| (expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
						return;
					}
					if (playlist != null) {
						broadcastLoaded(fileName, playlist);
						return;
					}
					// The broadcast carries whichever status loadPlaylist left, such as STALE or
					// NOT_FOUND.
					broadcastNotLoaded(fileName);
					return;
				}
				// Reached only when the file name is missing or empty.
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null); 
			}
			else if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist expandedPlaylist = null; 
				setStatus(PlaylistStatus.EXPANDING);
				final Playlist playlist = getCurrentPlaylist(); 
				if (playlist != null) {
					final int filesResId = intent.getIntExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILES_RES_ID", 0);
					final int titlesResId = intent.getIntExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TITLES_RES_ID", 0);
					final int descriptionsResId = intent.getIntExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = intent.getIntExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String fileName = intent.getStringExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME");
					// "".equals(null) is false, so a null file name with the flag set passes here
					// and savePlaylist then reports ERROR_SAVING.
					final boolean save = !"".equals(fileName) && intent.getBooleanExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					else if (playlist != null) {
						Resources res = this.getResources();
						if (res != null) {
							// The builder copies the id, title and metadata of the current
							// playlist, and the four resource arrays are handed to addTracks
							// together.
							this.expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] rawFilesArray = res.getStringArray(filesResId); 
								String[] rawTitlesArray = res.getStringArray(titlesResId);
								String[] rawDescriptionsArray = res.getStringArray(descriptionsResId);
								String[] rawTrackTypesArray = res.getStringArray(trackTypesResId);
								expander.description = playlist.description;
								expander.author = playlist.author;
								expander.genre = playlist.genre;
								expander.imageUrl = playlist.imageUrl;
								expandedPlaylist = expander.addTracks(rawFilesArray, rawTitlesArray, rawDescriptionsArray, rawTrackTypesArray).build();
							}
						}
					}
					// Checked after building because a CANCEL on the main thread can cancel the
					// builder while it runs.
					if ((expander != null && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						return;
					}
					// The order is status, AudioService, then the broadcast, which also replaces
					// the current playlist, then an optional save, so SAVING and SAVED come after
					// EXPANDED.
					if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
						broadcastExpanded(expandedPlaylist);
						if (save) 
							savePlaylist(expandedPlaylist, fileName);
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlist.id);						
					}
					return;
				}
				// No current playlist was set, so there is nothing to expand.
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
			else if ("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again itself, but only after checking its arguments.
				setStatus(PlaylistStatus.SAVING);
				final Playlist playlist = getCurrentPlaylist(); 
				final String fileName = intent.getStringExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME");
				savePlaylist(playlist, fileName);
			}
		}
	}


	/**
	 * The current playlist is set before sending, so receivers calling getCurrentPlaylist see the
	 * loaded one.
	 */
	private void broadcastLoaded(final String fileName, final Playlist playlist) {
		Intent intent = new Intent();
		intent.setAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(playlist);
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", fileName);
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
		broadcaster.sendBroadcast(intent);
	}

	private void broadcastNotLoaded(final String fileName) {
		Intent intent = new Intent();
		intent.setAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.FILENAME", fileName);
		broadcaster.sendBroadcast(intent);
	}

	/**
	 * As with loading, the expanded playlist becomes current before receivers are notified.
	 */
	private void broadcastExpanded(final Playlist expandedPlaylist) {
		Intent intent = new Intent();
		intent.setAction("com.norretia.chrisbrown.popular.Audioplayer_1584112125_806ef919bc.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		setCurrentPlaylist(expandedPlaylist);
		intent.putExtra("com.norretia.chrisbrown.popular.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
		broadcaster.sendBroadcast(intent);
	}
}
