package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * <p>An <code>IntentService</code> that loads, saves and expands playlists on a separate handler thread.</p>
 */
public class Audio219864_PlaylistManager extends IntentService {
    // Action to load a playlist from a file
    public static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.action.LOAD";
    // Action to save a playlist to a file
    public static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.action.SAVE";
    // Action to expand the current playlist with tracks from resource arrays
    public static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.action.EXPAND";
    // Action to cancel current task (load, save, expand)
    public static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.action.CANCEL";
    // Status of current task
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    // Extra associated with an ACTION_LOAD or ACTION_SAVE intent to specify the name of the file to save or load
    public static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
    // Extra associated with an ACTION_EXPAND intent to specify whether the resulting playlist should be saved to a file.
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    // Extra associated with an ACTION_LOAD intent to specify the maximum age of the file being loaded in milliseconds.
    // If the file is older than this, it is not loaded and the status is set to STALE.
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
    // Extra associated with PLAYLIST_NOT_LOADED and ERROR broadcasts to specify the status code at the time of the broadcast
    public static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
    // Broadcast to signal that the playlist failed to load
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    // Broadcast to signal that the playlist loaded successfully from a file
    public static final String BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.broadcast.PLAYLIST_LOADED";
    // Broadcast to signal that the playlist saved successfully to a file
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.broadcast.PLAYLIST_SAVED";
    // Broadcast to signal that the playlist expanded successfully
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    // Broadcast to signal that an error occurred while loading, saving or expanding a playlist
    public static final String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager.broadcast.ERROR";
    // Extra to indicate a resource id for a file array containing the file names for the tracks of an expanded playlist
    public static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
    // Extra to indicate a resource id for a title array containing the display titles for the tracks of an expanded playlist
    public static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
    // Extra to indicate a resource id for a description array containing the description strings for the tracks of an expanded playlist
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    // Extra to indicate a resource id for a track types array containing the track type indicators for the tracks of an expanded playlist
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    // Extra to indicate the id of the playlist associated with the broadcast.
    public static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
    // Name for saving status preference
    private static final String STATUS_PREF = "com.valneren.audiobible.holybible.hyby.Audio219864.PlaylistManager";
    // Preference key for saving and retrieving playlist status
    private static final String STATUS_PREF_KEY = "STATUS";
    // Flag indicating whether the task has been cancelled
    private volatile boolean cancelled;
    // Most recently loaded playlist
    private static Playlist playlist;
    // Current playlist file loading or saving operation
    private volatile Playlist.PlaylistFile loader;
    // Current playlist expanding operation
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * The name passed to super names the worker thread on which onHandleIntent runs each queued
     * intent, one at a time.
     */
    public Audio219864_PlaylistManager() {
        super("Audio219864_PlaylistManager");
    }

    /**
     * Accesses the most recently loaded playlist.
     *
     * @return The most recently loaded playlist
     */
    static Playlist getPlaylist() {
        // Shared by every instance and caller. It is replaced only after a successful load or
        // expand, or through setPlaylist.
        return playlist;
    }

