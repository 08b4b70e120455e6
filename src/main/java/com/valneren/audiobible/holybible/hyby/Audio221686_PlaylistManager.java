/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome by broadcast. A loaded or expanded Playlist is handed over through the
 * static loadedPlaylist field, while the broadcasts carry only a filename, playlist id or status
 * name. Each step records a PlaylistStatus both in the status field and in private
 * SharedPreferences, so static helpers such as isExpanding can check progress without a service
 * instance. Expanding and saving work on whatever playlist is already in loadedPlaylist, so a load
 * or a call to setLoadedPlaylist has to come first. ACTION_CANCEL is handled in onStartCommand on
 * the main thread, where it flags and cancels the tasks in progress.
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

/**
 * An {@link IntentService} that loads, expands and saves the playlist on a
 * separate handler thread and reports the results through broadcasts.
 */
public class Audio221686_PlaylistManager extends IntentService {
    /**
     * Intent actions handled by onHandleIntent; CANCEL is instead acted on in onStartCommand.
     */
    public static final String ACTION_LOAD =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.action.LOAD";
    public static final String ACTION_SAVE =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.action.SAVE";
    public static final String ACTION_EXPAND =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.action.CANCEL";

    /**
     * Broadcast actions, all sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS plus the
     * filename or playlist id when one is known.
     */
    public static final String BROADCAST_ERROR =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

    /**
     * Name of the private preferences file that holds the last status under the STATUS key.
     */
    private static final String EXTRA_SHARED_PREFS = "com.valneren.audiobible.holybible.hyby.Audio221686.PlaylistManager";
    private static final String EXTRA_SHARED_PREFS_STATUS = "STATUS";

    /**
     * Extras read from incoming intents and written to outgoing broadcasts.
     */
    public static final String EXTRA_FILENAME =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
    /**
     * Maximum playlist age. When the extra is absent it is 86400000 ms (24 hours), and zero or a
     * negative value turns the age check off.
     */
    public static final String EXTRA_MAX_AGE_MILLISECS =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_FILES_RES_ID =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";

    /**
     * Hand-off point for the current playlist: set after a successful load or expand and read by
     * expand and save. Being static, it outlives the service instance within the process.
     */
    private static Playlist loadedPlaylist;

