/*
 * Robolectric tests of the Audio219797 screen working with the player. They check the list it
 * shows; play, pause, seek, skip and stop through the AudioService that the Device rule holds; and
 * that a new visit follows playback which went on without the screen. They also check that shuffle
 * and repeat survive between visits, and that a reloaded list with shuffle on plays in the
 * shuffled order. The helpers read the list, a text or a visibility by view id and tap a row.
 * Going to the current track is checked by a shared ScreensTest routine.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio219797Test {

    @Rule
    public final Device device = new Device();

    /**
     * The R.id.recycler container holds the ListView as its first child.
     */
    private static ListView rows(Audio219797 screen) {
        return (ListView) ((android.view.ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
    }

    private static String text(Audio219797 screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static boolean shown(Audio219797 screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /**
     * Builds a fresh view for the row and clicks it, as a tap on that row would.
     */
    private static void tapRow(Audio219797 screen, int row) {
        ListView list = rows(screen);
        list.getAdapter().getView(row, null, list).performClick();
    }

    @Test
    public void sectionShowsTitleTracksAndControls() throws Exception {
        Audio219797 screen = device.open(Audio219797.class, 0).get();
        assertEquals("Audio 219797", screen.getTitle().toString());
        // The bundled, remote and live tracks, then the feed's two episodes.
        ListView list = rows(screen);
        // Rows 0 to 2 are the bundled, remote and live tracks; rows 3 and 4 are the feed's
        // episodes.
        assertEquals(5, list.getAdapter().getCount());
        TextView first = (TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.row_title);
        assertEquals("Track 1", first.getText().toString());
        TextView episode = (TextView) list.getAdapter().getView(4, null, list).findViewById(R.id.row_title);
        assertEquals("Episode 2", episode.getText().toString());
        assertTrue(shown(screen, R.id.play));
        assertTrue(shown(screen, R.id.seekbar));
    }

    @Test
    public void playsPausesSeeksAndSkipsThroughTheService() throws Exception {
        Audio219797 screen = device.open(Audio219797.class, 0).get();
        AudioService service = device.audioService;

        tapRow(screen, 0);
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals("Track 1", text(screen, R.id.track_title));
        // A total of "1:00" is 60000 ms: 60 seconds, no hours, one minute and 00 seconds.
        assertEquals("1:00", text(screen, R.id.time_total));
        assertTrue(shown(screen, R.id.pause));
        assertFalse(shown(screen, R.id.play));

        screen.findViewById(R.id.pause).performClick();
        device.run();
        assertEquals(AudioService.PlaybackState.Paused, service.getState());
        assertTrue(shown(screen, R.id.play));
        // The elapsed time blinks while paused.
        int before = screen.findViewById(R.id.time_current).getVisibility();
        Device.idleFor(1000);
        assertNotEquals(before, screen.findViewById(R.id.time_current).getVisibility());

        screen.findViewById(R.id.play).performClick();
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, service.getState());
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
        // fromUser is true, as for a drag; 30000 ms shows as "0:30".
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        device.run();
        assertEquals("0:30", text(screen, R.id.time_current));
        // At least 30000 rather than exactly that, because playback goes on after the seek.
        assertTrue(service.getPosition() >= 30000);

        // Next moves from row 0 to row 1, the remote track served by the local test server, which
        // the player streams.
        screen.findViewById(R.id.next).performClick();
        device.run();
        assertEquals("Remote track", text(screen, R.id.track_title));
        assertEquals("http://localhost:8765/audio/remote1.ogg", service.getCurrentItem().uri);
        assertTrue(service.isStreaming());

        screen.findViewById(R.id.prev).performClick();
        device.run();
        assertEquals("Track 1", text(screen, R.id.track_title));

        // After stop, the elapsed time returns to zero and play is offered again.
        shadowOf(screen).clickMenuItem(R.id.stop);
        device.run();
        assertEquals(AudioService.PlaybackState.Stopped, service.getState());
        assertEquals("0:00", text(screen, R.id.time_current));
        assertTrue(shown(screen, R.id.play));
    }

    @Test
    public void screenFollowsThePlayerAfterComingBack() throws Exception {
        ActivityController<Audio219797> controller = device.open(Audio219797.class, 0);
        // Row 1, the remote track, keeps playing after this screen is destroyed.
        tapRow(controller.get(), 1);
        device.run();
        controller.pause().stop().destroy();

        // Playback goes on without the screen; a new visit shows it.
        Audio219797 screen = device.open(Audio219797.class, 0).get();
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertEquals("Remote track", text(screen, R.id.track_title));
        assertTrue(shown(screen, R.id.pause));
    }

    @Test
    public void shuffleAndRepeatAreKeptBetweenVisits() throws Exception {
        ActivityController<Audio219797> controller = device.open(Audio219797.class, 0);
        Audio219797 screen = controller.get();
        // The first tap on the shuffle indicator turns shuffle on; the first tap on repeat repeats
        // the current song, and the menu then switches to repeating all.
        screen.findViewById(R.id.indicator_shuffle).performClick();
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        screen.findViewById(R.id.indicator_repeat).performClick();
        assertEquals(screen.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        shadowOf(screen).clickMenuItem(R.id.repeat_mode_all);
        controller.pause().stop().destroy();

        Audio219797 again = device.open(Audio219797.class, 0).get();
        android.view.Menu menu = shadowOf(again).getOptionsMenu();
        // The menu is prepared again so that its check marks show the modes that were kept.
        again.onPrepareOptionsMenu(menu);
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());

        // Tapping a track hands the list to the player with these modes.
        tapRow(again, 0);
        device.run();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, device.audioService.getShuffleMode());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, device.audioService.getRepeatMode());
    }

    @Test
    public void aReloadedListWithShuffleOnPlaysInAShuffledOrder() throws Exception {
        // Collections.shuffle draws from a Random that always picks the middle, so the order that
        // a shuffle makes is known beforehand.
        Random middle = new Random() {
            // Always the middle index: a bound of 5 gives 2, and a bound of 2 gives 1.
            @Override
            public int nextInt(int bound) {
                return bound / 2;
            }
        };
        // Collections keeps the Random that shuffle(List) uses in its private static field "r"; it
        // is swapped out here and put back in finally, so other tests shuffle normally.
        Field random = Collections.class.getDeclaredField("r");
        random.setAccessible(true);
        Object before = random.get(null);
        random.set(null, middle);
        try {
            ActivityController<Audio219797> first = device.open(Audio219797.class, 0);
            first.get().findViewById(R.id.indicator_shuffle).performClick();
            first.pause().stop().destroy();

            // The new visit loads the saved list and puts the kept mode on it.
            Audio219797 again = device.open(Audio219797.class, 0).get();
            tapRow(again, 0);
            device.run();
            List<Integer> played = new ArrayList<Integer>();
            played.add(device.audioService.getPlaylist().getCurrentIndex());
            // Five presses of next; an index is added only when it differs from the last one
            // added.
            for (int i = 0; i < 5; i++) {
                again.findViewById(R.id.next).performClick();
                device.run();
                int current = device.audioService.getPlaylist().getCurrentIndex();
                if (current != played.get(played.size() - 1)) {
                    played.add(current);
                }
            }
            List<Integer> order = new ArrayList<Integer>(Arrays.asList(0, 1, 2, 3, 4));
            // From the top down, shuffle swaps position i-1 with nextInt(i): i=5 swaps 4 and 2,
            // i=4 swaps 3 and 2, i=3 swaps 2 and 1, and i=2 swaps 1 with itself, so [0,1,2,3,4]
            // becomes [0,3,1,4,2].
            Collections.shuffle(order, middle);
            // Play starts at the tapped track 0, so the expected indices run from where 0 sits in
            // the shuffled order to its end; here that is [0,3,1,4,2].
            assertEquals(order.subList(order.indexOf(0), order.size()), played);
        } finally {
            random.set(null, before);
        }
    }

    @Test
    public void goToCurrentTrackBringsItsRowIntoView() throws Exception {
        // The check itself is shared with other screens' tests.
        ScreensTest.goesToTheCurrentTrack(device.open(Audio219797.class, 0).get(), device);
    }
}