    /**
     * Loads a specified playlist from a specified file, setting the status code with the result.
     * If the file is loaded successfully, it is returned. If an error occurs, null is returned and the status
     * changed to indicate the details. If the file is older than the maximum age specified, null is returned
     * and the status is changed to STALE.
     *
     * @param fileName Name of the file to be loaded
     * @param maxAgeMillis Maximum age in milliseconds of file to be loaded. If the file is older, it is not loaded
     *                     and the status is changed to STALE to indicate this.
     * @return Resulting playlist or null if there was an error
     */
    private Playlist loadPlaylist(final String fileName, final long maxAgeMillis) {
        // The start time is captured before load() so the file's age is measured from when the
        // request began. Returns null and leaves the status unchanged (LOADING from the caller) if
        // the loader ends cancelled, and sets ERROR_LOADING if it fails without throwing.
        Playlist pl = null;
        loader = new Playlist.PlaylistFile();
        if(loader != null) {
            try {
                final long millis = System.currentTimeMillis();
                loader.load(this, fileName);
                if(!loader.isCancelled() && !loader.hasFailed()) {
                    // A maxAgeMillis of zero or less turns off the age check. With the one-day
                    // default of 86,400,000 ms, a file saved 25 hours earlier gives a delta of
                    // 90,000,000 and is STALE.
                    if(maxAgeMillis > 0) {
                        final long delta = millis - loader.timestamp;
                        // A negative delta means the file's timestamp is later than now, and it is
                        // treated as stale as well.
                        if(delta < 0 || delta > maxAgeMillis) {
                            setStatus(PlaylistStatus.STALE);
                        } else {
                            pl = loader.toPlaylist(this);
                            setStatus(PlaylistStatus.FRESH);
                        }
                    } else {
                        pl = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if(!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch(FileNotFoundException e) {
                // This catch must stay ahead of the IOException one, because FileNotFoundException
                // is a subclass and would otherwise be reported as ERROR_LOADING.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return pl;
    }

    /**
     * Reads last saved playlist status
     *
     * @param contextWrapper ContextWrapper for accessing preferences
     * @return Last saved playlist status or UNKNOWN if not found
     */
    static PlaylistStatus readStatus(final ContextWrapper contextWrapper) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = contextWrapper.getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if(prefs != null && prefs.contains(STATUS_PREF_KEY)) {
            // The stored string must match a PlaylistStatus constant name. valueOf throws on any
            // other value, so renaming constants affects statuses already saved in preferences.
            status = PlaylistStatus.valueOf(prefs.getString(STATUS_PREF_KEY, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Sets the most recently gained playlist.
     *
     * @param playlist The most recently gained playlist
     */
    static void setPlaylist(final Playlist playlist) {
        Audio219864_PlaylistManager.playlist = playlist;
    }

    /**
     * Saves a specified playlist synchronously to a specified file, setting the status code with the result.
     * If an error occurs, the status is changed to indicate it and an error is broadcast.
     *
     * @param playlist Playlist
     * @param fileName Name of the file to be saved
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null or empty name, or no playlist, reports ERROR_SAVING. With a null name the error
        // broadcast carries no filename extra.
        if(playlist == null || fileName == null || "".equals(fileName)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
        } else {
            // SAVING is set before the loader is created so that onDestroy, which skips
            // cancellation while SAVING, lets an in-progress save finish.
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistFile(playlist);
            if(loader == null) return;
            try {
                loader.save(this, fileName);
                setStatus(PlaylistStatus.SAVED);
                final Intent intent = new Intent();
                intent.setAction(BROADCAST_PLAYLIST_SAVED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, fileName);
                sendBroadcast(intent);
            } catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(fileName, null);
            }
        }
    }

    /**
     * Sets the status of the current task. It is also recorded in preferences.
     *
     * @param status The new status
     */
    private void setStatus(final PlaylistStatus status) {
        // The status is kept both in the field and in preferences. The static is* checks read only
        // the preferences, so they work without a service instance.
        this.status = status;
        final SharedPreferences preferences = getSharedPreferences(STATUS_PREF, MODE_PRIVATE);
        if(preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if(editor != null) {
                editor.putString(STATUS_PREF_KEY, status.name());
                // commit() writes synchronously, so a readStatus call made right after this sees
                // the new value.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent with the current status and optionally the name of a file or id of a playlist.
     *
     * @param fileName Optional name of the file involved in the error, otherwise null
     * @param playlistId Optional identifier of the playlist involved in the error, otherwise null
     */
    private void broadcastError(final String fileName, final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // This reads the current status, so callers must call setStatus before broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        if(fileName != null) intent.putExtra(EXTRA_FILENAME, fileName);
        if(playlistId != null) intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(intent);
    }

    /**
     * Determines if the current playlist manager is running an expand task.
     *
     * @param contextWrapper Context for checking status
     * @return True if currently expanding
     */
    static boolean isExpanding(final ContextWrapper contextWrapper) {
        return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the current playlist manager is running a load or expand task.
     *
     * @param contextWrapper Context for checking status
     * @return True if currently loading or expanding
     */
    static boolean isLoadingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Determines if the current playlist manager is running a save or expand task.
     *
     * @param contextWrapper Context for checking status
     * @return True if currently saving or expanding
     */
    static boolean isSavingOrExpanding(final ContextWrapper contextWrapper) {
        final PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Saves are never cancelled on destroy; only a pending or running load is marked
        // CANCELLED.
        if(status != PlaylistStatus.SAVING && loader != null) {
            if(loader.isPending() || loader.isRunning()) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if(expander != null) {
            if(expander.isPending() || expander.isRunning()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    /**
     * @param intent The value passed to {@link android.content.Context#startService(android.content.Intent)}.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day (24 * 3600 * 1000 = 86,400,000 ms) when the extra is absent.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 3600 * 1000L);
                if(fileName != null && !"".equals(fileName)) {
                    final Playlist playlist = loadPlaylist(fileName, maxAge);
                    //if it's been cancelled, the loadPlaylist() task exits and null is returned
                    if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(fileName, null);
                    } else if(playlist != null) {
                        if(playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_LOADED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast, so receivers
                            // calling getPlaylist see the new one.
                            Audio219864_PlaylistManager.playlist = playlist;
                            i.putExtra(EXTRA_FILENAME, fileName);
                            sendBroadcast(i);
                        }
                    } else {
                        final Intent i = new Intent();
                        i.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        i.addCategory(Intent.CATEGORY_DEFAULT);
                        // At this point status is STALE, NOT_FOUND or ERROR_LOADING.
                        i.putExtra(EXTRA_STATUS, status.name());
                        i.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(i);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                }
            } else if(ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion builds on the shared playlist, so a successful load or setPlaylist
                // must come first.
                final Playlist basePlaylist = this.playlist;
                String basePlaylistId = basePlaylist != null? basePlaylist.id : null;
                Playlist playlist = null;
                if(basePlaylist != null) {
                    // All four array ids are required. 0 is not a valid resource id, and
                    // getStringArray throws for it.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String fileName = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty name disables saving. A null name with the flag set still reaches
                    // savePlaylist, which reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point skips building entirely.
                    if(cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if(basePlaylist != null) {
                        final Resources resources = getResources();
                        if(resources != null) {
                            expander = new Playlist.PlaylistBuilder(basePlaylist.id, basePlaylist.name);
                            if(expander != null) {
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = basePlaylist.description;
                                expander.title = basePlaylist.title;
                                expander.author = basePlaylist.author;
                                expander.category = basePlaylist.category;
                                playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancel during building takes priority over any playlist that was produced.
                    if(expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    } else if(playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if(playlist != null) {
                            final Intent i = new Intent();
                            i.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            i.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced before the broadcast so receivers of
                            // PLAYLIST_EXPANDED read the expanded one.
                            Audio219864_PlaylistManager.playlist = playlist;
                            i.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            sendBroadcast(i);
                        }
                        // Saving runs after the expanded broadcast, so status moves on from
                        // EXPANDED to SAVING and then SAVED or ERROR_SAVING.
                        if(saveAfterExpanding) {
                            savePlaylist(playlist, fileName);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, basePlaylistId);
                    }
                } else {
                    // No playlist had been loaded, so the error carries neither a filename nor a
                    // playlist id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if(ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Always saves the shared playlist; the intent supplies only the file name.
                savePlaylist(playlist, intent.getStringExtra(EXTRA_FILENAME));
            } else if(ACTION_CANCEL.equals(action)) {
                // cancellation is handled in onStartCommand()
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if(intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // onStartCommand runs on the main thread before the intent is queued. Setting the
                // volatile flags here reaches the task already running on the worker thread
                // instead of waiting behind it.
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if(expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        // super still queues the cancel intent, and onHandleIntent treats ACTION_CANCEL as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }
}
