/*
 * Robolectric tests of how the Audio219797 screen gets its list, driven through the Device rule.
 * One test builds the list from the feed and saves it, stops the server, and checks that the saved
 * file still gives the full list until its timestamp is two days old, after which the list is
 * rebuilt and saved again. The other test presses the refresh action: once it runs to the end, and
 * once a CANCEL reaches the playlist manager before the manager handles the expand request.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;

import org.json.JSONObject;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The expandable section's list: built from its feed, saved, and loaded again by
 * Audio219797_PlaylistManager.
 */
@RunWith(RobolectricTestRunner.class)
public class Audio219797PlaylistTest {

    /**
     * One day in milliseconds; the test ages the saved file by two of these.
     */
    private static final long DAY_MILLIS = 24 * 60 * 60 * 1000L;

    @Rule
    public final Device device = new Device();

    /**
     * The R.id.recycler container holds the list as its first child; the count is the number of
     * rows the adapter supplies.
     */
    private static int rowCount(Audio219797 screen) {
        return ((ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0)).getAdapter().getCount();
    }

    @Test
    public void savedListLoadsWhileFreshAndIsRebuiltWhenStale() throws Exception {
        // The first visit reads the feed: three tracks plus its two episodes make five rows.
        ActivityController<Audio219797> first = device.open(Audio219797.class, 0);
        assertEquals(5, rowCount(first.get()));
        first.pause().stop().destroy();
        device.run();
        // Without the server the feed can't be read again: only a saved list has its episodes.
        device.stopServer();

        // With the server gone, five rows can only come from the saved file.
        ActivityController<Audio219797> fresh = device.open(Audio219797.class, 0);
        assertEquals(5, rowCount(fresh.get()));
        fresh.pause().stop().destroy();
        device.run();

        // Two days later: the saved list is older than the one day that the screen accepts.
        File saved = new File(device.app.getFilesDir(), "Audio219797_playlist.json");
        // The timestamp is moved back in the file itself, so the screen reads a list saved two
        // days ago.
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        json.put("timestamp", json.getLong("timestamp") - 2 * DAY_MILLIS);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        Audio219797 stale = device.open(Audio219797.class, 0).get();
        // The rebuilt list has only the three tracks, because the feed's episodes cannot be
        // fetched without the server, and the manager reports that it saved that list.
        assertEquals(3, rowCount(stale));
        assertEquals(PlaylistStatus.SAVED, Audio219797_PlaylistManager.getStatus(stale));
    }

    @Test
    public void refreshActionRebuildsTheListAndCancelStopsIt() throws Exception {
        Audio219797 screen = device.open(Audio219797.class, 0).get();
        // The refresh item's action view stays expanded while the list is being rebuilt.
        MenuItem refresh = shadowOf(screen).getOptionsMenu().findItem(R.id.refresh);

        shadowOf(screen).clickMenuItem(R.id.refresh);
        assertTrue(refresh.isActionViewExpanded());
        device.run();
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, rowCount(screen));

        shadowOf(screen).clickMenuItem(R.id.refresh);
        // The second refresh is taken from the queue of started services so that it can be handled
        // by hand.
        Intent expand = shadowOf(device.app).getNextStartedService();
        // A manager of its own receives CANCEL before the expand request, so the request is
        // handled after a cancel.
        Audio219797_PlaylistManager manager = Robolectric.buildService(Audio219797_PlaylistManager.class).create().get();
        manager.onStartCommand(new Intent("com.valneren.audiobible.holybible.hyby.Audio219797.PlaylistManager.action.CANCEL"), 0, 1);
        // onHandleIntent is protected, so it is reached through reflection.
        Method handle = Audio219797_PlaylistManager.class.getDeclaredMethod("onHandleIntent", Intent.class);
        handle.setAccessible(true);
        handle.invoke(manager, expand);
        Device.idle();
        // Any broadcast whose status extra says CANCELLED_EXPANDING is enough.
        boolean cancelled = false;
        for (Intent broadcast : shadowOf(device.app).getBroadcastIntents()) {
            cancelled |= "CANCELLED_EXPANDING".equals(broadcast.getStringExtra(
                    "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS"));
        }
        assertTrue(cancelled);
        // A cancelled rebuild still collapses the action view and leaves the five rows in place.
        assertFalse(refresh.isActionViewExpanded());
        assertEquals(5, rowCount(screen));
    }
}
