/*
 * Robolectric tests of the track info dialog on the Audio219797 screen, which each test opens from
 * launcher row 0 through the Device rule. trackInfo builds a row's view from the adapter, fills a
 * context menu from it, checks that the item whose id equals the row is the track info entry, and
 * passes it to the screen. It returns the dialog only when an info dialog is showing, and null
 * when the screen showed a toast instead. The tests cover a bundled track, a remote track, a live
 * stream, a remote file that can't be read, and a bundled asset that is missing.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import java.io.File;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The track info dialog of Audio219797, from the context menu, for each kind of track.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio219797TrackInfoTest {

    /**
     * Expected multi-line texts are built from the platform separator, so they match what the
     * dialog shows whatever line ending the host uses.
     */
    private static final String SEP = System.getProperty("line.separator");

    /**
     * A new Device per test starts the content server in before and stops it in after, so each
     * test gets its own server and its own started services.
     */
    @Rule
    public final Device device = new Device();

    /** Picks "track info" in a row's context menu and returns the info dialog, if one opened. */
    private static Dialog trackInfo(Audio219797 screen, int row) {
        // The recycler container's first child is taken to be the list, so the cast fails if the
        // layout puts anything else there first.
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        // With a null convertView the adapter builds a fresh row view that is not attached to the
        // list, and only its context menu is used.
        View view = list.getAdapter().getView(row, null, list);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        view.createContextMenu(menu);
        // The menu item's id is the row position, so row 2 looks up id 2, and the title check
        // below confirms it is the track info entry.
        MenuItem info = menu.findItem(row);
        assertEquals(screen.getString(R.string.audio_context_menu_track_info), info.getTitle().toString());
        screen.onContextItemSelected(info);
        // Lets the main looper run what the menu choice posted, such as showing the dialog, before
        // the latest dialog is read.
        Device.idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog may be an earlier one; requiring a title_text view and a showing
        // dialog tells the info dialog apart, and null stands for no dialog opened.
        return (dialog.findViewById(R.id.title_text) != null) && dialog.isShowing() ? dialog : null;
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static boolean shown(Dialog dialog, int id) {
        return dialog.findViewById(id).getVisibility() == View.VISIBLE;
    }

    @Test
    public void bundledAndRemoteTracksShowTheirTitleAndDescription() throws Exception {
        // Row 0 of the launcher is the Audio219797 section.
        ActivityController<Audio219797> first = device.open(Audio219797.class, 0);
        Dialog bundled = trackInfo(first.get(), 0);
        assertEquals("Track 1", text(bundled, R.id.title_text));
        assertEquals("A bundled track", text(bundled, R.id.description_text));
        // A bundled track has no tag section and no stream status.
        assertFalse(shown(bundled, R.id.artist_heading));
        assertFalse(shown(bundled, R.id.shoutcast_text));
        bundled.dismiss();
        // The first screen is torn down so that the second visit builds its dialog from scratch.
        first.pause().stop().destroy();

        // A new visit: Robolectric prepares a managed dialog only when it first makes it.
        Dialog remote = trackInfo(device.open(Audio219797.class, 0).get(), 1);
        assertEquals("Remote track", text(remote, R.id.title_text));
        assertEquals("A track on the content server", text(remote, R.id.description_text));
        assertFalse(shown(remote, R.id.year_heading));
    }

    @Test
    public void unreadableRemoteFileOpensTheInfoDialogWithItsTitleAndDescription() throws Exception {
        ScreensTest.unreadableRemoteFileShowsItsTitleAndDescription(device.open(Audio219797.class, 0).get(), device);
    }

    @Test
    public void liveStreamShowsItsStatusPage() throws Exception {
        Audio219797 screen = device.open(Audio219797.class, 0).get();
        Dialog stream = trackInfo(screen, 2);
        // The stream title shows the stream's name, a blank line, then the song now playing.
        assertEquals("Live stream" + SEP + SEP + "Sample Song", text(stream, R.id.title_text));
        assertTrue(shown(stream, R.id.shoutcast_heading));
        // The status page's fields come one per line, in this order.
        assertEquals("Stream is online" + SEP + "Listeners: 5 (4 unique)" + SEP + "Peak listeners: 12" + SEP
                + "Max listeners: 100" + SEP + "Bitrate: 128 kbps", text(stream, R.id.shoutcast_text));
    }

    @Test
    public void unreadableAssetShowsTheToastAndNoDialog() throws Exception {
        ActivityController<Audio219797> first = device.open(Audio219797.class, 0);
        // Destroying the screen and draining started work leaves the saved playlist file on disk
        // for the edit below.
        first.pause().stop().destroy();
        device.run();
        // The saved list now names a bundled track that the app doesn't have.
        File saved = new File(device.app.getFilesDir(), "Audio219797_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Only the first track's uri changes, so row 0 now points at an asset that does not exist.
        json.getJSONArray("tracks").getJSONObject(0).put("uri", "missing.ogg");
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));

        Audio219797 screen = device.open(Audio219797.class, 0).get();
        // No info dialog opens for the missing asset; the failure toast is shown instead.
        assertEquals(null, trackInfo(screen, 0));
        assertEquals(screen.getString(R.string.failed_to_get_track_info), ShadowToast.getTextOfLatestToast());
    }
}
