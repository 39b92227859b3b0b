/*
 * Drives the set-as-ringtone, notification sound and alarm sound choices end to end through the
 * screens' long-press context menus. Each test opens a screen with open, which waits until the
 * list has at least three rows, long-presses a row with longPress and picks a menu entry with
 * choose. It then either goes through the permission dialogs and waits in awaitDefault for
 * SetRingtoneService's local broadcast, or checks the toast a failed check leaves. assertCopy
 * follows the new system default back to its MediaStore row and compares the copied file with the
 * chime asset byte for byte. setUp resets the host and mounts external storage, so every test
 * starts from the same state.
 */
package com.mivorio.dev452380.app474854;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Setting a track as ringtone, notification or alarm sound from a screen's context menu.
 */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Assigned in setUp after TestHost.start.
     */
    private Application app;

    @Before
    public void setUp() throws Exception {
        TestHost.start();
        app = RuntimeEnvironment.getApplication();
        // Storage starts mounted in every test; the checks test unmounts it and mounts it again
        // itself.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    private <T extends Activity> T open(Class<T> type) throws Exception {
        // setup runs the activity through create, start and resume, so its list can lay out.
        T screen = Robolectric.buildActivity(type).setup().get();
        final RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // The adapter is filled asynchronously, so the host runs until three rows are attached;
        // longPress needs a view holder for the row it presses.
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return recycler.getAdapter() != null && recycler.getChildCount() >= 3;
            }
        });
        return screen;
    }

    /** Long-presses a row; returns the context menu dialog the window shows. */
    private AlertDialog longPress(Activity screen, int row) {
        RecyclerView recycler = (RecyclerView) screen.findViewById(R.id.recycler);
        // findViewHolderForAdapterPosition gives null for a row that is not laid out, and open's
        // wait makes rows 0 to 2 present; performLongClick returns true only when a listener
        // handled the press.
        assertTrue(recycler.findViewHolderForAdapterPosition(row).itemView.performLongClick());
        // Idling lets the screen build and show its menu before the latest dialog is fetched.
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Returns the position of the entry whose label equals text, or -1 if none matches; the phone
     * check relies on -1 to show the ringtone entry is gone.
     */
    private static int entry(AlertDialog menu, String text) {
        ListView list = menu.getListView();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            if (text.equals(list.getAdapter().getItem(i).toString())) {
                return i;
            }
        }
        return -1;
    }

    /** Picks an entry of a row's context menu, as a user taps it. */
    private void choose(AlertDialog menu, int entryText) {
        int position = entry(menu, app.getString(entryText));
        // The label is the failure message, so a failed assert names the missing entry.
        assertTrue(app.getString(entryText), position >= 0);
        shadowOf(menu.getListView()).performItemClick(position);
        // Idling runs what the click posts, such as a permission dialog or a service start.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The "Modify system settings" switch of the system screen. */
    private void setWriteSettings(int mode) {
        // The AppOpsManager shadow records the mode for this uid and package, and
        // Settings.System.canWrite reports from it.
        shadowOf((AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE))
                .setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), mode);
    }

    /** Runs SetRingtoneService until it broadcasts; returns the new default of the type. */
    private Uri awaitDefault(int type) throws Exception {
        // A one-element array lets the anonymous receiver store the intent through a final local.
        final Intent[] result = new Intent[1];
        IntentFilter filter = new IntentFilter("com.mivorio.dev452380.app474854.SetRingtoneService.RINGTONE_SET");
        // Listening for ERROR as well ends the wait on failure too; that case then fails the null
        // check on the error message below.
        filter.addAction("com.mivorio.dev452380.app474854.SetRingtoneService.ERROR");
        // IntentFilter matching needs every category of the intent to be in the filter, so adding
        // DEFAULT lets a broadcast that carries it match.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // The receiver is registered before the host runs, so a broadcast sent during runUntil is
        // not missed. The manager is new for each test because TestHost.start clears the
        // singleton.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                result[0] = intent;
            }
        }, filter);
        TestHost.runUntil(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return result[0] != null;
            }
        });
        // Passes only when the received intent has no error message, as a RINGTONE_SET broadcast
        // has.
        assertNull(result[0].getStringExtra("com.mivorio.dev452380.app474854.extra.ERROR_MESSAGE"));
        // The system setting is read back rather than the broadcast, so the test checks what was
        // stored.
        return RingtoneManager.getActualDefaultRingtoneUri(app, type);
    }

    /** The default is MediaStore's entry for a copy in dir, flagged for its use, with the track's bytes. */
    private void assertCopy(Uri uri, String dir, String flag) throws Exception {
        // DATA holds the file path and flag is the IS_RINGTONE or IS_ALARM column.
        Cursor row = app.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA, flag}, null, null, null);
        assertTrue(row.moveToFirst());
        File copy = new File(row.getString(0));
        assertEquals(dir, copy.getParentFile().getName());
        assertEquals(1, row.getInt(1));
        row.close();
        // The expected bytes come from the source tree through a path relative to the working
        // directory, so the test must run from the module directory.
        assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/audio/chime.wav")), Files.readAllBytes(copy.toPath()));
    }

    @Test
    public void ringtoneThroughBothPermissionRequestsOnAudio64715() throws Exception {
        Audio64715 screen = open(Audio64715.class);
        // MODE_ERRORED makes canWrite false, which sends the choice through the write-settings
        // explanation first.
        setWriteSettings(AppOpsManager.MODE_ERRORED);
        assertFalse(Settings.System.canWrite(screen));
        choose(longPress(screen, 0), R.string.audio_context_menu_ringtone);

        // The write-settings explanation; OK opens the system screen for this package.
        ((android.support.v7.app.AlertDialog) ShadowDialog.getLatestDialog())
                .getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The screen opens the system screen with startActivityForResult, so the intent is on the
        // shadow's for-result queue.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:" + app.getPackageName(), settings.intent.getDataString());
        // The switch is turned on before the result arrives, as if the user had done it on the
        // system screen.
        setWriteSettings(AppOpsManager.MODE_ALLOWED);
        assertTrue(Settings.System.canWrite(screen));
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);

        // Then the storage permission; the system answers granted.
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, request.requestedPermissions);
        // The grant is recorded before the callback, so any permission check the screen makes from
        // it sees storage granted.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});

        assertCopy(awaitDefault(RingtoneManager.TYPE_RINGTONE), Environment.DIRECTORY_RINGTONES,
                MediaStore.Audio.AudioColumns.IS_RINGTONE);
        // Only the chosen type's default changes; the alarm default stays unset.
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM));
    }

    @Test
    public void alarmSoundFromARemoteTrackOnAudio64718() throws Exception {
        // Storage is granted before the screen opens, so no storage request stands between the
        // menu choice and the service.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio64718 screen = open(Audio64718.class);
        // Row 1 is the remote URL track; assertCopy still expects the chime's bytes, now in the
        // alarms directory.
        choose(longPress(screen, 1), R.string.audio_context_menu_alarm_sound);

        assertCopy(awaitDefault(RingtoneManager.TYPE_ALARM), Environment.DIRECTORY_ALARMS,
                MediaStore.Audio.AudioColumns.IS_ALARM);
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void checksToastLiveStreamNoStorageAndNoPhone() throws Exception {
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Audio64715 first = open(Audio64715.class);
        // Row 2 is the live stream, and the toast text embeds the name of the sound type chosen.
        choose(longPress(first, 2), R.string.audio_context_menu_notification_sound);
        assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
                ShadowToast.getTextOfLatestToast());

        Audio64718 second = open(Audio64718.class);
        // Storage is removed after the screen opens, so only the menu choice's check sees it.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        choose(longPress(second, 0), R.string.audio_context_menu_alarm_sound);
        assertEquals(app.getString(R.string.unable_to_set_no_external_storage, app.getString(R.string.alarm_sound)),
                ShadowToast.getTextOfLatestToast());
        // Mounted again so the phone check below fails on the phone alone.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        // Without a phone the menu offers no ringtone; a menu opened before the phone went away
        // still does, and choosing it toasts.
        AlertDialog menu = longPress(second, 0);
        // The phone type changes after this menu was built, so it still lists the ringtone entry.
        shadowOf((TelephonyManager) second.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        choose(menu, R.string.audio_context_menu_ringtone);
        assertEquals(app.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // A menu built after the change has no ringtone entry, so entry returns -1.
        assertEquals(-1, entry(longPress(second, 0), app.getString(R.string.audio_context_menu_ringtone)));

        // Nothing in this test drains started services, so any start by the three choices would
        // still be queued here.
        assertNull("no SetRingtoneService after a check fails", shadowOf(app).peekNextStartedService());
    }
}
