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
 * Handles LOAD, EXPAND and SAVE intents one at a time on the IntentService worker thread. Status
 * is mirrored to shared preferences so other components can read it through the static helpers
 * without binding to the service.
 */
public class Audio219809_PlaylistManager extends IntentService {
    /**
     * The current playlist that's being managed by the service
     */
    private static Playlist currentPlaylist;
    /**
     * An object used to load / save a PlaylistFile
     */
    private volatile Playlist.PlaylistFile playlistIo;
    /**
     * An object used to expand a Playlist
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * A flag used to indicate when the loading / expansion of a playlist has been cancelled
     */
    private volatile boolean cancelled;
    /**
     * The current status of the service
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audio219809_PlaylistManager() {
        // The name is only used for the worker thread.
        super("Audio219809_PlaylistManager");
    }

    /**
     * Get the current playlist.
     *
     * @return the current playlist
     */
    static Playlist getCurrentPlaylist() {
        // Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called. The field is
        // static, so it outlives any one service instance.
        return currentPlaylist;
    }

    /**
     * Load a playlist from a file.
     *
     * @param fileName         the name of the file to load
     * @param fileMaxAgeMillis if positive, the number milliseconds in the max age of the file before it's
     *                         considered stale
     * @return a playlist or null
     */
    private Playlist loadPlaylist(final String fileName, final long fileMaxAgeMillis) {
        // Returns null when the file is missing, stale, unreadable, cancelled or reported as
        // failed. When cancelled no status is written here, so it stays LOADING.
        Playlist result = null;

        /*
        Create a file loader
         */
        playlistIo = new Playlist.PlaylistFile();
        if (playlistIo != null) {

            /*
            Get the current epoch (time in milliseconds since 1970)
             */
            final long now = System.currentTimeMillis();

            /*
            Load the file
             */
            try {
                // The catch for FileNotFoundException must stay ahead of the IOException catch,
                // since it is a subclass. Age is measured from a time taken before loading. With a
                // max age of 86400000 (24h), a 1h-old file is fresh and a 25h-old file is stale. A
                // timestamp in the future gives a negative age and also counts as stale. A max age
                // of zero or less accepts any age.
                playlistIo.load(this, fileName);

                /*
                Check if the file loaded
                 */
                if (!playlistIo.isCancelled() && !playlistIo.hasFailed()) {

                    /*
                    Check how old the file is
                     */
                    final long fileAgeMillis = now - playlistIo.timestamp;

                    /*
                    If the file is too old then don't return it
                     */
                    if ((fileMaxAgeMillis <= 0) || ((fileAgeMillis >= 0) && (fileAgeMillis <= fileMaxAgeMillis))) {
                        /*
                        Deserialize the playlist from the file
                         */
                        result = playlistIo.toPlaylist(this);

                        /*
                        File is fresh
                         */
                        updateStatus(PlaylistStatus.FRESH);

                    } else {
                        /*
                        File is stale
                         */
                        updateStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistIo.isCancelled()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (final FileNotFoundException fileNotFoundException) {
                /*
                File not found
                 */
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (final IOException ioException) {
                /*
                Failure loading file
                 */
                ioException.printStackTrace();

                /*
                Error loading file
                 */
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * Read the {@link PlaylistStatus} from the service's preferences
     *
     * @param context {@link Context} to access the preferences
     * @return a {@link PlaylistStatus}
     */
    static PlaylistStatus readStatus(final ContextWrapper context) {
        /*
        Default result is unknown
         */
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        /*
        Retrieve the result from the service's preferences
         */
        final SharedPreferences preferences = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager", Context.MODE_PRIVATE);
        // With no STATUS key the result is UNKNOWN. valueOf throws IllegalArgumentException if the
        // stored name matches no enum constant, so renaming a constant breaks reads of older
        // values.
        if ((preferences != null) && preferences.contains("STATUS")) {
            result = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        /*
        Return status
         */
        return result;
    }

    /**
     * Set the current playlist.
     *
     * @param playlist the current playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // LOAD and EXPAND also overwrite this after they succeed.
        currentPlaylist = playlist;
    }

    /*
    Save the specified playlist to a file
     */
    private void savePlaylist(final Playlist playlist, final String fileName) {
        // A null playlist, or a null or empty name, skips straight to ERROR_SAVING and the error
        // broadcast. A null name adds no FILENAME extra.
        if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {

            /*
            Set status to saving
             */
            updateStatus(PlaylistStatus.SAVING);

            /*
            Create a new file
             */
            playlistIo = new Playlist.PlaylistFile(playlist);
            if (playlistIo == null) {
                return;
            }

            /*
            Save (serialize) the playlist to the file
             */
            try {
                // SAVED is written only if save returns without throwing. The return below keeps
                // the error path from running afterwards.
                playlistIo.save(this, fileName);

                /*
                Playlist saved
                */
                updateStatus(PlaylistStatus.SAVED);

                /*
                Broadcast completion of save
                 */
                final Intent playlistSavedIntent = new Intent();
                // Receivers must match these action and extra strings exactly. The extra keys use
                // a different prefix from the actions.
                playlistSavedIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_SAVED");
                playlistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                playlistSavedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
                this.sendBroadcast(playlistSavedIntent);

                /*
                Done
                 */
                return;

            } catch (final IOException ioException) {
                // Falls through to ERROR_SAVING and the error broadcast below.
                ioException.printStackTrace();
            }
        }

        /*
        Error saving playlist
         */
        updateStatus(PlaylistStatus.ERROR_SAVING);

        /*
        Broadcast error
         */
        broadcastError(fileName, null);
    }

    /**
     * Update the status of the service by writing to its preferences
     *
     * @param newStatus the {@link PlaylistStatus} to be written
     */
    private void updateStatus(final PlaylistStatus newStatus) {
        /*
        Update the status
         */
        status = newStatus;

        /*
        Update the status in the service's preferences
         */
        final SharedPreferences preferences = this.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager", Context.MODE_PRIVATE);
        // The field is set before the write, so broadcastError sees the new status even if
        // preferences are unavailable.
        if (preferences != null) {
            final SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                // commit writes synchronously, so a readStatus call after this returns sees the
                // new value. The value is stored by enum name.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error message
     *
     * @param fileName   the filename that was in error or null
     * @param playlistId the playlist identifier that was in error or null
     */
    private void broadcastError(final String fileName, final String playlistId) {
        /*
        Broadcast error
         */
        final Intent playlistErrorIntent = new Intent();
        playlistErrorIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.ERROR");
        playlistErrorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the in-memory status, so callers must call updateStatus before broadcastError.
        playlistErrorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
        if (fileName != null) {
            playlistErrorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
        }
        if (playlistId != null) {
            playlistErrorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        this.sendBroadcast(playlistErrorIntent);
    }

    /**
     * Check if the service is currently expanding a playlist
     *
     * @param context the object requesting this information
     * @return true if the service is currently expanding a playlist else false
     */
    static boolean isExpanding(final ContextWrapper context) {
        // Reads the persisted status, which keeps its last value after the service stops.
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Check if the service is currently loading or expanding a playlist
     *
     * @param context the object requesting this information
     * @return true if the service is currently loading or expanding a playlist else false
     */
    static boolean isLoadingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Check if the service is currently saving or expanding a playlist
     *
     * @param context the object requesting this information
     * @return true if the service is currently saving or expanding a playlist else false
     */
    static boolean isSavingOrExpanding(final ContextWrapper context) {
        final PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        /*
        Cancel any loading or expanding
         */
        if (status != PlaylistStatus.SAVING) {
            if (playlistIo != null) {
                if (playlistIo.isPending() || playlistIo.isRunning()) {
                    playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the worker thread, so a long load or expansion blocks later intents. CANCEL takes
     * effect in onStartCommand on the main thread. Its branch here does nothing.
     */
    @Override
    protected void onHandleIntent(final Intent intent) {
        /*
        Check we have an intent
         */
        if (intent != null) {

            /*
            Get the action from the Intent
             */
            final String action = intent.getAction();

            /*
            Load requested
             */
            if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.LOAD".equals(action)) {

                /*
                Set status to loading
                 */
                updateStatus(PlaylistStatus.LOADING);

                /*
                Get the filename from the Intent
                 */
                final String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");

                /*
                Get the maximum age of the file in milliseconds if positive (else assume it's infinite)
                 */
                final long maxAgeMillis = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

                /*
                Check that we have a filename
                 */
                if ((fileName != null) && !"".equals(fileName)) {

                    /*
                    Load the playlist
                     */
                    final Playlist playlist = loadPlaylist(fileName, maxAgeMillis);

                    /*
                    Check if the load was cancelled
                     */
                    if (cancelled || (playlistIo != null && playlistIo.isCancelled()) || (expander != null && expander.isCancelled())) {

                        /*
                        Load cancelled
                         */
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);

                        /*
                        Broadcast cancellation
                         */
                        broadcastError(fileName, null);

                    } else if (playlist != null) {

                        /*
                        Playlist loaded
                         */
                        if (playlist != null) {

                        /*
                        Broadcast loaded
                         */
                            final Intent playlistLoadedIntent = new Intent();
                            playlistLoadedIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            playlistLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = playlist;
                            playlistLoadedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
                            this.sendBroadcast(playlistLoadedIntent);
                        }

                    } else {

                        /*
                        Playlist not loaded. Broadcast load error with status
                        */
                        final Intent playlistNotLoadedIntent = new Intent();
                        playlistNotLoadedIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                        playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        playlistNotLoadedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
                        playlistNotLoadedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
                        this.sendBroadcast(playlistNotLoadedIntent);
                    }

                } else {
                    /*
                    Playlist did not load
                     */
                    updateStatus(PlaylistStatus.ERROR_LOADING);

                    /*
                    Broadcast load error
                     */
                    broadcastError(fileName, null);
                }
            }

        /*
        Expand requested
         */
            else if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.EXPAND".equals(action)) {

                /*
                State expanding
                 */
                updateStatus(PlaylistStatus.EXPANDING);

                /*
                Get the current playlist
                 */
                Playlist playlist = currentPlaylist;
                // Captured before expansion so error broadcasts can still name the playlist after
                // the working variable is set to null.
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;

                /*
                Get extras from the Intent
                 */
                    final int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                    // Saving happens only when the extra is true and the name is not empty. A null
                    // name still gets through, and savePlaylist then reports ERROR_SAVING.
                    final boolean saveAfterExpanding = "".equals(fileName) ? false : intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                /*
                Check if the expansion has been cancelled
                 */
                    if (cancelled) {

                    /*
                    Playlist not expanded. Update state
                    */
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    /*
                    Broadcast cancellation
                     */
                        broadcastError(null, playlist.id);

                        playlist = null;

                    } else if (playlist != null) {

                    /*
                    Expand the playlist
                     */
                        final Resources resources = this.getResources();
                        if (resources != null) {

                        /*
                        Create an expander to expand this playlist
                         */
                            expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                            if (expander != null) {

                            /*
                            Get any metadata
                             */
                                final String[] files = resources.getStringArray(filesResId);
                                final String[] titles = resources.getStringArray(titlesResId);
                                final String[] descriptions = resources.getStringArray(descriptionsResId);
                                final String[] trackTypes = resources.getStringArray(trackTypesResId);

                            /*
                            Copy the playlist's details to the expander
                             */
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.category = playlist.category;

                            /*
                            Expand the serialized playlist
                             */
                                playlist = expander.
                                        addTracks(files, titles, descriptions, trackTypes).
                                        build();

                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }

                    } else {
                        playlist = null;
                    }

                /*
                Check if the expansion has been cancelled
                 */
                    if ((expander != null) && expander.isCancelled()) {

                    /*
                    Playlist not expanded. Update state
                    */
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);

                    /*
                    Expansion cancelled
                     */
                        broadcastError(null, playlistId);

                    } else if (playlist != null) {

                    /*
                    Playlist expanded. Update state
                    */
                        updateStatus(PlaylistStatus.EXPANDED);

                    /*
                    Playlist expanded
                     */
                        if (playlist != null) {

                        /*
                        Broadcast expansion
                         */
                            final Intent playlistExpandedIntent = new Intent();
                            playlistExpandedIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            playlistExpandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // Published before the broadcast so receivers calling
                            // getCurrentPlaylist see the expanded playlist.
                            currentPlaylist = playlist;
                            playlistExpandedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
                            this.sendBroadcast(playlistExpandedIntent);
                        }

                    /*
                    Save the expanded playlist if requested
                     */
                        if (saveAfterExpanding) {
                            // Runs after the EXPANDED broadcast. savePlaylist then writes SAVING
                            // and SAVED, so the final persisted status is no longer EXPANDED.
                            savePlaylist(playlist, fileName);
                        }

                    } else {
                    /*
                    Playlist not expanded. Update state
                    */
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    /*
                    Broadcast expansion error
                     */
                        broadcastError(null, playlistId);
                    }

                } else {
                    /*
                    Playlist not expanded. Update state
                    */
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);

                    /*
                    Broadcast expansion error
                     */
                    broadcastError(null, null);
                }
            }

        /*
        Save requested
         */
            else if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.SAVE".equals(action)) {
                /*
                Set status to saving
                 */
                updateStatus(PlaylistStatus.SAVING);

                /*
                Get the playlist and the filename
                 */
                final Playlist playlist = currentPlaylist;
                // Saves whatever playlist is current. If it is null, the save ends in
                // ERROR_SAVING.
                final String fileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");

                /*
                Save the current playlist to the file
                 */
                savePlaylist(playlist, fileName);
            }

        /*
        Cancel requested
         */
            else if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.CANCEL".equals(action)) {

            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            /*
            Get the action from the Intent
             */
            final String action = intent.getAction();

            // Runs on the main thread before the intent is queued, so it can stop a job the worker
            // is still running. The flags are set before stopSelf so the worker can see them.
            if ("com.valneren.audiobible.holybible.hyby.Audio219809.PlaylistManager.action.CANCEL".equals(action)) {
                /*
                Note that loading / expanding has been cancelled
                 */
                cancelled = true;

                /*
                If loading / expanding then cancel it
                 */
                if (playlistIo != null) {
                    playlistIo.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                /*
                Stop this service
                 */
                stopSelf();
            }
        }
        // The call to super queues the intent for onHandleIntent, CANCEL included.
        return super.onStartCommand(intent, flags, startId);
    }
}
