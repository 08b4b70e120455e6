/*
 * Robolectric tests of the row context menu on the Audio219797 screen: making a track each kind of
 * default sound, the write-settings and storage permissions this needs, refusals for a live stream
 * and on a device without a phone, and sharing. setUp grants both permissions before the screen
 * opens, and each test takes away only the one it is checking. A default sound counts as set when
 * its bytes match the bundled asset exactly. Permission answers and dialog clicks are fed to the
 * activity directly, standing in for the system.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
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
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * Setting a track as ringtone, notification sound or alarm through SetRingtoneService, with the
 * permissions that it takes, and sharing a track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio219797SoundTest {

    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    @Rule
    public final Device device = new Device();
    private Audio219797 screen;

    @Before
    public void setUp() throws Exception {
        allowWriteSettings(true);
        shadowOf(device.app).grantPermissions(STORAGE);
        screen = device.open(Audio219797.class, 0).get();
    }


    /**
     * Sets this app's write-settings app-op for its own uid and package; MODE_ERRORED means the
     * app may not change system settings.
     */
    private void allowWriteSettings(boolean allowed) {
        AppOpsManager appOps = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                device.app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    /** Long-presses a row and picks the context menu entry with that title. */
    private void pick(int row, int titleResId) {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        View view = list.getAdapter().getView(row, null, list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleResId))) {
                screen.onContextItemSelected(item);
                return;
            }
        }
        // Fails when no entry has that title.
        throw new AssertionError("No context menu entry " + screen.getString(titleResId));
    }

    /** The system's answer to a permission request, as the activity receives it. */
    private void answerStorageRequest(int requestCode, int result) {
        // The permission result travels through the activity's result dispatch under the key
        // Activity uses for permission requests, so the screen's permission callback receives it.
        Intent answer = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[] {STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[] {result});
        shadowOf(screen).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode,
                Activity.RESULT_OK, answer);
    }

    /**
     * Presses the positive button of the dialog shown most recently, then lets the main looper run
     * what the click posted.
     */
    private static void confirm() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Device.idle();
    }

    /** The default sound of that kind is a copy of the bundled track. */
    private void assertDefaultSound(int type) throws Exception {
        // The default of that kind must exist, and its content must equal the asset byte for byte.
        Uri sound = RingtoneManager.getActualDefaultRingtoneUri(device.app, type);
        assertNotNull(sound);
        assertArrayEquals(read(device.app.getAssets().open("audio/track1.ogg")),
                read(device.app.getContentResolver().openInputStream(sound)));
    }

    /**
     * Reads the stream to its end, then closes it.
     */
    private static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    @Test
    public void bundledTrackBecomesEachKindOfDefaultSound() throws Exception {
        // The same bundled row is made each kind of sound in turn; each copy must finish before
        // its check.
        pick(0, R.string.audio_context_menu_ringtone);
        device.run();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE);
        pick(0, R.string.audio_context_menu_notification_sound);
        device.run();
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION);
        pick(0, R.string.audio_context_menu_alarm_sound);
        device.run();
        assertDefaultSound(RingtoneManager.TYPE_ALARM);
        // The last broadcast is the success reply of the alarm request.
        assertEquals("com.valneren.audiobible.holybible.hyby.SetRingtoneService.RINGTONE_SET",
                shadowOf(device.app).getBroadcastIntents().get(shadowOf(device.app).getBroadcastIntents().size() - 1).getAction());
    }

    @Test
    public void writeSettingsAreAskedForThenGrantedOrRefused() throws Exception {
        // Without write-settings access, a confirmation dialog appears and the screen then asks
        // the system settings page for access.
        allowWriteSettings(false);
        pick(0, R.string.audio_context_menu_ringtone);
        confirm();
        Intent request = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.getAction());
        // Refused: nothing is set.
        shadowOf(screen).receiveResult(request, Activity.RESULT_CANCELED, null);
        device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));

        pick(0, R.string.audio_context_menu_ringtone);
        confirm();
        request = shadowOf(screen).getNextStartedActivityForResult().intent;
        // Access is granted before the result comes back, as when the user allows it on that page,
        // so the request then goes through.
        allowWriteSettings(true);
        shadowOf(screen).receiveResult(request, Activity.RESULT_OK, null);
        device.run();
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE);
    }

    @Test
    public void storagePermissionIsAskedForWithOrWithoutRationale() throws Exception {
        // With storage denied and no rationale to show, the request goes straight out with no
        // dialog; the notification kind uses request code 2.
        shadowOf(device.app).denyPermissions(STORAGE);
        pick(0, R.string.audio_context_menu_notification_sound);
        assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
        answerStorageRequest(2, PackageManager.PERMISSION_DENIED);
        device.run();
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_NOTIFICATION));

        // With a rationale due, a dialog comes first; the alarm kind uses request code 3.
        shadowOf(device.app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        pick(0, R.string.audio_context_menu_alarm_sound);
        confirm();
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        // The permission is granted as well as answered, so the screen finds it held when the
        // request resumes.
        shadowOf(device.app).grantPermissions(STORAGE);
        answerStorageRequest(3, PackageManager.PERMISSION_GRANTED);
        device.run();
        assertDefaultSound(RingtoneManager.TYPE_ALARM);
    }

    @Test
    public void liveStreamAndPhonelessRingtoneOnlyExplain() throws Exception {
        // Row 2 is the live stream, which cannot become a ringtone; the toast names the kind that
        // was refused.
        pick(2, R.string.audio_context_menu_ringtone);
        device.run();
        assertEquals(screen.getString(R.string.unable_to_set_live_stream, screen.getString(R.string.ringtone)),
                ShadowToast.getTextOfLatestToast());

        // Storage is denied so that the ringtone request stops at the permission request; the
        // phone type is then set to none before the answer with code 1 arrives.
        shadowOf(device.app).denyPermissions(STORAGE);
        pick(0, R.string.audio_context_menu_ringtone);
        TelephonyManager telephony = (TelephonyManager) device.app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(telephony).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        answerStorageRequest(1, PackageManager.PERMISSION_GRANTED);
        device.run();
        // A device without a phone gets an explanation, and no ringtone is set.
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        assertNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));
    }

    @Test
    public void sharingATrackSendsItsText() throws Exception {
        // Sharing starts ACTION_SEND with a text built from the title, here "Listening to Track
        // 1".
        pick(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
