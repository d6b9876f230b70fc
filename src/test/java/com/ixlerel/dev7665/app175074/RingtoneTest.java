/*
 * Opens the player screen over a three-track playlist (an asset file, a live stream and a stream
 * on port 1 of the loopback address) and drives the row context menu to set the ringtone,
 * notification and alarm sounds. A local receiver records every broadcast the ringtone service
 * sends, keeping only the part of the action after the prefix. The tests then check the system
 * settings and the MediaStore rows they point at, the order of the write-settings and storage
 * permission steps, and the refusals for live streams, unreachable streams and phones without a
 * radio.
 */
package com.ixlerel.dev7665.app175074;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;

import com.google.common.io.ByteStreams;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class RingtoneTest {
    /**
     * Ends with a dot, so cutting it off in the receiver leaves just RINGTONE_SET or ERROR.
     */
    private static final String SERVICE = "com.ixlerel.dev7665.app175074.SetRingtoneService.";
    private Host host;
    private Audioplayer_1581929743_ad61541703 activity;
    /**
     * Filled in broadcast order; JUnit makes a new test instance per method, so each test starts
     * with an empty list.
     */
    private final List<String> results = new ArrayList<>();

    @Before
    public void openScreen() throws Exception {
        host = new Host();
        // The two network tracks point at port 1 on the loopback address; the tests expect the
        // third one to end in ERROR when set as an alarm.
        host.writePlaylist(new String[]{"tone.wav", "http://127.0.0.1:1/live", "http://127.0.0.1:1/gone.mp3"},
                new String[]{"file", "live", "stream"});
        IntentFilter filter = new IntentFilter(SERVICE + "RINGTONE_SET");
        filter.addAction(SERVICE + "ERROR");
        // An intent filter fails any intent carrying a category it lacks, so the default category
        // is added to still catch such broadcasts.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(host.app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent.getAction().substring(SERVICE.length())); 
            }
        }, filter);
        // External storage is reported as mounted before the screen opens.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        activity = host.openPlayer().get();
    }

    /**
     * Selects the context item for a row and menu group, then settles so broadcasts and toasts
     * have arrived before any assertion. Per the test table, groups 1, 2 and 3 set the ringtone,
     * notification and alarm sound.
     */
    private void choose(int position, int group) {
        activity.onContextItemSelected(Host.contextMenuItem(activity, position, group));
        host.settle();
    }

    /**
     * Returns null when the setting was never written, which the refusal tests rely on.
     */
    private String setting(String name) {
        return Settings.System.getString(host.app.getContentResolver(), name);
    }

    @Test
    public void theAssetTrackBecomesRingtoneNotificationAndAlarmSound() throws Exception {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        choose(0, 1);
        choose(0, 2);
        choose(0, 3);

        assertEquals("[RINGTONE_SET, RINGTONE_SET, RINGTONE_SET]", results.toString());
        // Each row holds the settings key, the RELATIVE_PATH folder expected in MediaStore and the
        // flag column expected to be 1.
        String[][] sounds = {{Settings.System.RINGTONE, "Ringtones/", "is_ringtone"},
                {Settings.System.NOTIFICATION_SOUND, "Notifications/", "is_notification"},
                {Settings.System.ALARM_ALERT, "Alarms/", "is_alarm"}};
        for (String[] sound : sounds) {
            Uri uri = Uri.parse(setting(sound[0]));
            try (Cursor row = host.app.getContentResolver().query(uri, null, null, null, null)) {
                assertTrue(row.moveToFirst());
                assertEquals(sound[1], row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.RELATIVE_PATH)));
                assertEquals("tone.wav", row.getString(row.getColumnIndexOrThrow(MediaStore.MediaColumns.DISPLAY_NAME)));
                assertEquals(1, row.getInt(row.getColumnIndexOrThrow(sound[2])));
            }
            try (InputStream in = host.app.getContentResolver().openInputStream(uri)) {
                // Each entry's content is expected to hold 4044 bytes.
                assertEquals(4044, ByteStreams.toByteArray(in).length);
            }
        }
    }

    /**
     * MODE_ERRORED makes the write-settings app op refused for this uid and package; MODE_ALLOWED
     * grants it.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void writeSettingsThenStoragePermissionComeFirstAndARefusalSetsNothing() {
        allowWriteSettings(false);
        // Without write-settings access, choosing the ringtone first shows a confirmation dialog.
        choose(0, 1);
        // not allowed to write settings: the confirmation leads to the system's settings screen
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.settle();
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());

        allowWriteSettings(true);
        // After coming back from the settings screen with access granted, the screen asks for
        // storage permission with request code 1.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        host.settle();
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Denying request 1 sends no broadcast and leaves the ringtone unset.
        activity.onRequestPermissionsResult(1, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_DENIED});
        host.settle();
        assertEquals("[]", results.toString());
        assertNull(setting(Settings.System.RINGTONE));

        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A grant reported under request code 2, which was never asked for here, also sets
        // nothing.
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        host.settle();
        assertEquals("[]", results.toString());
    }

    @Test
    public void liveStreamsPhonesWithoutRadioAndUnreachableStreamsAreRefused() {
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // A live stream chosen as notification sound is refused with a toast and sends no
        // broadcast, as the later "[ERROR]" with a single entry shows.
        choose(1, 2);
        assertEquals("A live stream cannot be set as notification sound", ShadowToast.getTextOfLatestToast());

        // The unreachable stream reaches the service, which broadcasts ERROR and leaves the alarm
        // unset.
        choose(2, 3);
        assertEquals("[ERROR]", results.toString());
        assertNull(setting(Settings.System.ALARM_ALERT));

        // With no phone radio, the ringtone item (group 1) disappears from the menu while the
        // notification item stays.
        shadowOf((TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE))
                .setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        assertNull(Host.contextMenuItem(activity, 0, 1));
        assertNotNull(Host.contextMenuItem(activity, 0, 2));
    }
}
