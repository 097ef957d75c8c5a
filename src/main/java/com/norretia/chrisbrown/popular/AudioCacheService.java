/*
 * Keeps the cache state of audio downloads for one current cache file in an AudioCacheMap, and
 * drives separate helper services for saving, loading, updating and downloading, using
 * process-local broadcasts. Requests arrive as start intents through onStartCommand or as direct
 * calls through the binder. Broadcasts from FileDownloader and AudioCacheUpdater update item
 * states in currentMap, the pendingUrls set and activeDownloads, and that count keeps the service
 * in the foreground while downloads run. Maps are registered in a static registry by cache file
 * name. savingFileName, loadingFileName and queuedFileName keep saves and loads of one name from
 * overlapping, and lastChangedTime against lastSavedTime decides whether a save is needed.
 */
package com.norretia.chrisbrown.popular;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements PendingLoad {
	/**
	 * All incoming results and outgoing notices go through this process-local manager; it is set
	 * in onCreate, before any receiver or broadcast uses it.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Raised once per downloader started by download(). Lowered when a pending or current-file
	 * download finishes, is cancelled or fails. It is clamped at zero, and reaching zero saves
	 * changed data and leaves the foreground.
	 */
	private int activeDownloads;

	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		// Notification channels exist only from API 26 on; this creates the "audio_cache" channel
		// that getDownloadNotificationBuilder posts to, quiet and hidden on the lock screen.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel channel = new NotificationChannel("audio_cache", this.getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}
		// A map cleared to null by onDestroy, or the shared EMPTY instance, is replaced by a fresh
		// one of default capacity; any other map is kept.
		if (currentMap == null || currentMap == AudioCacheMap.EMPTY)
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
		// Every status change in the map then reaches cacheListener, which marks the data changed
		// and broadcasts it.
		currentMap.statusListener = cacheListener;
		// Each receiver is registered only while its field is null, and onDestroy unregisters and
		// clears it, so a second onCreate cannot register a receiver twice.
		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.chrisbrown.popular.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.norretia.chrisbrown.popular.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}
		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			localBroadcastManager.registerReceiver(saverReceiver, filter);
			// Starts with no save in progress, so the first startSaver call is not mistaken for a
			// duplicate.
			savingFileName = "";
		}
		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			localBroadcastManager.registerReceiver(loaderReceiver, filter);
			// Starts with no load in progress, so the first loadFile call is not skipped.
			loadingFileName = "";
		}
		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public void onDestroy() {
		// Receivers are removed first, so no helper result can change state while the service
		// shuts down.
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			// Clearing the saving name here lets the save below start even if a save of the same
			// file was already running.
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		// Runs while currentMap and currentFileName are still set; after the next lines the map is
		// gone.
		saveCacheIfChanged();
		// The map may still sit in the static registry, so its listeners are detached to stop it
		// calling into this destroyed service.
		if (currentMap != null) {
			currentMap.statusListener = null;
			currentMap.deleteListener = null;
		}
		currentMap = null;
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// ACTION_START and ACTION_SET_ITEM only start the service; the other actions map to a
		// save, a load, a download or a delete.
		String action = intent.getAction();
		if (action.equals(ACTION_START)) {
		} else if (action.equals(ACTION_SAVE_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A missing or empty file name falls back to the current file; if both are empty,
			// startSaver ignores the request.
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			boolean onlyIfChanged = intent.getBooleanExtra(EXTRA_ONLY_IF_CHANGED, false);
			// With ONLY_IF_CHANGED set, the save runs only when a status change is newer than the
			// last save.
			if (!onlyIfChanged || isChangedSinceSave())
				saveCache(filename);
		} else if (action.equals(ACTION_LOAD_CACHE)) {
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			if ((filename == null || filename.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				filename = currentFileName;
			loadFile(filename);
		} else if (action.equals(ACTION_SET_ITEM)) {
		} else if (action.equals(ACTION_DOWNLOAD)) {
			String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
			boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, false);
			boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
			PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
			download(fromUri, overwrite, autoPlay, autoplayIntent);
		} else if (action.equals(ACTION_DELETE)) {
			String url = intent.getStringExtra(EXTRA_FROM_URI);
			deleteCachedFile(url);
		}
		// START_NOT_STICKY: the system does not recreate the service after killing it unless new
		// start requests are waiting.
		return Service.START_NOT_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when a client binds again later.
		return true;
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Clients bound through this binder reach the public methods below, such as download and
		// setCurrentFile, directly.
		return new ServiceBinder<AudioCacheService>(this);
	}

	/**
	 * Actions handled by onStartCommand.
	 */
	public static final String ACTION_START = "com.norretia.chrisbrown.popular.AudioCache.action.START";
	public static final String ACTION_SAVE_CACHE = "com.norretia.chrisbrown.popular.AudioCache.action.SAVE_CACHE";
	public static final String ACTION_LOAD_CACHE = "com.norretia.chrisbrown.popular.AudioCache.action.LOAD_CACHE";
	public static final String ACTION_SET_ITEM = "com.norretia.chrisbrown.popular.AudioCache.action.SET_ITEM";
	public static final String ACTION_DOWNLOAD = "com.norretia.chrisbrown.popular.AudioCache.action.DOWNLOAD";
	public static final String ACTION_DELETE = "com.norretia.chrisbrown.popular.AudioCache.action.DELETE";
	
	/**
	 * Actions this service broadcasts to its clients; all carry CATEGORY_DEFAULT.
	 */
	public static final String BROADCAST_STATUS_CHANGE = "com.norretia.chrisbrown.popular.AudioCache.broadcast.STATUS_CHANGE";
	public static final String BROADCAST_LOADED = "com.norretia.chrisbrown.popular.AudioCache.broadcast.LOADED";
	public static final String BROADCAST_SAVED = "com.norretia.chrisbrown.popular.AudioCache.broadcast.SAVED";
	public static final String BROADCAST_DOWNLOADING = "com.norretia.chrisbrown.popular.AudioCache.broadcast.DOWNLOADING";
	public static final String BROADCAST_DOWNLOADED = "com.norretia.chrisbrown.popular.AudioCache.broadcast.DOWNLOADED";
	public static final String BROADCAST_ALREADY_IN_CACHE = "com.norretia.chrisbrown.popular.AudioCache.broadcast.ALREADY_IN_CACHE";
	public static final String BROADCAST_DELETED = "com.norretia.chrisbrown.popular.AudioCache.broadcast.DELETED";
	public static final String BROADCAST_CANCELLED = "com.norretia.chrisbrown.popular.AudioCache.broadcast.CANCELLED";
	public static final String BROADCAST_ERROR = "com.norretia.chrisbrown.popular.AudioCache.broadcast.ERROR";
	
	/**
	 * Extra keys shared with the helper services and with clients of the broadcasts.
	 */
	public static final String EXTRA_STATUS = "com.norretia.chrisbrown.popular.extra.STATUS";
	public static final String EXTRA_FILENAME = "com.norretia.chrisbrown.popular.extra.FILENAME";
	public static final String EXTRA_FILE = "com.norretia.chrisbrown.popular.extra.FILE";
	public static final String EXTRA_ERROR_MESSAGE = "com.norretia.chrisbrown.popular.extra.ERROR_MESSAGE";
	public static final String EXTRA_ONLY_IF_CHANGED = "com.norretia.chrisbrown.popular.extra.ONLY_IF_CHANGED";
	public static final String EXTRA_TO_PATH = "com.norretia.chrisbrown.popular.extra.TO_PATH";
	public static final String EXTRA_FROM_URI = "com.norretia.chrisbrown.popular.extra.FROM_URI";
	public static final String EXTRA_OVERWRITE = "com.norretia.chrisbrown.popular.extra.OVERWRITE";
	public static final String EXTRA_AUTOPLAY = "com.norretia.chrisbrown.popular.extra.AUTOPLAY";
	public static final String EXTRA_AUTOPLAY_INTENT = "com.norretia.chrisbrown.popular.extra.AUTOPLAY_INTENT";
	public static final String EXTRA_MERGE_AND_DELETE = "com.norretia.chrisbrown.popular.extra.MERGE_AND_DELETE";
	public static final String EXTRA_AUDIO_CACHE_FILENAME = "com.norretia.chrisbrown.popular.extra.AUDIO_CACHE_FILENAME";
	public static final String EXTRA_TIMESTAMP = "com.norretia.chrisbrown.popular.extra.TIMESTAMP";
	public static final String EXTRA_ACCEPT_HEADER = "com.norretia.chrisbrown.popular.extra.ACCEPT_HEADER";
	public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.norretia.chrisbrown.popular.extra.UNACCEPTABLE_MIME_TYPES";
	public static final String EXTRA_KEY = "com.norretia.chrisbrown.popular.extra.KEY";
	public static final String EXTRA_PATH = "com.norretia.chrisbrown.popular.extra.PATH";
	public static final String EXTRA_PROGRESS_BYTES = "com.norretia.chrisbrown.popular.extra.PROGRESS_BYTES";
	public static final String EXTRA_TOTAL_BYTES = "com.norretia.chrisbrown.popular.extra.TOTAL_BYTES";

	/**
	 * Capacity of every AudioCacheMap this service creates itself.
	 */
	public static final int DEFAULT_CAPACITY = 1024;
	final static int getDefaultCapacity() {
		return DEFAULT_CAPACITY;
	}

	/**
	 * Static, so it outlives one service instance. It is created on first put as a
	 * ConcurrentHashMap; an empty or null key is ignored and putting a null map removes the entry.
	 */
	private static Map<String, AudioCacheMap> cacheMaps;
	public static void putCacheMap(String key, AudioCacheMap map) {
		if (key != null && key.length() > 0) {
			if (cacheMaps == null)
				cacheMaps = new ConcurrentHashMap<String, AudioCacheMap>();
			if (map != null)
				cacheMaps.put(key, map);
			else
				cacheMaps.remove(key);
		}
	}
	/**
	 * Returns null for a null or empty key, before any map is registered, or when nothing is
	 * stored under the key.
	 */
	public static AudioCacheMap getCacheMap(String key) {
		return ((key != null && key.length() > 0) ? (cacheMaps != null ? cacheMaps.get(key) : null) : null); 
	}
	/**
	 * Records "notfound_" plus the file name in the private "AudioCacheService" preferences;
	 * mergeCacheFile reads this flag to skip the file. apply() writes in the background.
	 */
	private static void setNotFound(Context context, String fileName) {
		if (fileName != null && fileName.length() > 0) {
			SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null) {
				SharedPreferences.Editor editor = preferences.edit();
				if (editor != null) {
					editor.putBoolean("notfound_" + fileName, true);
					editor.apply();
				}
			}
		}
	}
	/**
	 * Each call counts one more active download. The progress updates in FileDownloaderReceiver
	 * post under the same id, so they replace this notification.
	 */
	private void startForegroundNotification(Notification notification) {
		++activeDownloads;
		this.startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Name of the cache file that currentMap belongs to; empty means none has been set yet.
	 */
	private String currentFileName = "";
	/**
	 * A load asked for while that same file was being saved waits here until the saver reports
	 * back.
	 */
	private String queuedFileName = "";

	/**
	 * Name the saver is working on; empty means no save is running.
	 */
	private String savingFileName;
	/**
	 * Set on every status change and after every load or merge.
	 */
	private long lastChangedTime;
	/**
	 * Taken from the timestamp the saver echoes back, which startSaver set when the save was asked
	 * for.
	 */
	private long lastSavedTime;

	/**
	 * Reacts only to the file currently being saved. Saved, cancelled or failed, it clears
	 * savingFileName before starting any queued load; otherwise loadFile would see the name still
	 * being saved and queue it again.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// Recording the time the save was asked for makes isChangedSinceSave false
					// until the next status change; a change made while it ran still counts as unsaved.
					lastSavedTime = intent.getLongExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
					broadcastSaved(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					broadcastCancelled(filename);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("com.norretia.chrisbrown.popular.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				if (filename != null && filename.equals(savingFileName)) {
					// Failures are reported without a file name; broadcastError sends an empty
					// EXTRA_FILE.
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						loadFile(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheSaverReceiver saverReceiver;

	private void startSaver(String fileName, AudioCacheMap map) {
		// A second request for the file already being saved is dropped, so only one save per name
		// runs at a time.
		if (fileName != null && fileName.length() > 0 && map != null && !fileName.equals(savingFileName)) {
			Intent intent = new Intent(this, AudioCacheSaver.class);
			// The map is registered under the same name the saver is started with.
			putCacheMap(fileName, map);
			intent.putExtra(EXTRA_FILENAME, fileName);
			intent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
			savingFileName = fileName;
			// On API 26 and later the saver is started as a foreground service, so it may run
			// while the app is in the background.
			ContextCompat.startForegroundService(this, intent);
		}
	}

	/**
	 * A normal load is accepted only for the current file. A merge-and-delete load folds another
	 * file's entries into the current data and then removes that file.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.length() > 0) {
					if (intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false)) {
						if (!fileName.equals(currentFileName)) {
							AudioCacheMap map = getCacheMap(fileName);
							if (map != null) {
								map.deleteListener = mapListener;
								map.statusListener = cacheListener;
								// The loaded map takes in the current map's entries and then
								// replaces it as the current map. Re-registering it under
								// currentFileName makes the current name point at the merged data.
								if (map != currentMap && currentMap != null)
									map.mergeFrom(currentMap);
								currentMap = map;
								putCacheMap(currentFileName, currentMap);
								// Files are resolved in the app's private file storage, the same
								// place the merged data was read from.
								File cacheFile = getFileStreamPath(fileName);
								String path = cacheFile.getAbsolutePath();
								if (cacheFile.exists()) {
									new FileDeleteTask(new FileDeleteTask.Callback() {
										@Override
										public void onComplete(boolean deleted) {
											// the result of deleting the merged file is ignored
										}
									}).execute(path);
								}
								// After this, mergeCacheFile no longer asks for this file, and its
								// registry entry is dropped.
								setNotFound(AudioCacheService.this, fileName);
								if (cacheMaps != null)
										cacheMaps.remove(fileName);
								// Marks the merged result as unsaved, so the next
								// saveCacheIfChanged writes it to the current file.
								lastChangedTime = System.currentTimeMillis();
								broadcastLoaded(fileName);
							}
						}
					} else {
						if (fileName.equals(currentFileName)) {
							// If a map was registered for this name, switchFile makes it current
							// and merges in the entries held so far. If none was, switchFile's own
							// loadFile call does nothing, because loadingFileName still holds this
							// name until the line below clears it.
							switchFile(fileName, true);
							if (fileName.equals(queuedFileName))
								queuedFileName = "";
							lastChangedTime = System.currentTimeMillis();
							broadcastLoaded(fileName);
							loadingFileName = "";
						}
					}
				}
			} else if ("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				if (fileName != null && fileName.equals(loadingFileName)) {
					broadcastCancelled(fileName);
					loadingFileName = "";
				}
			} else if ("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				// A missing file during a merge is remembered so it is not requested again; a
				// missing file in a normal load is reported as an error.
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				if (mergeAndDelete) {
					setNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("com.norretia.chrisbrown.popular.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				boolean mergeAndDelete = intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false);
				// Errors while merging are dropped without notice; only a failed normal load of
				// the file being loaded is reported.
				if (!mergeAndDelete) {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	/**
	 * Name the loader was last asked for; while it is set, loadFile does not ask for the same name
	 * again.
	 */
	private String loadingFileName;
	/**
	 * If nothing is registered for fileName, a fresh map becomes current right away and the loader
	 * fills it in later. With save true, the new current map, fresh or existing, absorbs the entries
	 * of the map being left. With save false, those entries are dropped from the new current map.
	 */
	private void switchFile(String fileName, boolean save) {
		AudioCacheMap map = getCacheMap(fileName);
		// No map registered yet for this name.
		if (map == null) {
			AudioCacheMap left = currentMap;
			currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
			if (save && left != null)
				currentMap.mergeFrom(left);
			currentMap.statusListener = cacheListener;
			// Registered under the new name, so the later LOADED for this name finds it in the
			// registry.
			putCacheMap(fileName, currentMap);
			loadFile(fileName);
		} else {
			map.deleteListener = mapListener;
			map.statusListener = cacheListener;
			if (save && currentMap != null && map != currentMap)
				map.mergeFrom(currentMap);
			currentMap = map;
		}
		currentFileName = fileName;
	}
	/**
	 * Does nothing when no status change is newer than the last save; startSaver also skips an
	 * empty currentFileName.
	 */
	private void saveCacheIfChanged() {
		if (isChangedSinceSave()) {
			startSaver(currentFileName, currentMap);
		}
	}
	/**
	 * Each broadcast helper below adds CATEGORY_DEFAULT, matching the receivers in this class that
	 * add that category to their filters.
	 */
	final void broadcastLoaded(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_LOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastSaved(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastDownloading(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADING);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DELETED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_DOWNLOADED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	private void broadcastAlreadyInCache(String url, String filePath) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ALREADY_IN_CACHE);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FROM_URI, url);
		intent.putExtra(EXTRA_TO_PATH, filePath);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String fileName) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_CANCELLED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILENAME, fileName);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Carries the URL in EXTRA_FILE and the text in EXTRA_ERROR_MESSAGE.
	 */
	final void broadcastErrorMessage(String url, String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_ERROR_MESSAGE, message);
		intent.putExtra(EXTRA_FILE, url);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * This form sets only EXTRA_FILE, filled with the given text.
	 */
	private void broadcastErrorMessage(String message) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, message);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * Generic error with an empty EXTRA_FILE and no message.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_FILE, "");
		localBroadcastManager.sendBroadcast(intent);
	}
	private boolean isChangedSinceSave() {
		// Both times start at 0, so nothing counts as changed until the first status change. Equal
		// times count as saved.
		return lastChangedTime > lastSavedTime;
	}
	private NotificationCompat.Builder getDownloadNotificationBuilder() {
		// Built once and reused, so text and progress set for one download stay on the builder
		// until a later call replaces them.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache").setContentTitle(this.getString(R.string.status_downloading)).setCategory(Notification.CATEGORY_SERVICE).setSmallIcon(android.R.drawable.stat_sys_download).setTicker("").setOnlyAlertOnce(true).setOngoing(true).setShowWhen(false);
		}
		return notificationBuilder;
	}
	private NotificationCompat.Builder notificationBuilder;
	private NotificationManager notificationManager;
	private PendingLoad.StatusListener statusListener;
	/**
	 * Runs for every status change in the current map. It marks the data as changed, broadcasts
	 * STATUS_CHANGE with the state name and the URL key, and then passes the change on to
	 * statusListener when one is set.
	 */
	private PendingLoad.StatusListener cacheListener = new PendingLoad.StatusListener() {
		@Override
		public void onStatusChanged(String key, CacheItem.CacheState state) {
			lastChangedTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction(BROADCAST_STATUS_CHANGE);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_STATUS, state.name());
			intent.putExtra(EXTRA_FILE, key);
			localBroadcastManager.sendBroadcast(intent);
			if (statusListener != null)
				statusListener.onStatusChanged(key, state);
		}
	};
	/**
	 * Turns a map's file-deletion result into a DELETED broadcast or an error message that names
	 * the path.
	 */
	private AudioCacheMap.DeleteListener mapListener = new AudioCacheMap.DeleteListener() {
		@Override
		public void onFileDeleted(String key, String path, boolean deleted) {
			if (deleted)
				broadcastDeleted(key, path);
			else
				broadcastErrorMessage(key, AudioCacheService.this.getString(R.string.unable_to_delete_file, path));
		}
	};
	/**
	 * Field initializers run in order of declaration, so mapListener above is already set when
	 * this map is built.
	 */
	private AudioCacheMap currentMap = new AudioCacheMap(getDefaultCapacity(), mapListener);
	private void saveCache(String fileName) {
		startSaver(fileName, currentMap);
	}
	/**
	 * URLs with a download in flight. The set is set to null each time it empties, which is why
	 * every use checks for null.
	 */
	private Set<String> pendingUrls;
	private void addPendingUrl(String url) {
		if (pendingUrls == null)
			pendingUrls = new ArraySet<String>();
		pendingUrls.add(url);
	}
	/**
	 * Handles results from AudioCacheUpdater, which records downloads that belong to a cache file
	 * other than the current one. A saved record is always broadcast as downloaded; only pending
	 * keys lower activeDownloads.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra(EXTRA_PATH);
					if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
						PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
						if (autoplayIntent != null) {
							try {
								// A cancelled PendingIntent is skipped silently; the downloaded
								// notice still goes out.
								autoplayIntent.send();
							} catch (PendingIntent.CanceledException e) {
							}
						}
					}
					// Only keys this service has counted as pending lower the active count, so a
					// result for someone else's download cannot end the foreground state early.
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, path);
						--activeDownloads;
						// The clamp keeps the count at zero if more completions than starts
						// arrive. At zero, changed data is saved and the notification is removed
						// with the foreground state.
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
						    stopForeground(true);
						}
					} else
						broadcastDownloaded(key, path);
				}
			} else if ("com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
						    stopForeground(true);
						}
					}
				}
			} else if ("com.norretia.chrisbrown.popular.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_KEY);
				if (key != null && key.length() > 0) {
					if (isPending(key)) {
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						--activeDownloads;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCacheIfChanged();
						    stopForeground(true);
						}
					}
				}
			}
		}
	}
	/**
	 * current means the download was tagged with the current cache file's name. Events for other
	 * files are still applied when currentMap has the URL, so an item shared by both is kept up to
	 * date.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFileName = intent.getStringExtra(EXTRA_AUDIO_CACHE_FILENAME);
			boolean current = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
			if ("com.norretia.chrisbrown.popular.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					// Marking the URL pending here lets its later finish, cancel or error lower
					// activeDownloads.
					if (current || currentMap.hasItem(key)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADING);
						addPendingUrl(key);
						broadcastDownloading(key, filePath);
					}
				}
			}
			if ("com.norretia.chrisbrown.popular.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (current || currentMap.hasItem(key)) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						// Enabling comes first, so the DOWNLOADED status change that cacheListener
						// broadcasts describes an item already usable.
						currentMap.setEnabled(key, true);
						currentMap.setStatus(key, CacheItem.CacheState.DOWNLOADED);
						if (intent.getBooleanExtra(EXTRA_AUTOPLAY, false)) {
							PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA_AUTOPLAY_INTENT);
							if (autoplayIntent != null) {
								try {
									autoplayIntent.send();
								} catch (PendingIntent.CanceledException e) {
								}
							}
						}
						// Computed before the URL is removed from pendingUrls below, which would
						// make isPending false.
						boolean processed = current || isPending(key);
						if (pendingUrls != null) {
							pendingUrls.remove(key);
							if (pendingUrls.isEmpty())
								pendingUrls = null;
						}
						broadcastDownloaded(key, filePath);
						if (processed) {
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
							    stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is handed, with all its original
					// extras, to AudioCacheUpdater, which records it in that file; its SAVED
					// broadcast then returns to updaterReceiver. This happens even when currentMap
					// was updated above.
					if (!current) {
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && key != null && !key.isEmpty() && filePath != null && !filePath.isEmpty()) {
							Intent updateIntent = new Intent("com.norretia.chrisbrown.popular.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
							updateIntent.putExtras(intent.getExtras());
							updateIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, audioCacheFileName);
							updateIntent.putExtra(EXTRA_KEY, key);
							updateIntent.putExtra(EXTRA_PATH, filePath);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("com.norretia.chrisbrown.popular.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (current || currentMap.hasItem(key)) {
						long progressBytes = intent.getLongExtra(EXTRA_PROGRESS_BYTES, 0);
						long totalBytes = intent.getLongExtra(EXTRA_TOTAL_BYTES, 0);
						String filePath = intent.getStringExtra(EXTRA_TO_PATH);
						// The file name is the text after the last '/' or, failing that, the last
						// '\\'; for example "/data/a/song.mp3" gives "song.mp3".
						String fileName = "";
						if (filePath != null) {
							int pos = filePath.lastIndexOf('/');
							if (pos < 0)
								pos = filePath.lastIndexOf('\\');
							if (pos >= 0)
								fileName = filePath.substring(pos + 1);
							else
								fileName = filePath;
						}
						// Posted under the same id as the foreground notification, so it updates
						// that notification instead of adding another one.
						Notification notification = getDownloadNotificationBuilder().setContentText(fileName).setProgress((int)totalBytes, (int)progressBytes, false).build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			} else if ("com.norretia.chrisbrown.popular.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (current || currentMap.hasItem(key)) {
						currentMap.setStatus(key, CacheItem.CacheState.CANCELLED);
						// The URL is released only if it was counted: tagged for the current file,
						// or pending.
						if (current || isPending(key)) {
							if (pendingUrls != null) {
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
							    stopForeground(true);
							}
						}
					}
				}
			} else if ("com.norretia.chrisbrown.popular.FileDownloader.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra(EXTRA_FROM_URI);
				if (key != null && key.length() > 0) {
					if (current || currentMap.hasItem(key)) {
						currentMap.setStatus(key, CacheItem.CacheState.ERROR);
						String errorMessage = intent.getStringExtra(EXTRA_ERROR_MESSAGE);
						// A non-empty message from the downloader is passed on; otherwise a
						// generic error goes out.
						if (errorMessage != null && errorMessage.length() > 0)
							broadcastErrorMessage(errorMessage);
						else
							broadcastError();
						if (current || isPending(key)) {
							if (pendingUrls != null) {
								pendingUrls.remove(key);
								if (pendingUrls.isEmpty())
									pendingUrls = null;
							}
							--activeDownloads;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCacheIfChanged();
							    stopForeground(true);
							}
						}
					}
				}
			}
		}
	}
	/**
	 * Asks the loader to read another cache file and merge it into the current data; the result
	 * arrives in loaderReceiver's merge branch. fileName must not be null.
	 */
	public final void mergeCacheFile(String fileName) {
		if (fileName.length() > 0) {
			boolean notFound = false;
			SharedPreferences preferences = getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
			if (preferences != null)
				notFound = preferences.getBoolean("notfound_" + fileName, false);
			// files already reported as missing are not requested again
			if (!notFound && !fileName.equals(currentFileName)) {
				Intent intent = new Intent(this, AudioCacheLoader.class);
				intent.putExtra(EXTRA_FILENAME, fileName);
				intent.putExtra(EXTRA_MERGE_AND_DELETE, true);
				startService(intent);
			}
		}
	}
	/**
	 * Same name does nothing. With no current name yet, the entries gathered so far carry over
	 * into the new file. Otherwise the old map is registered and saved under its old name, and the
	 * new file starts from its own entries only.
	 */
	public final void setCurrentFile(String fileName) {
		if (fileName.length() > 0) {
			if (currentMap != null) {
				if (fileName.equals(currentFileName))
					return;
				if (currentFileName == null || currentFileName.length() <= 0) {
					switchFile(fileName, true);
					return;
				}
				// Registering the old map lets switchFile find it again if this name becomes
				// current later.
				putCacheMap(currentFileName, currentMap);
				saveCache(currentFileName);
			}
			// Also reached when currentMap is null; then switchFile has no old map to merge.
			switchFile(fileName, false);
		}
	}
	/**
	 * These setters change only the current map and do nothing when there is none.
	 */
	public final void setItemEnabled(String url, boolean enabled) {
		if (currentMap != null)
			currentMap.setEnabled(url, enabled);
	}
	public final void setItemStatus(String url, CacheItem.CacheState status) {
		if (currentMap != null)
			currentMap.setStatus(url, status);
	}
	public final void setItemIntValue(String url, int value) {
		if (currentMap != null)
			currentMap.setIntValue(url, value);
	}
	public final void setItemStatusWithCode(String url, int code, CacheItem.CacheState status) {
		if (currentMap != null)
			currentMap.setStatusWithCode(url, code, status);
	}
	final void loadFile(String filename) {
		if (filename != null && filename.length() > 0) {
				// A load of the file being saved waits in queuedFileName until the save ends.
				if (filename.equals(savingFileName))
					queuedFileName = filename;
				else if (!filename.equals(loadingFileName)) {
					Intent intent = new Intent(this, AudioCacheLoader.class);
					intent.putExtra(EXTRA_FILENAME, filename);
					// Set before the loader starts, so a repeat request made meanwhile is skipped.
					loadingFileName = filename;
					startService(intent);
					if (filename.equals(queuedFileName))
						queuedFileName = ""; 
				}
		}
	}
	/**
	 * False for a null URL and while no download is pending.
	 */
	final boolean isPending(String url) {
		return pendingUrls != null && url != null ? pendingUrls.contains(url) : false;
	}
	/**
	 * Downloads without overwrite and without autoplay; see the full form below.
	 */
	public final boolean download(String url) {
		return download(url, false, false, null);
	}
	public final void cancelDownload(String url) {
		if (currentMap != null && url != null && url.length() > 0) {
			CacheItem.CacheState status = currentMap.getStatus((url));
			// Only items still queued or downloading can be cancelled. The downloader answers with
			// a CANCELLED broadcast, which FileDownloaderReceiver handles.
			if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
				Intent cancelIntent = new Intent("com.norretia.chrisbrown.popular.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
				cancelIntent.putExtra(EXTRA_FROM_URI, url);
				cancelIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				cancelIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				startService(cancelIntent);
			}
		}
	}
	/**
	 * Returns true if the URL is already pending, already cached with its file present, or a
	 * download was started. Returns false when there is no map, the URL is empty or caching is
	 * disabled.
	 */
	public final boolean download(String url, boolean overwrite, boolean autoPlay, PendingIntent autoplayIntent) {
		// A second request for a URL in flight returns at once, so it neither starts another
		// downloader nor raises activeDownloads.
		if (isPending(url))
			return true;
		if (currentMap != null && url != null && url.length() > 0) {
			// An item marked cached whose file is gone falls through and is downloaded again.
			if (!overwrite && currentMap.isCached(url)) {
				String filePath = currentMap.getFilePath(url);
				File cachedFile = new File(filePath);
				if (cachedFile.exists()) {
					currentMap.setStatus(url, CacheItem.CacheState.READY);
					broadcastAlreadyInCache(url, filePath);
					return true;						
				}
			}
			if (CachePreferences.isCacheEnabled()) {
				currentMap.setStatus(url, CacheItem.CacheState.QUEUED);
				File cacheDirectory = new File(currentMap.getCacheDirectory());
				cacheDirectory.mkdirs();
				// A new path is recorded in the map before the downloader starts, so later events
				// and getFilePath see where the file will land.
				String filePath = currentMap.createFilePath(url);
				currentMap.setFilePath(url, filePath);
				Intent downloaderIntent = new Intent(this, FileDownloader.class);
				downloaderIntent.putExtra(EXTRA_FROM_URI, url);
				downloaderIntent.putExtra(EXTRA_TO_PATH, currentMap.getFilePath(url));
				downloaderIntent.putExtra(EXTRA_ACCEPT_HEADER, "audio/*");
				downloaderIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
				downloaderIntent.putExtra(EXTRA_AUDIO_CACHE_FILENAME, currentFileName);
				downloaderIntent.putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis());
				if (autoplayIntent != null)
					downloaderIntent.putExtra(EXTRA_AUTOPLAY_INTENT, autoplayIntent);
				downloaderIntent.putExtra(EXTRA_OVERWRITE, false);
				// text/html is sent to the downloader in the list of unacceptable MIME types.
				ArrayList<String> mimetypes = new ArrayList<String>();
				mimetypes.add("text/html");
				downloaderIntent.putStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES, mimetypes);
				// Only a request that starts the downloader raises the count and shows the notification.
				startForegroundNotification(getDownloadNotificationBuilder().setContentText("").build());
				this.startService(downloaderIntent);
				// Added after the downloader is started; a DOWNLOADING broadcast for the same URL
				// adds it to the set again without harm.
				addPendingUrl(url);
				return true;
			}
		}
		return false;
	}
	/**
	 * The accessors below read from the current map and return "", false or CacheItem.empty() when
	 * there is none.
	 */
	public final String getCacheDirectory() {
		return (currentMap != null ? currentMap.getCacheDirectory() : "");
	}
	public final boolean isCached(String url) {
		return (currentMap != null ? currentMap.isCached(url) : false);
	}
	public final boolean hasItem(String url) {
		return (currentMap != null ? currentMap.hasItem(url) : false);
	}
	public final CacheItem getItem(String url) {
		return (currentMap != null ? currentMap.getItem(url) : CacheItem.empty());
	}
	public final String getFilePath(String fileName) {
		return (currentMap != null ? currentMap.getFilePath(fileName) : "");
	}
	public final String getItemFileName(String url) {
		return (currentMap != null ? currentMap.getFileName(url) : "");
	}
	/**
	 * Returns true whenever caching is enabled and the item is cached, even if its path is empty
	 * or the delete later fails; the outcome is reported by broadcast.
	 */
	public final boolean deleteCachedFile(String url) {
		if (currentMap != null && url != null && url.length() > 0) {
			if (CachePreferences.isCacheEnabled()) {
				if (currentMap.isCached(url)) {
					String filePath = currentMap.getFilePath(url);
					if (filePath != null && filePath.length() > 0) {
						File cacheFile = new File(filePath);
						if (cacheFile.exists()) {
							final AudioCacheMap map = currentMap;
							new FileDeleteTask(new FileDeleteTask.Callback() {
								@Override
								public void onComplete(boolean deleted) {
									// This runs after the delete finishes, on the map that held the
									// item when the delete was asked for.
									if (deleted) {
										map.setEnabled(url, false);
										map.setStatus(url, CacheItem.CacheState.READY);
										broadcastDeleted(url, filePath);
									} else
										broadcastErrorMessage(url, AudioCacheService.this.getString(R.string.unable_to_delete_file, filePath));
								}
							}).execute(filePath);
						} else {
							// The file is already gone, so the item is marked as not cached at
							// once, without a background task.
							currentMap.setEnabled(url, false);
							currentMap.setStatus(url, CacheItem.CacheState.READY);										
						}
					}
					return true;
				}
			}
		}
		return false;
	}
}