    /**
     * Also reused as the save task in savePlaylist. Volatile because the worker thread writes it
     * while onStartCommand and onDestroy read it on the main thread.
     */
    private volatile Playlist.PlaylistFile   loadTask;
    private volatile Playlist.PlaylistBuilder expandTask;
    /**
     * Set only by ACTION_CANCEL in onStartCommand and never cleared here, so once set, every later
     * load or expand in this instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status. broadcastError and the not-loaded broadcast read it, so
     * it has to be set before they run.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio221686_PlaylistManager() {
        super("Audio221686_PlaylistManager");
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    static void setLoadedPlaylist(final Playlist value) {
        loadedPlaylist = value;
    }

    /**
     * Reads back the enum name stored by setStatus; when nothing is stored, the result is UNKNOWN.
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPrefs = context.getSharedPreferences(EXTRA_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs  != null && sharedPrefs.contains(EXTRA_SHARED_PREFS_STATUS)) {
            String status = sharedPrefs.getString(EXTRA_SHARED_PREFS_STATUS, PlaylistStatus.UNKNOWN.name());
            result = PlaylistStatus.valueOf(status);
        }
        return result;
    }

    /**
     * Returns true if the manager is expanding the playlist.
     * @param context The current context.
     */
    static boolean isExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager is loading or expanding the playlist.
     * @param context The current context.
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING ||
               status == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns true if the manager is saving or expanding the playlist.
     * @param context The current context.
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING ||
               status == PlaylistStatus.EXPANDING;
    }

    /** This method blocks until it has loaded the specified playlist. */
    private Playlist loadPlaylist(final String filename, long maxAgeMillis) {
        // Returns a playlist only when it loads, is not cancelled and is young enough. Every other
        // outcome returns null and leaves the reason in status, except a cancelled load, which
        // sets no status and leaves LOADING.
        Playlist playlist = null;
        loadTask = new Playlist.PlaylistFile();
        if (loadTask != null) {
            try {
                // The time is taken before loading, so the measured age does not include how long
                // the load itself takes.
                long currentTime = System.currentTimeMillis();
                loadTask.load(this, filename);
                if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
                    long age = currentTime - loadTask.timestamp;		// Playlist age in milliseconds.
                    // Example: with maxAgeMillis 86400000, a playlist saved at 1000 and read at
                    // 5000 has age 4000 and is FRESH. A timestamp later than now gives a negative
                    // age, which counts as stale unless maxAgeMillis is 0 or less.
                    if (maxAgeMillis <= 0 || (age >= 0 && age <= maxAgeMillis)) {
                        playlist = loadTask.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else	// playlist is stale
                        setStatus(PlaylistStatus.STALE);
                } else if (!loadTask.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // A missing file is reported as NOT_FOUND, and other I/O errors as ERROR_LOADING.
                // FileNotFoundException has to be caught first because it is an IOException.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /** This method blocks until it has saved the specified playlist. */
    private void savePlaylist(final Playlist playlist, final String filename) {
        // A null playlist, a null or empty filename, or an IOException all fall through to
        // ERROR_SAVING and an error broadcast carrying the filename.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loadTask = new Playlist.PlaylistFile(playlist);
            if (loadTask == null) {
                return;
            }
            try {
                loadTask.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent);
                // Returning here skips the error handling below, which runs on every other path.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and commits the name synchronously, so a receiver of the broadcast that
     * follows sees the new value when it calls readStatus.
     */
    private void setStatus(final PlaylistStatus value) {
        status = value;
        SharedPreferences sharedPrefs = getSharedPreferences(EXTRA_SHARED_PREFS, Context.MODE_PRIVATE);
        if (sharedPrefs != null) {
            SharedPreferences.Editor editor = sharedPrefs.edit();
            if (editor != null) {
                editor.putString(EXTRA_SHARED_PREFS_STATUS, value.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends BROADCAST_ERROR with the current status name, so callers set the failing status first.
     * A null filename or playlist id is left out of the extras.
     */
    private void broadcastError(final String filename, final String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            intent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // During a save the load task holds the save, so it is not marked cancelled then.
        // Otherwise a pending or running load is cancelled, and so is a pending or running
        // expansion, before the service goes away.
        if (status != PlaylistStatus.SAVING && loadTask != null && (loadTask.isPending() || loadTask.isRunning())) {
            loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (expandTask != null && (expandTask.isRunning() || expandTask.isPending())) {
            expandTask.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillis);
                    // Cancellation wins over any result: a playlist that finished loading before
                    // ACTION_CANCEL arrived is discarded, and CANCELLED_LOADING is reported
                    // instead.
                    if (cancelled || (loadTask != null && loadTask.isCancelled()) || (expandTask != null && expandTask.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist itself travels through the static field and the
                            // broadcast names only the file. The FRESH status set by loadPlaylist
                            // is left as it is.
                            Audio221686_PlaylistManager.setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status (STALE, NOT_FOUND or ERROR_LOADING) tells the receiver why
                        // nothing loaded.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                // EXPANDING is stored before anything else, so isExpanding reports true even when
                // the request then fails at once.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist basePlaylist = Audio221686_PlaylistManager.getLoadedPlaylist();
                // Without a playlist already in loadedPlaylist, expansion reports ERROR_EXPANDING
                // with no playlist id.
                if (basePlaylist != null) {
                    final String playlistId   = basePlaylist.id;
                    // Each resource array id is 0 when its extra is missing.
                    final int filesResId      = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId     = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String filename     = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off, but a null filename passes this test;
                    // savePlaylist then reports ERROR_SAVING for it.
                    final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Playlist playlist = null;

                    // A cancel that arrived before this point skips building altogether.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                    } else if (basePlaylist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in the field so onStartCommand or onDestroy can
                            // cancel it while tracks are being added.
                            expandTask = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if (expandTask != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The expanded playlist keeps the base playlist's id, name, title,
                                // description, category and author.
                                expandTask.title = basePlaylist.title;
                                expandTask.description = basePlaylist.description;
                                expandTask.category = basePlaylist.category;
                                expandTask.author = basePlaylist.author;
                                // build() gives the expanded playlist. playlist stays null if
                                // resources were unavailable.
                                playlist = expandTask.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // A cancelled builder takes precedence even when build returned a playlist, so
                    // nothing is published or saved.
                    if (expandTask != null && expandTask.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // Because the static playlist is replaced, a later ACTION_SAVE writes
                            // the expanded playlist.
                            Audio221686_PlaylistManager.setLoadedPlaylist(playlist);
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(broadcast);
                        }
                        // Saving runs after the expanded broadcast is sent, so receivers hear of
                        // the expansion before the save finishes or fails.
                        if (saveAfterExpanding)
                            savePlaylist(playlist, filename);
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again and reports its own errors, including when no
                // playlist is loaded.
                setStatus(PlaylistStatus.SAVING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(Audio221686_PlaylistManager.getLoadedPlaylist(), filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Intercepted in onStartCommand so ignore.
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs on the main thread before the intent is queued, so cancellation takes
            // effect while the worker is still busy with an earlier request. The CANCEL intent
            // itself later reaches onHandleIntent, which ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (loadTask != null)
                    loadTask.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                if (expandTask != null)
                    expandTask.cancel();
                // stopSelf ends the service, and onDestroy then cancels any task that is still
                // pending or running.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
