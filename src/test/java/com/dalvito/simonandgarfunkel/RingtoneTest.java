/*
 * Drives the long-press context menu through Robolectric to set a track as the ringtone,
 * notification or alarm sound, and checks the result through the system setting, the copied media
 * store row, the broadcasts that were sent and the refusal toasts. Each test launches the screen
 * with external storage mounted and, if asked, with write storage permission granted, then waits
 * for four rows. A kind index (0 ringtone, 1 notification, 2 alarm) selects the setting to read,
 * and the menu group is that kind plus one. The permission tests follow the write-settings dialog,
 * the settings screen result and the storage permission request, whose request code equals the
 * chosen group.
 */
package com.dalvito.simonandgarfunkel;

import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Environment.*;
import static android.os.Looper.getMainLooper;
import static android.provider.MediaStore.Audio.AudioColumns.*;
import static android.provider.Settings.System.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.AppOpsManager;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import com.dalvito.simonandgarfunkel.host.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

import radio.RadioServer;

@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    /**
     * Ordered so that a kind index picks its setting key, for example 2 picks ALARM_ALERT.
     */
    static final String[] SETTINGS = {RINGTONE, NOTIFICATION_SOUND, ALARM_ALERT};
    /**
     * entry reads these columns in this order, so "1 0 0 0 ..." means ringtone yes, notification,
     * alarm and music no, followed by title, MIME type and relative path.
     */
    static final String[] FLAGS = {IS_RINGTONE, IS_NOTIFICATION, IS_ALARM, IS_MUSIC, TITLE, MIME_TYPE, RELATIVE_PATH};
    ActivityController<Audio235156> controller;
    Audio235156 screen;
    ContentResolver resolver = Host.app().getContentResolver();

    void launch(boolean storageGranted) {
        ShadowEnvironment.setExternalStorageState(MEDIA_MOUNTED);
        if (storageGranted) shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        controller = Host.launch();
        screen = controller.get();
        // The playlist loads asynchronously, so the test polls for up to 15 seconds until four
        // rows are shown.
        assertTrue(Host.runUntil(() -> rows().getChildCount() == 4, 15000));
    }

    ViewGroup rows() {
        // The rows are the children of the recycler's first child, not of the recycler itself.
        return (ViewGroup) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    /** The context menu that the window shows on a long press of the row. */
    ListView menu(int row) {
        assertTrue(rows().getChildAt(row).performLongClick());
        return ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
    }

    /** Taps the menu's choice of the group; false when the menu lacks it. */
    static boolean pick(ListView menu, int group) {
        for (int i = 0; i < menu.getCount(); i++) {
            // Entries are matched by group id, not by label: group 1 sets the ringtone, 2 the
            // notification sound and 3 the alarm sound, as the tests pair them with kinds 0, 1 and
            // 2.
            if (((MenuItem) menu.getItemAtPosition(i)).getGroupId() == group) {
                menu.performItemClick(null, i, i);
                // Idling the main looper runs the click's handlers before the caller goes on to
                // check results.
                shadowOf(getMainLooper()).idle();
                return true;
            }
        }
        return false;
    }

    void choose(int row, int group) {
        assertTrue(pick(menu(row), group));
    }

    static void ok() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
    }

    void canWriteSettings(boolean allowed) {
        // MODE_ERRORED makes the screen see write-settings access as denied, so choosing a sound
        // first opens the explanation dialog.
        shadowOf(screen.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(),
                screen.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    String setting(int kind) {
        // Returns null until a default has been written, which is the condition setsDefault polls
        // on.
        return getString(resolver, SETTINGS[kind]);
    }

    /** Runs what the screen started until the default of the kind (0 ringtone, 1 notification, 2 alarm) is set. */
    boolean setsDefault(int kind) {
        return Host.runUntil(() -> setting(kind) != null, 10000);
    }

    /** The FLAGS columns of the kind's default in the media store. */
    String entry(int kind) {
        try (Cursor c = resolver.query(Uri.parse(setting(kind)), FLAGS, null, null, null)) {
            assertTrue(c.moveToFirst());
            String text = "";
            // Every column is followed by a space, so expected strings end with a trailing space.
            for (int i = 0; i < FLAGS.length; i++) text += c.getString(i) + " ";
            return text;
        }
    }

    static void assertRefused(String toast) {
        Intent intent;
        // Drains every started service and fails if any one of them is the ringtone service.
        while ((intent = shadowOf(Host.app()).getNextStartedService()) != null) {
            assertNotEquals(SetRingtoneService.class.getName(), intent.getComponent().getClassName());
        }
        // A null expected text asserts that no toast was shown at all.
        assertEquals(toast, ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void grantedPermissionsSetTheTrackAsRingtone() throws Exception {
        launch(true);
        choose(0, 1);
        assertTrue(setsDefault(0));
        // Row 0 is stored as a WAV titled Tone under Ringtones and is flagged only as a ringtone.
        assertEquals("1 0 0 0 Tone audio/x-wav Ringtones ", entry(0));
        byte[] copy = resolver.openInputStream(Uri.parse(setting(0))).readAllBytes();
        // The media store copy must match the bundled asset byte for byte.
        assertArrayEquals(Host.app().getAssets().open("audio/tone.wav").readAllBytes(), copy);
        var sent = shadowOf(Host.app()).getBroadcastIntents();
        assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void alarmSetsTheDefaultAlarmSound() {
        launch(true);
        choose(2, 3);
        assertTrue(setsDefault(2));
        // Setting the alarm must leave the ringtone setting untouched.
        assertNull(setting(0));
        assertTrue(entry(2).startsWith("0 0 1 "));
    }

    @Test
    public void fileTrackIsCopiedAndAMissingOneReported() throws Exception {
        File file = File.createTempFile("bell", ".wav");
        Files.write(file.toPath(), new byte[] {1, 2, 3});
        // The first path has ".gone" appended so that it does not exist, which yields ERROR; the
        // real file then yields RINGTONE_SET, in that order.
        for (String path : new String[] {file.getPath() + ".gone", file.getPath()}) {
            Intent intent = new Intent(Host.app(), SetRingtoneService.class)
                    .putExtra(SetRingtoneService.AUDIO_ITEM, new AudioItem(path, "Bell", "", AudioItem.TrackType.FILE))
                    .putExtra(SetRingtoneService.AUDIO_FOLDER, "audio")
                    .putExtra(SetRingtoneService.RINGTONE_TYPE, 4);
            // Running the intent directly makes the service's work synchronous, so the broadcasts
            // exist once the loop ends.
            Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
        }
        var sent = shadowOf(Host.app()).getBroadcastIntents();
        assertEquals(SetRingtoneService.ERROR, sent.get(0).getAction());
        assertEquals(SetRingtoneService.RINGTONE_SET, sent.get(1).getAction());
        assertArrayEquals(new byte[] {1, 2, 3}, resolver.openInputStream(Uri.parse(setting(2))).readAllBytes());
    }

    @Test
    public void noExternalStorageRefuses() {
        launch(true);
        // Storage is unmounted only after launch, so the refusal comes when the choice is made and
        // not when the screen loads.
        ShadowEnvironment.setExternalStorageState(MEDIA_UNMOUNTED);
        choose(0, 2);
        assertRefused(screen.getString(R.string.unable_to_set_no_external_storage, "notification sound"));
    }

    @Test
    public void liveStreamRefuses() throws Exception {
        // The radio server is stopped in the finally block, so its port is freed even when an
        // assertion fails.
        RadioServer radio = PlaylistManagerTest.onPort8000(() -> RadioServer.start(RadioServer.DEFAULT_PORT));
        try {
            launch(true);
            choose(3, 3);
            assertRefused(screen.getString(R.string.unable_to_set_live_stream, "alarm sound"));
        } finally {
            radio.stop();
        }
    }

    @Test
    public void ringtoneNeedsPhoneService() {
        launch(true);
        ListView shown = menu(0);
        // The menu is opened while phone service still exists, so the ringtone entry can be
        // picked; the refusal then depends on the check made at pick time.
        shadowOf(screen.getSystemService(TelephonyManager.class)).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        pick(shown, 1);
        assertRefused(screen.getString(R.string.unable_to_set_ringtone_on_wifi));
        // A menu opened without phone service leaves out the ringtone group entirely.
        assertFalse(pick(menu(0), 1));
    }

    /** The storage permission's answer reaches the screen recreated while the request was shown. */
    void answerAfterRecreation(boolean loaded) {
        launch(false);
        choose(0, 1);
        assertEquals(1, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The activity is recreated while the permission request is pending, and the answer below
        // goes to the new instance.
        screen = controller.recreate().get();
        if (loaded) assertTrue(Host.runUntil(() -> rows().getChildCount() == 4, 15000));
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(1, new String[] {WRITE_EXTERNAL_STORAGE}, new int[] {0});
    }

    @Test
    public void answerBeforeThePlaylistLoadsFindsNoPlaylist() {
        answerAfterRecreation(false);
        // Without waiting for the playlist, the new screen has no playlist when the grant arrives.
        assertRefused(screen.getString(R.string.error_no_playlist));
    }

    @Test
    public void answerWithoutThePendingTrackFindsNoItem() {
        answerAfterRecreation(true);
        // With the playlist loaded, the recreated screen still has no pending track to look up.
        assertRefused(screen.getString(R.string.error_could_not_get_selected_item));
    }

    @Test
    public void writeSettingsThenStoragePermissionLeadToTheService() {
        launch(false);
        canWriteSettings(false);
        // Choosing notification (group 2) while write-settings access is denied shows a dialog;
        // confirming it opens the system settings screen.
        choose(1, 2);
        ok();
        var settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        assertEquals("package:com.dalvito.simonandgarfunkel", settings.intent.getDataString());
        // The settings screen uses request code 50, while storage requests use the menu group as
        // their code.
        assertEquals(50, settings.requestCode);
        canWriteSettings(true);
        // Once access is allowed, the returned result moves on to the storage permission request
        // with code 2.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        var request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        shadowOf(Host.app()).grantPermissions(WRITE_EXTERNAL_STORAGE);
        screen.onRequestPermissionsResult(2, request.requestedPermissions, new int[] {0});
        assertTrue(setsDefault(1));
    }

    @Test
    public void refusedOrCancelledPermissionsSetNothing() {
        launch(false);
        canWriteSettings(false);
        choose(2, 3);
        ok();
        var settings = shadowOf(screen).getNextStartedActivityForResult();
        // A cancelled settings result drops the pending choice, so the later successful result
        // finds nothing to continue.
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        // the pending choice is cleared: a later grant asks nothing
        canWriteSettings(true);
        shadowOf(screen).receiveResult(settings.intent, Activity.RESULT_OK, null);
        assertNull(shadowOf(screen).getLastRequestedPermission());
        // With a rationale requested, the choice shows a dialog first, and cancelling that dialog
        // requests nothing.
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(WRITE_EXTERNAL_STORAGE, true);
        choose(2, 3);
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        assertNull(shadowOf(screen).getLastRequestedPermission());
        choose(2, 3);
        ok();
        var request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(3, request.requestCode);
        // -1 is PackageManager.PERMISSION_DENIED, so no service starts, no toast appears and the
        // alarm stays unset.
        screen.onRequestPermissionsResult(3, request.requestedPermissions, new int[] {-1});
        assertRefused(null);
        assertNull(setting(2));
    }
}
