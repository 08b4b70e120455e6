/*
 * Runs a parameterized Robolectric suite over the section screens listed in the resources, each
 * opened from its launcher row through the Device rule. screens derives each screen's row from its
 * position in arrays.xml. The helpers build row views from the adapter to tap rows or pick context
 * menu entries, and the tests then check the state of the shared AudioService and
 * AudioCacheService, the views, toasts, dialogs and broadcasts. trackInfo, goesToTheCurrentTrack
 * and unreadableRemoteFileShowsItsTitleAndDescription are static so that the other test classes
 * can reuse them.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Every section screen in the build but Audio219797 (which has tests of its own), each opened
 * from its launcher row: its list and controls, playback, shuffle and repeat, track info, the
 * offline cache, its feed, sounds and sharing.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class ScreensTest {

    /**
     * Expected multi-line texts use the platform separator, so they match on any host.
     */
    private static final String SEP = System.getProperty("line.separator");
    /**
     * A remote track served by the content server that the Device rule runs.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    @Rule
    public final Device device = new Device();
    private final Class<? extends Activity> screenClass;
    private final int row;

    /**
     * The name given by screens is resolved in this package, and asSubclass rejects a class that
     * is not an Activity.
     */
    public ScreensTest(String name, int row) throws ClassNotFoundException {
        this.screenClass = Class.forName(ScreensTest.class.getPackage().getName() + "." + name).asSubclass(Activity.class);
        this.row = row;
    }

    /** The launcher's section rows whose screens are in the build. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() throws Exception {
        // The paths are relative, so the suite has to run from the module root.
        String arrays = new String(Files.readAllBytes(Paths.get("src/main/res/values/arrays.xml")), "UTF-8");
        // Each item naming an Audio class in this package counts as one launcher row, in file
        // order.
        Matcher section = Pattern.compile("<item>" + Pattern.quote(ScreensTest.class.getPackage().getName())
                + "\\.(Audio\\d+)</item>").matcher(arrays);
        List<Object[]> screens = new ArrayList<Object[]>();
        // The row counter goes up for every match, including Audio219797 and names with no
        // compiled class, so a screen that is skipped still takes up its row number.
        for (int row = 0; section.find(); row++) {
            String name = section.group(1);
            // Audio219797 is left out, and so is any name with no compiled class under
            // target/classes.
            if (!name.equals("Audio219797") && new File("target/classes/" + ScreensTest.class.getPackage().getName()
                    .replace('.', '/') + "/" + name + ".class").isFile()) {
                screens.add(new Object[] {name, row});
            }
        }
        return screens;
    }

    private ActivityController<? extends Activity> open() throws Exception {
        return device.open(screenClass, row);
    }

    private static ListView rows(Activity screen) {
        // The list is the first child of the recycler container.
        return (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static void tapRow(Activity screen, int row) {
        ListView list = rows(screen);
        // The click goes to a fresh, detached row view; the screen's handling of it runs on the
        // next device.run.
        list.getAdapter().getView(row, null, list).performClick();
    }

    private static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Long-presses a row and picks its context menu entry with that title. */
    private static void pick(Activity screen, int row, int titleResId) {
        ListView list = rows(screen);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getAdapter().getView(row, null, list).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            MenuItem item = menu.getItem(i);
            if (item.getTitle().toString().equals(screen.getString(titleResId))) {
                screen.onContextItemSelected(item);
                Device.idle();
                return;
            }
        }
        throw new AssertionError("No context menu entry " + screen.getString(titleResId));
    }

    /**
     * Unlike the Audio219797 helper, this one fails at once if no dialog is showing after the
     * pick.
     */
    static Dialog trackInfo(Activity screen, int row) {
        pick(screen, row, R.string.audio_context_menu_track_info);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        return dialog;
    }

    /**
     * Go to current track: a toast while nothing has played; after a lower row was tapped and the
     * list scrolled back to the top, that row is brought into view.
     */
    static void goesToTheCurrentTrack(Activity screen, Device device) throws Exception {
        // With nothing played yet, the menu item only shows a toast.
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
        // Row 4, the feed's second episode, becomes the current track.
        tapRow(screen, 4);
        device.run();
        ListView list = rows(screen);
        // The list is scrolled back to the top, and the check below confirms that row 4 is out of
        // view, so the final check shows that the menu item scrolled the list.
        list.setSelection(0);
        Device.idle();
        assertTrue(list.getLastVisiblePosition() < 4);
        shadowOf(screen).clickMenuItem(R.id.goto_current_track);
        Device.idle();
        assertTrue((list.getFirstVisiblePosition() <= 4) && (list.getLastVisiblePosition() >= 4));
    }

    /**
     * A remote track whose file can't be read, the content server being stopped: the info dialog
     * opens with the track's own title and description.
     */
    static void unreadableRemoteFileShowsItsTitleAndDescription(Activity screen, Device device) {
        device.stopServer();
        // The exception is keyed by the uri's data source with no headers, so reading that remote
        // file throws.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(REMOTE, new HashMap<String, String>()),
                new IllegalArgumentException("The content server is stopped"));
        Dialog dialog = trackInfo(screen, 1);
        assertEquals("Remote track", ((TextView) dialog.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A track on the content server",
                ((TextView) dialog.findViewById(R.id.description_text)).getText().toString());
    }

    @Test
    public void opensWithItsTitleTracksAndControls() throws Exception {
        Activity screen = open().get();
        // The expected title is found by name, for example "Audio219898_activity_title" for
        // Audio219898.
        assertEquals(screen.getString(screen.getResources().getIdentifier(
                screenClass.getSimpleName() + "_activity_title", "string", screen.getPackageName())),
                screen.getTitle().toString());
        // The bundled, remote and live tracks, then the feed's two episodes.
        ListView list = rows(screen);
        // There are five rows: bundled, remote and live, then two feed episodes.
        assertEquals(5, list.getAdapter().getCount());
        assertEquals("Track 1", ((TextView) list.getAdapter().getView(0, null, list)
                .findViewById(R.id.row_title)).getText().toString());
        assertEquals("Episode 2", ((TextView) list.getAdapter().getView(4, null, list)
                .findViewById(R.id.row_title)).getText().toString());
        assertTrue(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.seekbar));
    }

    @Test
    public void playsPausesSeeksAndSkips() throws Exception {
        Activity screen = open().get();
        AudioService service = device.audioService;
        tapRow(screen, 0);
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 1", text(screen, R.id.track_title));
        // Device reports 60000 ms for every source, which is shown as "1:00".
        assertEquals("1:00", text(screen, R.id.time_total));

        screen.findViewById(R.id.pause).performClick();
        device.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        // The elapsed time blinks while paused, and only then.
        int before = screen.findViewById(R.id.time_current).getVisibility();
        Device.idleFor(1000);
        assertTrue(before != screen.findViewById(R.id.time_current).getVisibility());
        screen.findViewById(R.id.play).performClick();
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        // Two one-second ticks while playing both leave the elapsed time visible, so it does not
        // blink.
        Device.idleFor(1000);
        assertTrue(shown(screen, R.id.time_current));
        Device.idleFor(1000);
        assertTrue(shown(screen, R.id.time_current));

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // The listener is called directly with fromUser true; 30000 ms is shown as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.run();
        // The check is at least 30000, since the position can move on after the seek.
        assertTrue(service.getPosition() >= 30000);
        assertEquals("0:30", text(screen, R.id.time_current));

        screen.findViewById(R.id.next).performClick();
        device.run();
        assertEquals("Remote track", text(screen, R.id.track_title));
        screen.findViewById(R.id.prev).performClick();
        device.run();
        assertEquals("Track 1", text(screen, R.id.track_title));
    }

    @Test
    public void shuffleAndRepeatAreKeptBetweenVisits() throws Exception {
        ActivityController<? extends Activity> first = open();
        first.get().findViewById(R.id.indicator_shuffle).performClick();
        shadowOf(first.get()).clickMenuItem(R.id.repeat_mode_all);
        first.pause().stop().destroy();

        Activity again = open().get();
        Menu menu = shadowOf(again).getOptionsMenu();
        // onPrepareOptionsMenu is called here so that the menu's checks reflect the saved modes.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
        tapRow(again, 0);
        device.run();
        // Once a track plays, the service takes the saved shuffle and repeat modes.
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());
    }

    @Test
    public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
        goesToTheCurrentTrack(open().get(), device);
    }

    @Test
    public void trackInfoShowsTheBundledTrackAndTheStream() throws Exception {
        ActivityController<? extends Activity> first = open();
        Dialog bundled = trackInfo(first.get(), 0);
        assertEquals("Track 1", ((TextView) bundled.findViewById(R.id.title_text)).getText().toString());
        assertEquals("A bundled track", ((TextView) bundled.findViewById(R.id.description_text)).getText().toString());
        bundled.dismiss();
        first.pause().stop().destroy();

        // A new visit: Robolectric prepares a managed dialog only when it first makes it.
        Dialog stream = trackInfo(open().get(), 2);
        assertEquals("Live stream" + SEP + SEP + "Sample Song",
                ((TextView) stream.findViewById(R.id.title_text)).getText().toString());
        // Only one field of the stream's status page is checked here.
        assertTrue(((TextView) stream.findViewById(R.id.shoutcast_text)).getText().toString()
                .contains("Peak listeners: 12"));
    }

    @Test
    public void unreadableRemoteFileOpensTheInfoDialogWithItsTitleAndDescription() throws Exception {
        unreadableRemoteFileShowsItsTitleAndDescription(open().get(), device);
    }

    @Test
    public void cachedTrackPlaysFromItsFileUntilDeleted() throws Exception {
        Activity screen = open().get();
        AudioCacheService cache = device.cacheService;
        cache.download(REMOTE, false, false);
        device.run();
        assertTrue(cache.isCached(REMOTE));
        // From here on, the cached track can be played only from its file.
        device.stopServer();

        tapRow(screen, 1);
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertFalse(device.audioService.isStreaming());

        // The same DELETE action that AudioCacheServiceTest sends, built here with the full names.
        Intent delete = new Intent("com.valneren.audiobible.holybible.hyby.AudioCache.action.DELETE", null,
                device.app, AudioCacheService.class);
        delete.putExtra("com.valneren.audiobible.holybible.hyby.extra.FROM_URI", REMOTE);
        device.app.startService(delete);
        device.run();
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
    }

    @Test
    public void feedIsExpandedSavedAndReloaded() throws Exception {
        ActivityController<? extends Activity> first = open();
        assertEquals(5, rows(first.get()).getAdapter().getCount());
        first.pause().stop().destroy();
        // Draining started work lets the screen's list, episodes included, be saved.
        device.run();
        // Without the server the feed can't be read again: only the saved list has its episodes.
        device.stopServer();
        // With the server stopped, all five rows come from the saved list.
        assertEquals(5, rows(open().get()).getAdapter().getCount());
    }

    @Test
    public void savedFileThatIsNoListIsRebuiltFromTheArraysAndFeed() throws Exception {
        open().pause().stop().destroy();
        device.run();
        File saved = new File(device.app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json");
        // The saved playlist file now holds text that is not a list.
        Files.write(saved.toPath(), "not a saved list".getBytes("UTF-8"));
        assertEquals(5, rows(open().get()).getAdapter().getCount());
        // The manager said why it loaded nothing: the file is no list, and the load is over.
        String why = null;
        // The loop keeps the status of the last PLAYLIST_NOT_LOADED broadcast.
        for (Intent broadcast : shadowOf(device.app).getBroadcastIntents()) {
            if (broadcast.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                why = broadcast.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS");
            }
        }
        assertEquals("ERROR_LOADING", why);
    }

    @Test
    public void bundledTrackBecomesTheRingtoneAndIsShared() throws Exception {
        // Allowing the write-settings operation and granting external storage write lets the
        // ringtone entry do its work.
        AppOpsManager appOps = (AppOpsManager) device.app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OP_WRITE_SETTINGS, android.os.Process.myUid(),
                device.app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(device.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Activity screen = open().get();
        pick(screen, 0, R.string.audio_context_menu_ringtone);
        device.run();
        // Some ringtone is set after the pick, though the check does not say which.
        assertNotNull(RingtoneManager.getActualDefaultRingtoneUri(device.app, RingtoneManager.TYPE_RINGTONE));

        pick(screen, 0, R.string.audio_context_menu_share);
        // Sharing starts an ACTION_SEND activity whose text names the track.
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("Listening to Track 1", share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
