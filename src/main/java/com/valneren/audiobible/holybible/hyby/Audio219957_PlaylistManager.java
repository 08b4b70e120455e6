/*
 * Loads, expands and saves a playlist on the IntentService worker thread in response to LOAD,
 * EXPAND, SAVE and CANCEL action intents. onHandleIntent dispatches each action: loading goes
 * through loadPlaylist, expanding builds a new playlist from the static current playlist plus four
 * string-array resources, and saving goes through savePlaylist. Every step records a
 * PlaylistStatus both in the volatile field and in private SharedPreferences via setStatus, so the
 * static getStatus, isLoading, isSaving and isExpanding helpers can read progress from other
 * components. Outcomes are reported by broadcasts carrying the filename, playlist id or status
 * name as extras. CANCEL is acted on in onStartCommand, which flags the service and the active
 * loader or expander, then stops the service.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219957_PlaylistManager extends IntentService {

    /**
     * Process-wide playlist shared across instances: a successful LOAD or EXPAND replaces it, and
     * EXPAND and SAVE read it, so those two end in an error status unless a playlist was loaded or
     * set first.
     */
    private static Playlist currentPlaylist;

    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read these while
     * onHandleIntent writes them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistLoader;
    private volatile Playlist.PlaylistBuilder playlistExpander;

    /**
     * Mirror of the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast read it for their STATUS extra.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Only ever set to true, by CANCEL in onStartCommand; once set, every later LOAD and EXPAND
     * handled by this instance ends as cancelled.
     */
    private volatile boolean cancelled;

    public Audio219957_PlaylistManager() {
        super("Audio219957_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns null when the file is missing, unreadable, too old, or the loader is already
     * failed or cancelled. A maxAgeMs of 0 or less disables the age check. Example: with
     * maxAgeMs 86400000 and a file modified two hours ago, fileAge is 7200000 and the playlist is
     * FRESH. A modification time in the future gives a negative age, which is STALE.
     */
    private Playlist loadPlaylist(String playlistFilename, long maxAgeMs) {
        Playlist playlist = null;

        // A fresh loader per call replaces the previous one, so a CANCEL or onDestroy reaches only
        // the loader currently in use.
        playlistLoader = new Playlist.PlaylistFile();
        if (playlistLoader != null) {
            try {
                // The time is taken before reading, so the file's age is measured from when the
                // load started, not from when it finished.
                long now = System.currentTimeMillis();

                playlistLoader.load(this, playlistFilename);

                // When the loader is cancelled, nothing is read and the status is left as the
                // caller set it; a failed loader sets ERROR_LOADING.
                if (!playlistLoader.hasFailed() && !playlistLoader.isCancelled()) {
                    // The age uses the timestamp the loader carries after load rather than the
                    // file system's own modification time.
                    long fileAge = now - playlistLoader.timestamp;

                    if ((maxAgeMs <= 0L) || ((fileAge >= 0L) && (fileAge <= maxAgeMs))) {
                        playlist = playlistLoader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);

                    } else {
                        // Playlist is old or otherwise out-of-date ...
                        PlaylistStatus stale = PlaylistStatus.STALE;
                        setStatus(stale);
                    }

                } else if (!playlistLoader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }

            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }

        return playlist;

    }

    /**
     * Reads the status from the same preferences file setStatus writes, so any component can query
     * it without binding to the service. Returns UNKNOWN when nothing is stored, and Enum.valueOf
     * throws IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        final SharedPreferences preferences = contextWrapper.getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager", Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains("STATUS")) {
            String statusStr = preferences.getString("STATUS",
                    PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusStr);
        }

        return status;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist, or a null or empty filename, goes straight to ERROR_SAVING with an error
     * broadcast. On success it broadcasts PLAYLIST_SAVED with the filename and returns early,
     * skipping the error path; an IOException falls through to that path.
     */
    private void savePlaylist(Playlist playlist, String playlistFilename) {
        if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
            // Set before the write, so onDestroy sees SAVING and leaves this loader uncancelled
            // while the file is written.
            setStatus(PlaylistStatus.SAVING);

            playlistLoader = new Playlist.PlaylistFile(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, playlistFilename);
                setStatus(PlaylistStatus.SAVED);

                Intent intent = new Intent();
                intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_SAVED");
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistFilename);
                sendBroadcast(intent);

                return;

            } catch (IOException e) {
                e.printStackTrace();
            }

        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(playlistFilename, null);

    }

    /**
     * commit writes synchronously, so a getStatus call from another component sees the new value
     * as soon as this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;

        final SharedPreferences preferences = this.getSharedPreferences(
                "com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager", Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", status.name());
                editor.commit();
            }

        }

    }

    /**
     * The STATUS extra holds whatever status is current at the time of the call, so every caller
     * sets the matching error status first.
     */
    private void broadcastError(String playlistFilename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
        if (playlistFilename != null) {
            intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        this.sendBroadcast(intent);

    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus myStatus = getStatus(contextWrapper);
        return (myStatus == PlaylistStatus.EXPANDING);
    }

    /**
     * EXPANDING counts as loading here.
     */
    static boolean isLoading(ContextWrapper contextWrapper) {
        PlaylistStatus myStatus = getStatus(contextWrapper);
        return ((myStatus == PlaylistStatus.LOADING) || (myStatus == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING also counts as saving, so during an expansion both isLoading and isSaving return
     * true.
     */
    static boolean isSaving(ContextWrapper contextWrapper) {
        PlaylistStatus myStatus = getStatus(contextWrapper);
        return ((myStatus == PlaylistStatus.SAVING) || (myStatus == PlaylistStatus.EXPANDING));
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * A save in progress is allowed to finish. Otherwise a pending or running loader is marked
     * cancelled, and a pending or running expander is cancelled.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING) {
            if ((playlistLoader != null)
                    && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }

        if (playlistExpander != null) {
            if (playlistExpander.isPending() || playlistExpander.isRunning()) {
                playlistExpander.cancel();
            }

        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String action;
        String playlistFilename;
        long maxAgeMs;
        int filesResId;
        int titlesResId;
        int descriptionsResId;
        int trackTypesResId;

        // IntentService queues intents and handles them one at a time, so no two actions in one
        // instance overlap here.
        if (intent != null) {
            action = intent.getAction();

            if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                playlistFilename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                // Defaults to one day
                maxAgeMs = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
                        86400000L);

                // A missing or empty filename skips loading and reports ERROR_LOADING with an
                // error broadcast.
                if ((playlistFilename != null) && !"".equals(playlistFilename)) {
                    Playlist playlist = loadPlaylist(playlistFilename, maxAgeMs);
                    // Cancellation is checked after the load and wins over its result: even a
                    // loaded playlist is dropped, and CANCELLED_LOADING is broadcast.
                    if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
                            || ((playlistExpander != null) && playlistExpander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(playlistFilename, null);

                        return;
                    }

                    // The current playlist is set before the broadcast goes out, so receivers that
                    // call getCurrentPlaylist get the new one.
                    if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                                    playlistFilename);
                            this.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is STALE, NOT_FOUND or ERROR_LOADING, and tells receivers
                        // why nothing loaded.
                        broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
                        broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
                                playlistFilename);
                        this.sendBroadcast(broadcastIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(playlistFilename, null);
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);

                // Expansion starts from the current playlist; if none is set, the final else
                // reports ERROR_EXPANDING with no id.
                Playlist triviaPlaylist = getCurrentPlaylist();
                if (triviaPlaylist != null) {
                    String playlistId = triviaPlaylist.id;
                    // Each resource id defaults to 0, which names no resource, so getStringArray
                    // below fails unless the caller supplies all four ids.
                    filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
                    titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
                            0);
                    descriptionsResId = intent.getIntExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    trackTypesResId = intent.getIntExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    playlistFilename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                    // Only an empty filename turns saving off here; a null filename with the flag
                    // set still reaches savePlaylist, which rejects it with ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename)
                            && intent.getBooleanExtra(
                            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Playlist expandedPlaylist = null;

                    // A cancel that arrived before this point skips building and reports
                    // CANCELLED_EXPANDING with the source playlist's id.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, triviaPlaylist.id);

                    } else if (triviaPlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder takes the id and name from the source playlist; its
                            // other metadata is copied next, and the tracks come from the four
                            // parallel arrays.
                            playlistExpander = new Playlist.PlaylistBuilder(triviaPlaylist.id,
                                    triviaPlaylist.name);

                            if (playlistExpander != null) {
                                String[] filesArray = resources.getStringArray(filesResId);
                                String[] titlesArray = resources.getStringArray(titlesResId);
                                String[] descriptionsArray = resources
                                        .getStringArray(descriptionsResId);
                                String[] trackTypesArray = resources
                                        .getStringArray(trackTypesResId);

                                playlistExpander.author = triviaPlaylist.author;
                                playlistExpander.description = triviaPlaylist.description;
                                playlistExpander.title = triviaPlaylist.title;
                                playlistExpander.category = triviaPlaylist.category;

                                expandedPlaylist = playlistExpander.addTracks(filesArray, titlesArray,
                                        descriptionsArray, trackTypesArray).build();
                            }
                        }

                    }

                    // As with loading, a cancelled expander wins over any built result, and
                    // CANCELLED_EXPANDING is reported even if a playlist was produced.
                    if ((playlistExpander != null) && playlistExpander.isCancelled()) {
                        // Cancelled
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (expandedPlaylist != null) {
                        // All is well...
                        setStatus(PlaylistStatus.EXPANDED);

                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent
                                    .setAction("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID",
                                    expandedPlaylist.id);
                            this.sendBroadcast(broadcastIntent);
                        }

                        // The save runs only after EXPANDED has been broadcast; its own SAVING,
                        // then SAVED or ERROR_SAVING, status replaces EXPANDED.
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, playlistFilename);
                        }
                    } else {
                        // Misc error
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);

                }

            } else if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.SAVE".equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                Playlist playlist = getCurrentPlaylist();
                playlistFilename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                savePlaylist(playlist, playlistFilename);

            } else if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
            }

        }

    }

    /**
     * This runs on the main thread when the intent arrives, before it is queued, so a CANCEL takes
     * effect while a LOAD or EXPAND is still running on the worker. The intent is still passed to
     * super, so it is later queued and ignored in onHandleIntent.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio219957.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                // Stopping ends the service once the current intent finishes, and onDestroy then
                // cancels anything still pending.
                stopSelf();
            }

        }

        return super.onStartCommand(intent, flags, startId);

    }

}
