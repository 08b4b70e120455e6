/*
 * Robolectric tests of the offline cache, which drive the Device rule's single AudioCacheService
 * instance either by direct calls or by intents that send queues and Device.run delivers.
 * Downloads run through FileDownloader workers that Device.run hands each queued intent to.
 * cacheBroadcasts reads back the cache's broadcasts to check each step. The tests cover the screen
 * binding and syncing the cache, downloading, refusing a non-audio page, cancelling, deleting,
 * saving and reloading states across a new service, and offline playback from a kept file.
 */
package com.valneren.audiobible.holybible.hyby;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/**
 * The offline cache: AudioCacheService with its downloader, saver and loader, and the screen
 * that binds it.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Every cache action, broadcast and extra name starts with this package prefix.
     */
    private static final String PREFIX = "com.valneren.audiobible.holybible.hyby.";
    /**
     * A remote track served by the content server that the Device rule runs for each test.
     */
    private static final String REMOTE = "http://localhost:8765/audio/remote1.ogg";

    @Rule
    public final Device device = new Device();

    /**
     * startService only queues the intent, and device.run then delivers it to the rule's
     * cacheService and runs every worker it starts, so each step is finished when send returns.
     */
    private void send(String action, String uri) throws Exception {
        Intent intent = new Intent(PREFIX + "AudioCache.action." + action, null, device.app, AudioCacheService.class);
        intent.putExtra(PREFIX + "extra.FROM_URI", uri);
        device.app.startService(intent);
        device.run();
    }

    /**
     * Collects every cache broadcast sent so far in the test, in order and with repeats, with the
     * prefix removed; for example "…AudioCache.broadcast.DOWNLOADED" becomes "DOWNLOADED". Because
     * the list keeps growing, later checks use contains.
     */
    private List<String> cacheBroadcasts() {
        List<String> actions = new ArrayList<String>();
        for (Intent broadcast : shadowOf(device.app).getBroadcastIntents()) {
            if (broadcast.getAction().startsWith(PREFIX + "AudioCache.broadcast.")) {
                actions.add(broadcast.getAction().substring((PREFIX + "AudioCache.broadcast.").length()));
            }
        }
        return actions;
    }

    @Test
    public void screenBindsTheCacheAndSyncsEachRow() throws Exception {
        ActivityController<Audio219797> first = device.open(Audio219797.class, 0);
        // Opening the screen binds the cache, which reports LOADED.
        assertTrue(cacheBroadcasts().contains("LOADED"));
        AudioCacheService cache = device.cacheService;
        cache.download(REMOTE, false, false);
        device.run();
        assertTrue(cache.isCached(REMOTE));
        ListView list = (ListView) ((ViewGroup) first.get().findViewById(R.id.recycler)).getChildAt(0);
        // Tapping row 1, the remote track, plays it while it is cached.
        list.getAdapter().getView(1, null, list).performClick();
        device.run();
        // Stopping the screen, and restarting it after the file is deleted, makes the screen sync
        // its rows with the cache again.
        first.pause().stop();

        // The kept file went away: the next sync clears its mark, and the row it plays is PLAYING.
        new File(cache.getFilePath(REMOTE)).delete();
        // On restart the screen syncs its rows with the cache, which finds the file gone.
        first.restart();
        device.run();
        assertFalse(cache.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.PLAYING, cache.getItemState(REMOTE));
    }

    @Test
    public void downloadKeepsTheFileOnceAndRefusesAPage() throws Exception {
        send("DOWNLOAD", REMOTE);
        AudioCacheService cache = device.cacheService;
        File kept = new File(cache.getFilePath(REMOTE));
        assertTrue(kept.isFile());
        // The kept file sits directly in the cache directory.
        assertEquals(kept.getParentFile().getPath(), cache.getCacheDirectory());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItemState(REMOTE));
        assertTrue(cacheBroadcasts().contains("DOWNLOADING"));
        assertTrue(cacheBroadcasts().contains("DOWNLOADED"));

        // A second download of a cached uri reports ALREADY_IN_CACHE instead of fetching the file
        // again.
        send("DOWNLOAD", REMOTE);
        assertTrue(cacheBroadcasts().contains("ALREADY_IN_CACHE"));

        // The content server serves this as text/html, which the downloader refuses by content
        // type.
        String page = "http://localhost:8765/page.html";
        send("DOWNLOAD", page);
        assertEquals(CacheItem.CacheState.ERROR, cache.getItemState(page));
        // The error is the most recent broadcast, and it carries the uri and the reason.
        Intent error = shadowOf(device.app).getBroadcastIntents().get(shadowOf(device.app).getBroadcastIntents().size() - 1);
        assertEquals(PREFIX + "AudioCache.broadcast.ERROR", error.getAction());
        assertEquals(page, error.getStringExtra(PREFIX + "extra.FILE"));
        assertEquals("Refused content type text/html", error.getStringExtra(PREFIX + "extra.ERROR_MESSAGE"));
        // A refused download leaves no file behind.
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsADownloadAndDeleteRemovesTheFile() throws Exception {
        AudioCacheService cache = device.cacheService;
        cache.download(REMOTE, false, false);
        Intent cancel = new Intent(PREFIX + "FileDownloader.action.CANCEL", null, device.app, FileDownloader.class);
        cancel.putExtra(PREFIX + "extra.FROM_URI", REMOTE);
        // The cancel comes while the download waits in the queue, so its own turn comes after.
        FileDownloader downloader = Robolectric.buildService(FileDownloader.class, cancel).create().get();
        Looper worker = Device.workerLooper(downloader);
        // Pausing the worker looper holds back the cancel's queued turn, while onStartCommand
        // still marks the cancel at once.
        shadowOf(worker).pause();
        downloader.onStartCommand(cancel, 0, 1);
        // device.run hands the queued download to its worker after the cancel is marked, and the
        // download ends CANCELLED with no file.
        device.run();
        // Now the held-back cancel takes its own turn, after the download.
        shadowOf(worker).idle();
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItemState(REMOTE));
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());

        send("DOWNLOAD", REMOTE);
        assertTrue(cache.isCached(REMOTE));
        // A cancel that comes too late leaves the next download of the track alone.
        device.app.startService(cancel);
        device.run();
        send("DELETE", REMOTE);
        assertFalse(cache.isCached(REMOTE));
        assertFalse(new File(cache.getFilePath(REMOTE)).exists());
        assertTrue(cacheBroadcasts().contains("DELETED"));
        // Downloading again after the delete works, so the late cancel left no mark on the track.
        send("DOWNLOAD", REMOTE);
        assertTrue(cache.isCached(REMOTE));
    }

    @Test
    public void savedStatesSurviveARestartOfTheService() throws Exception {
        send("DOWNLOAD", REMOTE);
        // SAVE_CACHE writes the current states to the file named in the FILENAME extra.
        Intent save = new Intent(PREFIX + "AudioCache.action.SAVE_CACHE", null, device.app, AudioCacheService.class);
        save.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
        device.app.startService(save);
        device.run();
        device.cacheService.onDestroy();

        // A new instance built outside the rule starts with nothing cached, so any state it
        // reports afterward comes from the saved file.
        AudioCacheService restarted = Robolectric.buildService(AudioCacheService.class).create().get();
        assertFalse(restarted.isCached(REMOTE));
        Intent load = new Intent(PREFIX + "AudioCache.action.LOAD_CACHE", null, device.app, AudioCacheService.class);
        load.putExtra(PREFIX + "extra.FILENAME", "test_cache.dat");
        // onStartCommand is called directly because Device.run would hand the intent to the rule's
        // old instance instead.
        restarted.onStartCommand(load, 0, 1);
        device.run();
        assertTrue(restarted.isCached(REMOTE));
        assertEquals(CacheItem.CacheState.DOWNLOADED, restarted.getItemState(REMOTE));
    }

    @Test
    public void cachedTrackPlaysFromItsFile() throws Exception {
        Audio219797 screen = device.open(Audio219797.class, 0).get();
        device.cacheService.download(REMOTE, false, false);
        device.run();
        // With the server stopped, playback can only come from the kept file.
        device.stopServer();

        ListView list = (ListView) ((ViewGroup) screen.findViewById(R.id.recycler)).getChildAt(0);
        list.getAdapter().getView(1, null, list).performClick();
        device.run();
        assertEquals(AudioService.PlaybackState.Playing, device.audioService.getState());
        assertEquals(REMOTE, device.audioService.getCurrentItem().uri);
        // The service plays a local file, not a stream.
        assertFalse(device.audioService.isStreaming());
    }
}
