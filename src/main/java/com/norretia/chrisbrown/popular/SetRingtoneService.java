/*
 * Runs each request on the IntentService worker thread. onHandleIntent reads the track, its asset
 * folder and a RingtoneManager type from extras, and copyToMediaStore streams the audio into a new
 * media-store audio entry. The returned content URI then becomes the system default for that type.
 * An IOException or RuntimeException along the way, or a null entry, leaves the result unset,
 * which picks the ERROR broadcast and the failure toast. The same type chooses the display name,
 * the storage directory and the IS_* flags.
 */
package com.norretia.chrisbrown.popular;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Copies a track (packaged or remote) to shared storage, adds it to the media store and makes it
 * the default ringtone, notification sound or alarm. It broadcasts RINGTONE_SET or ERROR and tells
 * the user with a toast.
 */
public class SetRingtoneService extends IntentService {

    /**
     * Namespace for the extra keys and the broadcast actions, e.g. PREFIX + "RINGTONE_SET".
     */
    private static final String PREFIX = "com.norretia.chrisbrown.popular.SetRingtoneService.";

    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
        String folder = intent.getStringExtra(PREFIX + "AUDIO_FOLDER");
        // A missing type defaults to a ringtone; any value other than ringtone or notification is
        // named and filed as an alarm below.
        int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
        String typeName = getString(type == RingtoneManager.TYPE_RINGTONE ? R.string.ringtone
                : type == RingtoneManager.TYPE_NOTIFICATION ? R.string.notification_sound
                : R.string.alarm_sound);

        boolean set = false;
        try {
            Uri uri = copyToMediaStore(item, folder, type);
            if (uri != null) {
                RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
                set = true;
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).sendBroadcast(
                new Intent(PREFIX + (set ? "RINGTONE_SET" : "ERROR")));
        final String message = set ? getString(R.string.sound_set, item.title, typeName)
                : getString(R.string.unable_to_set_sound, typeName);
        // The toast has to be shown from the main thread, so it is posted to the main looper
        // instead of being made on this worker thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
            }
        });
    }

    /** @return the media store entry of the copy, or null if the media store made none */
    private Uri copyToMediaStore(AudioItem item, String folder, int type) throws IOException {
        String name = Uri.parse(item.uri).getLastPathSegment();
        String mimeType;
        InputStream in;
        if (item.isAsset()) {
            in = getAssets().open(folder != null && !"".equals(folder) ? folder + "/" + item.uri : item.uri);
            mimeType = URLConnection.guessContentTypeFromName(name);
        } else {
            URLConnection connection = new URL(item.uri).openConnection();
            in = connection.getInputStream();
            // For a remote track the MIME type comes from the server's Content-Type header and may
            // be null.
            mimeType = connection.getContentType();
        }

        try {
            String directory = type == RingtoneManager.TYPE_RINGTONE ? Environment.DIRECTORY_RINGTONES
                    : type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
                    : Environment.DIRECTORY_ALARMS;
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.TITLE, item.title);
            // The audio collection takes audio types only.
            values.put(MediaStore.MediaColumns.MIME_TYPE,
                    mimeType != null && mimeType.startsWith("audio/") ? mimeType : "audio/mpeg");
            values.put(MediaStore.Audio.AudioColumns.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
            values.put(MediaStore.Audio.AudioColumns.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
            values.put(MediaStore.Audio.AudioColumns.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
            values.put(MediaStore.Audio.AudioColumns.IS_MUSIC, false);
            // From API level Q the media store places the file by RELATIVE_PATH; earlier levels
            // need the absolute path in DATA, so the public directory is created first.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
            } else {
                File dir = Environment.getExternalStoragePublicDirectory(directory);
                dir.mkdirs();
                values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getPath());
            }

            Uri uri = getContentResolver().insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);
            // A null URI means no entry was made, so nothing is copied and onHandleIntent leaves
            // the default unchanged.
            if (uri != null) {
                OutputStream out = getContentResolver().openOutputStream(uri);
                try {
                    byte[] buffer = new byte[8192];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                    }
                } finally {
                    out.close();
                }
            }
            return uri;
        } finally {
            // Closing the input in finally also covers a failed insert or copy, since the stream
            // was opened before this try.
            in.close();
        }
    }
}
