package com.norretia.chrisbrown.popular;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Plays the tracks of the Playlist it is given on a MediaPlayer: packaged files from the assets
 * (the playlist's folder plus the file), remote files and live streams by URL. The activities bind
 * to it (START) and send it the actions that getPlayAction() and the like return; it reports its
 * state, position, now-playing text, track changes and errors by local broadcast. START only
 * binds, so onStartCommand has nothing to do for it.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

    /**
     * STATE_CHANGED sends name(), so renaming a constant changes what receivers get.
     */
    public enum PlaybackState { Preparing, Playing, Paused, Stopped }

    static final String ACTION_PLAY = "com.norretia.chrisbrown.popular.audio.action.PLAY";
    static final String ACTION_PAUSE = "com.norretia.chrisbrown.popular.audio.action.PAUSE";
    static final String ACTION_STOP = "com.norretia.chrisbrown.popular.audio.action.STOP";
    static final String ACTION_PREV = "com.norretia.chrisbrown.popular.audio.action.PREV";
    static final String ACTION_NEXT = "com.norretia.chrisbrown.popular.audio.action.NEXT";

    private static final String EXTRA_TRACK_INDEX = "com.norretia.chrisbrown.popular.extra.TRACK_INDEX";
    private static final String EXTRA_PLAYER_TYPE = "com.norretia.chrisbrown.popular.extra.PLAYER_TYPE";
    private static final String EXTRA_PLAYLIST_ID = "com.norretia.chrisbrown.popular.extra.PLAYLIST_ID";
    private static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.norretia.chrisbrown.popular.extra.PLAYLIST_LOAD_INTENT";

    private static final String CHANNEL_ID = "audio_cache";
    private static final int NOTIFICATION_ID = 1;
    // A failing track is prepared again this many times before the error is reported.
    private static final int MAX_RETRIES = 2;

    // The running service, for the static calls from the PlaylistManagers; main thread only.
    private static AudioService instance;

    /** Errors since the user last acted; the activities reset it to 0. */
    public int retryCount;

    private final ServiceBinder<AudioService> binder = new ServiceBinder<AudioService>(this);
    private MediaPlayer player;
    private boolean prepared;
    private PlaybackState state = PlaybackState.Stopped;
    private Playlist playlist;
    private AudioItem currentItem;
    private String nowPlayingText = "";

    // A PLAY for a playlist not held here waits for onPlaylistLoaded (or onPlaylistExpanded) while
    // autoStart is true.
    private boolean autoStart;
    private String pendingPlaylistId;
    private int pendingIndex;

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.audio_manager_notification_channel),
                    NotificationManager.IMPORTANCE_LOW);
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .createNotificationChannel(channel);
        }
    }

    @Override
    public void onDestroy() {
        releasePlayer();
        // Cleared only while it still points at this service.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent != null ? intent.getAction() : null;
        if (ACTION_PLAY.equals(action)) {
            handlePlay(intent);
        } else if (ACTION_PAUSE.equals(action)) {
            pause();
        } else if (ACTION_STOP.equals(action)) {
            stop();
        } else if (ACTION_PREV.equals(action)) {
            if (playlist != null && playlist.previous()) {
                playItem(playlist.getCurrentItem());
            }
        } else if (ACTION_NEXT.equals(action)) {
            if (playlist != null && playlist.advance(Playlist.AdvanceReason.MANUAL)) {
                playItem(playlist.getCurrentItem());
            }
        }
        // Not restarted after the process is killed, so a PLAY that is lost must be sent again.
        return START_NOT_STICKY;
    }

    /** Called by a PlaylistManager on its worker thread with a playlist it has just loaded. */
    static void onPlaylistLoaded(final Playlist loaded) {
        // Posted to the main thread, where the service's fields are read and written. A playlist
        // with another id, or one that arrives when no play is waiting, is ignored.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                AudioService service = instance;
                if (service != null && service.autoStart && loaded != null
                        && loaded.id != null && loaded.id.equals(service.pendingPlaylistId)) {
                    // Cleared first, so a second load of the same playlist does not restart
                    // playback.
                    service.autoStart = false;
                    service.setPlaylist(loaded);
                    service.play(service.pendingIndex);
                }
            }
        });
    }

    /**
     * Called by a PlaylistManager on its worker thread with a playlist it has just expanded. A
     * play waiting for it plays the expanded list, as one waiting for a load plays the loaded one.
     */
    static void onPlaylistExpanded(final Playlist expanded) {
        onPlaylistLoaded(expanded);
    }

    private void handlePlay(Intent intent) {
        // -1 when absent: play() then takes the current track.
        int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
        String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
        PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
        // Loads only when the id differs from the held playlist. A PLAY for the held playlist, or
        // one with no load intent, plays at once.
        if (playlistId != null && loadIntent != null
                && (playlist == null || !playlistId.equals(playlist.id))) {
            // The playlist is loaded by its manager first; onPlaylistLoaded then plays the track.
            pendingPlaylistId = playlistId;
            pendingIndex = index;
            autoStart = true;
            try {
                loadIntent.send();
            } catch (PendingIntent.CanceledException e) {
                // A cancelled PendingIntent drops the wait, and no track is played.
                autoStart = false;
            }
            return;
        }
        play(index);
    }

    // Plays the track at the index; -1 means the playlist's current track, or else the first.
    private void play(int index) {
        if (playlist == null || playlist.getSize() == 0) {
            return;
        }
        if (index < 0) {
            index = playlist.getCurrentIndex();
        }
        // For example, index 7 on a 5-track list plays track 0.
        if (!playlist.isValidIndex(index)) {
            index = 0;
        }
        AudioItem item = playlist.getItem(index);
        // Set before the resume check, so the playlist's index follows even a resume.
        playlist.setCurrentIndex(index);
        // A paused track resumes only when the same track is asked for. Any other track starts
        // over in playItem.
        if (state == PlaybackState.Paused && AudioItem.areSameTrack(item, currentItem)) {
            // Resumes the paused track; one paused while preparing starts once it is prepared.
            if (prepared) {
                player.start();
                setState(PlaybackState.Playing);
            } else {
                setState(PlaybackState.Preparing);
            }
            return;
        }
        playItem(item);
    }

    private void playItem(AudioItem item) {
        // Each track gets a new player, and prepared stays false until onPrepared.
        releasePlayer();
        if (item == null) {
            stop();
            return;
        }
        currentItem = item;
        nowPlayingText = item.title != null ? item.title : "";
        player = new MediaPlayer();
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        setState(PlaybackState.Preparing);
        // Sent before setDataSource, so receivers see the new track even if opening it fails.
        broadcast(newBroadcast("TRACK_CHANGED"));
        broadcast(newBroadcast("NOW_PLAYING_TEXT_CHANGED")
                .putExtra("com.norretia.chrisbrown.popular.extra.NOW_PLAYING_TEXT", nowPlayingText));
        try {
            if (item.isAsset()) {
                // The path joins the folder and the uri: folder "songs" and uri "a.mp3" open
                // "songs/a.mp3".
                AssetFileDescriptor fd = getAssets().openFd(playlist.folder + "/" + item.uri);
                player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
                // The caller closes the descriptor. The player does not need it once setDataSource
                // returns.
                fd.close();
            } else {
                player.setDataSource(item.uri);
            }
            // Returns at once; onPrepared or onError comes later.
            player.prepareAsync();
        } catch (Exception e) {
            fail();
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        prepared = true;
        // A pause during preparation leaves the state Paused, so the prepared track waits for the
        // next PLAY.
        if (state == PlaybackState.Preparing) {
            mp.start();
            setState(PlaybackState.Playing);
        }
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // When advance returns false, playback stops and the service ends.
        if (playlist != null && playlist.advance(Playlist.AdvanceReason.COMPLETED)) {
            playItem(playlist.getCurrentItem());
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        fail();
        // Returning true marks the error as handled, so onCompletion is not called after it.
        return true;
    }

    // Prepares the track again while retries are left, else stops and reports the error.
    private void fail() {
        // With MAX_RETRIES 2 a track is prepared up to 3 times. retryCount is not reset here, so
        // it counts errors across tracks until an activity resets it.
        if (retryCount < MAX_RETRIES && currentItem != null && playlist != null) {
            retryCount++;
            playItem(currentItem);
            return;
        }
        // Taken before stop() clears the now-playing text.
        String title = nowPlayingText;
        stop();
        // Sent after STATE_CHANGED, whose Stopped clears the now-playing line, so the message stays.
        broadcast(newBroadcast("ERROR").putExtra("com.norretia.chrisbrown.popular.extra.ERROR_MESSAGE",
                getString(R.string.error_playing_track, title)));
    }

    private void pause() {
        // The player is paused only while playing. During preparation only the state changes, and
        // onPrepared then does not start it.
        if (state == PlaybackState.Playing) {
            player.pause();
        }
        if (state == PlaybackState.Playing || state == PlaybackState.Preparing) {
            setState(PlaybackState.Paused);
        }
    }

    private void stop() {
        releasePlayer();
        currentItem = null;
        nowPlayingText = "";
        setState(PlaybackState.Stopped);
        // The service ends once no activity is bound.
        stopSelf();
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
        prepared = false;
    }

    private void setState(PlaybackState newState) {
        state = newState;
        if (playlist != null) {
            // Copied into the playlist, so whoever holds it can read the state.
            playlist.playbackState = newState;
        }
        if (newState == PlaybackState.Playing) {
            // Every Playing rebuilds the notification with the current title. Paused and Preparing
            // leave the foreground state as it is; only Stopped removes it.
            startForeground(NOTIFICATION_ID, buildNotification());
        } else if (newState == PlaybackState.Stopped) {
            stopForeground(true);
        }
        broadcast(newBroadcast("STATE_CHANGED")
                .putExtra("com.norretia.chrisbrown.popular.extra.STATE", newState.name())
                .putExtra(EXTRA_PLAYER_TYPE, 0));
    }

    // The now-playing notification; a tap opens the playlist's activity (its class name is the id).
    private Notification buildNotification() {
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID) : new Notification.Builder(this);
        builder.setContentTitle(nowPlayingText)
                .setSmallIcon(android.R.drawable.ic_media_play)
                .setOngoing(true)
                .setShowWhen(false);
        if (playlist != null && playlist.id != null) {
            // playlist.id is an activity class name.
            Intent intent = new Intent().setClassName(this, playlist.id)
                    .putExtra("fromNotification", true);
            builder.setContentText(playlist.title).setContentIntent(PendingIntent.getActivity(this, 0,
                    intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder.build();
    }

    private Intent newBroadcast(String name) {
        Intent intent = new Intent("com.norretia.chrisbrown.popular.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }

    public Playlist getPlaylist() {
        return playlist;
    }

    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /** False drops a play that waits for its playlist to be loaded. */
    public void setAutoStart(boolean autoStart) {
        this.autoStart = autoStart;
    }

    public AudioItem getCurrentItem() {
        return currentItem;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getDuration() {
        // Also guards a null player between tracks.
        return prepared ? player.getDuration() : -1;
    }

    /** In milliseconds; -1 while no track is prepared. */
    public int getCurrentPosition() {
        return prepared ? player.getCurrentPosition() : -1;
    }

    public String getNowPlayingText() {
        return nowPlayingText;
    }

    public boolean hasTrackLoaded() {
        return prepared;
    }

    public boolean isPlaying() {
        return state == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return state == PlaybackState.Paused;
    }

    public boolean isPreparing() {
        return state == PlaybackState.Preparing;
    }

    public boolean isStopped() {
        return state == PlaybackState.Stopped;
    }

    /** True when the current track comes from the network rather than the assets. */
    public boolean isStreaming() {
        return currentItem != null && !currentItem.isAsset();
    }

    public PlaybackState getPlaybackState() {
        return state;
    }

    public void seekTo(int msec) {
        // A seek before the track is prepared is dropped, and nothing is broadcast.
        if (prepared) {
            player.seekTo(msec);
            broadcast(newBroadcast("POSITION_CHANGED")
                    .putExtra("com.norretia.chrisbrown.popular.extra.SEEK_POSITION", msec));
        }
    }

    public void setRepeatMode(Playlist.RepeatMode repeatMode) {
        // The repeat mode lives in the playlist, so it is not kept while there is none.
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public String getPlayAction() {
        return ACTION_PLAY;
    }

    public String getPauseAction() {
        return ACTION_PAUSE;
    }

    public String getStopAction() {
        return ACTION_STOP;
    }

    public String getPrevAction() {
        return ACTION_PREV;
    }

    public String getNextAction() {
        return ACTION_NEXT;
    }
}
