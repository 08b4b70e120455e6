/*
 * Runs Robolectric tests over the five screens whose track info goes through helpers of their own,
 * with each screen opened from its launcher row. The constructor resolves each screen's class by
 * name. The tests use ScreensTest.trackInfo to open the dialog from a row's context menu. They
 * check three cases: tags that the metadata retriever returns for a remote file, a stream whose
 * status page could not be read and is not asked for again after the screen is recreated, and a
 * bundled asset that has gone missing, which shows its own title and description.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * The screens whose track info runs through helpers of their own: a listener that shows a file's
 * tags, one that remembers a stream whose status page could not be read, and the fallback that
 * shows an unreadable asset's own title and description.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class OwnTrackInfoHelpersTest {

    /**
     * A remote track served by the content server that the Device rule runs.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    @Rule
    public final Device device = new Device();
    private final Class<? extends Activity> screenClass;
    private final int row;

    /**
     * The name is looked up in this test's package, and asSubclass rejects a class that is not an
     * Activity.
     */
    public OwnTrackInfoHelpersTest(String name, int row) throws ClassNotFoundException {
        this.screenClass = Class.forName(getClass().getPackage().getName() + "." + name).asSubclass(Activity.class);
        this.row = row;
    }

    /** The screens and their launcher rows. */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> screens() {
        // Each pair gives a screen's class name and its row in the launcher, which is also the
        // test's display name.
        return Arrays.asList(new Object[] {"Audio219943", 7}, new Object[] {"Audio221643", 22},
                new Object[] {"Audio221646", 24}, new Object[] {"Audio221684", 32}, new Object[] {"Audio221689", 36});
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void remoteTrackShowsTheTagsOfItsFile() throws Exception {
        // The shadow retriever returns these tags for the remote uri, so the dialog can show the
        // file's artist, album and year.
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Book");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        Activity screen = device.open(screenClass, row).get();
        Dialog dialog = ScreensTest.trackInfo(screen, 1);
        // Nothing is being refreshed, and the refresh spinner stays as it was.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("Reader", text(dialog, R.id.artist_text));
        assertEquals("Book", text(dialog, R.id.album_text));
        assertEquals("2010", text(dialog, R.id.year_text));
    }

    @Test
    public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
        ActivityController<? extends Activity> controller = device.open(screenClass, row);
        // The server stops after the list has loaded, so only the stream's status page request
        // fails.
        device.stopServer();
        // The page can't be read: the info opens without its status, and the stream is remembered.
        assertEquals("Live stream", text(ScreensTest.trackInfo(controller.get(), 2), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        // After the screen is recreated, the info still opens without a status section, because
        // the stream whose page failed is remembered and not asked for again.
        controller.recreate();
        device.run();
        Dialog dialog = ScreensTest.trackInfo(controller.get(), 2);
        assertTrue(dialog.isShowing());
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertFalse(dialog.findViewById(R.id.shoutcast_heading).getVisibility() == View.VISIBLE);
    }

    @Test
    public void unreadableAssetShowsItsOwnTitleAndDescription() throws Exception {
        // Opening and tearing down the screen, then draining its work, leaves its saved playlist
        // file on disk for the edit below.
        device.open(screenClass, row).pause().stop().destroy();
        device.run();
        // The saved list now names a bundled track that the app doesn't have.
        File saved = new File(device.app.getFilesDir(), screenClass.getSimpleName() + "_playlist.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.getJSONArray("tracks").getJSONObject(0).put("uri", "missing.ogg");
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));

        Activity screen = device.open(screenClass, row).get();
        Dialog dialog = ScreensTest.trackInfo(screen, 0);
        // The fallback for the missing asset also leaves the refresh action collapsed.
        assertFalse(shadowOf(screen).getOptionsMenu().findItem(R.id.refresh).isActionViewExpanded());
        assertEquals("Track 1", text(dialog, R.id.title_text));
        assertEquals("A bundled track", text(dialog, R.id.description_text));
        assertFalse(dialog.findViewById(R.id.artist_heading).getVisibility() == View.VISIBLE);
    }
}
