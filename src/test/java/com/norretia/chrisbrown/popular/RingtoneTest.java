/*
 * Drives a track's ringtone, alarm and notification-sound context-menu entries through
 * Robolectric. It checks each permission step, the resulting toast, the system default sound URI
 * and the bytes written to the media store. setUp mounts shared storage, allows write-settings and
 * registers two output streams, so the app's first and second copies land in copies[0] and
 * copies[1]. Each test opens a screen with TrackInfoTest.open and picks an entry with select. It
 * answers any dialog with allow and any storage request with grantStorage, then waits for the
 * toast with expectToast.
 */
package com.norretia.chrisbrown.popular;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/** Set a track as ringtone, notification sound or alarm, from the track's context menu. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    private Device device;
    /**
     * Index i matches copy(i), so a test can compare a buffer's size with the length of the track
     * copied into it.
     */
    private final ByteArrayOutputStream[] copies = {new ByteArrayOutputStream(), new ByteArrayOutputStream()};

    @Before
    public void setUp() {
        device = new Device(30000);
        // Mounted is the default; the refusal test switches to MEDIA_REMOVED to reach the
        // no-shared-storage toast.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // With write-settings already allowed, only the ringtone test, which turns it off, sees
        // the write-settings dialog.
        mayWriteSettings(true);
        // The media store's entries for the copies: the service's first and second inserts.
        for (int i = 0; i < copies.length; i++) {
            // registerOutputStream makes an openOutputStream on that URI write into the matching
            // buffer, so copied bytes can be counted.
            shadowOf(device.app.getContentResolver()).registerOutputStream(copy(i), copies[i]);
        }
    }

    /** Settings.System.canWrite: the app op that the write-settings screen turns on. */
    private void mayWriteSettings(boolean may) {
        // The mode is set for this app's own uid and package: MODE_ALLOWED lets canWrite report
        // true, MODE_ERRORED false.
        shadowOf(device.app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
                Process.myUid(), device.app.getPackageName(), may ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    private static Uri copy(int i) {
        // The URI of the i-th media-store insert, e.g. copy(0) is EXTERNAL_CONTENT_URI/1 and
        // copy(1) is EXTERNAL_CONTENT_URI/2.
        return Uri.parse(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI + "/" + (i + 1));
    }

    private void select(Activity activity, int row, int title) {
        // The screen must report the entry handled; menuEntry yields null when the row offers no
        // such entry.
        assertTrue(activity.onContextItemSelected(TrackInfoTest.menuEntry(activity, row, title)));
    }

    /** Answers the latest dialog, which must ask the given question, with OK. */
    private void allow(Activity activity, int question) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // getMessage returns a CharSequence, so both sides are compared as strings.
        assertEquals(activity.getString(question), String.valueOf(shadowOf(dialog).getMessage()));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Gives the app a short run of device time to act on the answer before the next step is
        // checked.
        device.run(50);
    }

    /** Grants the storage permission asked for with the given request code. */
    private void grantStorage(Activity activity, int requestCode) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Request code and first permission are checked, so a grant never answers a different
        // request.
        assertEquals(requestCode, request.requestCode);
        assertEquals(STORAGE, request.requestedPermissions[0]);
        // The shadow app is granted first, so a permission check made inside the callback sees the
        // grant too.
        shadowOf(device.app).grantPermissions(STORAGE);
        activity.onRequestPermissionsResult(requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    private void expectToast(String text) {
        // Polls until the latest toast reads the text, failing after 15000 of device time, since
        // the toast can come only after background work.
        assertTrue(device.runUntil(() -> text.equals(ShadowToast.getTextOfLatestToast()), 15000));
    }

    @Test
    public void ringtoneAsksForWriteSettingsThenStorageThenCopiesTheTrackAndSetsIt() throws Exception {
        // Write-settings denied and a rationale due: the ringtone entry must pass both explanation
        // dialogs.
        mayWriteSettings(false);
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        Audioplayer_1584112125_806ef919bc activity = TrackInfoTest.open(device, Audioplayer_1584112125_806ef919bc.class, 3);
        select(activity, 0, R.string.audio_context_menu_ringtone);
        allow(activity, R.string.write_settings_permission_request);
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        // OK on the first dialog opens the system write-settings screen for a result, with request
        // code 50.
        assertEquals(50, settings.requestCode);
        // The switch is turned on before the result arrives, so RESULT_OK leads on to the storage
        // step.
        mayWriteSettings(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        allow(activity, R.string.file_save_permission_request);
        // Storage request code 1 belongs to the ringtone; the alarm expects 3.
        grantStorage(activity, 1);
        expectToast("Track One is now your ringtone");
        assertEquals(copy(0), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_RINGTONE));
        // The asset's available() is taken as the track's full length, so an equal size shows the
        // whole track was copied.
        try (InputStream track = activity.getAssets().open("Audioplayer_1584112125_806ef919bc/playlist_0/track1.mp3")) {
            assertEquals(track.available(), copies[0].size());
        }
    }

    @Test
    public void notificationSoundAndAlarmAreSetOnceStorageMayBeWritten() {
        Audioplayer_1593614248_49381ea532 activity = TrackInfoTest.open(device, Audioplayer_1593614248_49381ea532.class, 2);
        select(activity, 0, R.string.audio_context_menu_alarm_sound);
        // Write-settings is allowed and no rationale is set, so nothing is asked before the
        // storage request.
        assertNull(ShadowDialog.getLatestDialog());
        grantStorage(activity, 3);
        expectToast(activity.getString(R.string.sound_set, TrackInfoTest.item(activity, 0).title, "alarm"));
        assertEquals(copy(0), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_ALARM));
        // Storage is granted by now, so the second entry goes straight to its copy, which lands in
        // the second buffer.
        select(activity, 1, R.string.audio_context_menu_notification_sound);
        expectToast(activity.getString(R.string.sound_set, TrackInfoTest.item(activity, 1).title, "notification sound"));
        assertEquals(copy(1), RingtoneManager.getActualDefaultRingtoneUri(activity, RingtoneManager.TYPE_NOTIFICATION));
        assertEquals(47538, copies[1].size());
    }

    @Test
    public void refusedForALiveStreamWithoutSharedStorageAndForARingtoneWithoutPhone() {
        // Storage is granted up front, so only the track's kind, the phone type or the storage
        // state can refuse.
        shadowOf(device.app).grantPermissions(STORAGE);
        Audioplayer_1593684998_64d7fd9364 activity = TrackInfoTest.open(device, Audioplayer_1593684998_64d7fd9364.class, 4);
        select(activity, 0, R.string.audio_context_menu_notification_sound);
        // Row 0 is a live stream and is refused at once, with a toast.
        assertEquals("A live stream can't be set as the notification sound", ShadowToast.getTextOfLatestToast());
        // The entry is taken while the phone type still offers it, so it can be selected after the
        // menu stops offering it.
        MenuItem ringtone = TrackInfoTest.menuEntry(activity, 1, R.string.audio_context_menu_ringtone);
        assertNotNull(ringtone);
        shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // With PHONE_TYPE_NONE the menu no longer builds a ringtone entry for the row.
        assertNull(TrackInfoTest.menuEntry(activity, 1, R.string.audio_context_menu_ringtone));
        // The stale entry must still be handled, by showing the no-phone toast.
        assertTrue(activity.onContextItemSelected(ringtone));
        assertEquals(activity.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        select(activity, 1, R.string.audio_context_menu_alarm_sound);
        assertEquals("Unable to set the alarm: no shared storage", ShadowToast.getTextOfLatestToast());
        Intent started;
        // Drains every started service: none may be SetRingtoneService, because each refusal must
        // stop before any copy starts.
        while ((started = shadowOf(device.app).getNextStartedService()) != null) {
            assertFalse(started.getComponent().getClassName().equals(SetRingtoneService.class.getName()));
        }
    }
}
