package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;

/**
 * Audio219943's track info runs through its own helpers: TrackInfoLoadListener shows a file's
 * tags, AudioItemDownloadListener remembers a stream whose status page could not be read.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio219943TrackInfoTest {

    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";
    private static final int ROW = 7;

    @Rule
    public final Device device = new Device();

    /** Picks "track info" in a row's context menu; returns the latest dialog. */
    private static Dialog trackInfo(Audio219943 screen, int row) {
        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        list.getAdapter().getView(row, null, list).createContextMenu(menu);
        screen.onContextItemSelected(menu.findItem(row));
        Device.idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    @Test
    public void remoteTrackShowsTheTagsOfItsFile() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reader");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Book");
        ShadowMediaMetadataRetriever.addMetadata(REMOTE, MediaMetadataRetriever.METADATA_KEY_YEAR, "2010");
        Dialog dialog = trackInfo(device.open(Audio219943.class, ROW).get(), 1);
        assertEquals("Remote track", text(dialog, R.id.title_text));
        assertEquals("Reader", text(dialog, R.id.artist_text));
        assertEquals("Book", text(dialog, R.id.album_text));
        assertEquals("2010", text(dialog, R.id.year_text));
    }

    @Test
    public void unreadableStatusPageIsNotAskedForAgain() throws Exception {
        ActivityController<Audio219943> controller = device.open(Audio219943.class, ROW);
        device.stopServer();
        // The page can't be read: no info dialog opens, and the stream is remembered.
        assertNull(trackInfo(controller.get(), 2).findViewById(R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        controller.recreate();
        device.run();
        Dialog dialog = trackInfo(controller.get(), 2);
        assertTrue(dialog.isShowing());
        assertEquals("Live stream", text(dialog, R.id.title_text));
        assertFalse(dialog.findViewById(R.id.shoutcast_heading).getVisibility() == View.VISIBLE);
    }
}
