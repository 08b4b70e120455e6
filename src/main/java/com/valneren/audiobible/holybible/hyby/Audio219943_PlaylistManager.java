/*
 * Loads, expands and saves playlists on the IntentService's worker thread, one queued request at a
 * time, and reports each outcome as a broadcast with the default category. Every stage writes a
 * PlaylistStatus to shared preferences, so other components can read progress through the static
 * readStatus, isLoading, isExpanding and isSaving helpers without binding to the service. A loaded
 * or expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read, and
 * both report an error when it is null. CANCEL is handled in onStartCommand on the calling thread,
 * so it can mark the active loader or builder while onHandleIntent is still busy.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219943_PlaylistManager extends IntentService {
    /**
     * Preference file shared by setStatus and the static readers, so code outside the service
     * reads the same stored status.
     */
    static final String PREFERENCES_NAME = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager";

    /**
     * Key under which the status is stored as an enum constant name.
     */
    private static final String PREF_STATUS = "STATUS";

    /**
     * LOAD, EXPAND and SAVE are run in onHandleIntent; CANCEL is acted on in onStartCommand.
     */
    static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.action.CANCEL";

    static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
    static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
    static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Outcome broadcasts; error and not-loaded broadcasts carry the status name in EXTRA_STATUS.
     */
    static final String BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio219943.PlaylistManager.broadcast.ERROR";

    /**
     * Volatile because onStartCommand writes it on the main thread while onHandleIntent reads it
     * on the worker thread.
     */
    private volatile boolean cancelled;
    /**
     * The loader or saver in use, replaced by each loadPlaylist and savePlaylist call, so CANCEL
     * and onDestroy can mark it CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * Builder of the latest expansion, kept so CANCEL and onDestroy can call cancel() on it during
     * the build.
     */
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * In-memory copy of the last status set, used for the status extra in broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so the playlist outlives each service instance within the process.
     */
    private static Playlist currentPlaylist;
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Returns UNKNOWN when the preferences or the key are absent; PlaylistStatus.valueOf throws
     * IllegalArgumentException if the stored text is not a constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences sharedPreferences = context
                .getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);

        if (sharedPreferences != null) {
            if (sharedPreferences.contains(PREF_STATUS)) {
                String stringValue;
                stringValue = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(stringValue);
            }
        }
        return status;
    }

    /**
     * EXPANDING also counts as loading here.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * EXPANDING also counts as saving, since an expansion can end with a save of the new playlist.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * The field is set first, then commit() writes synchronously, so a readStatus call made right
     * after returns the new value.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences sharedPreferences = this.getSharedPreferences(PREFERENCES_NAME, MODE_PRIVATE);
        if (sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Filename and playlist id are added only when non-null, so receivers must treat both extras
     * as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.sendBroadcast(intent);
    }

    public Audio219943_PlaylistManager() {
        super("Audio219943_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While saving, the file operation is left running so the write can finish; an active
        // builder is cancelled either way.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null) {
                if (playlistFile.isRunning() || playlistFile.isPending()) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
            }
        }

        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // super.onStartCommand still queues this intent, but onHandleIntent has no CANCEL
            // branch, so it does nothing there.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // A missing extra gives 86400000 ms, i.e. 24 hours.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

                // Load the playlist
                if (filename == null || "".equals(filename)) {
                    // A null filename is sent without a filename extra.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // Cancellation is checked before the result, so a playlist finished just
                    // before a cancel is not published; the status left by loadPlaylist is
                    // overwritten.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast so receivers can read
                            // it; the status stays FRESH from loadPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            this.sendBroadcast(broadcast);
                        }
                    } else {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Status here is whatever loadPlaylist left: STALE, NOT_FOUND or
                        // ERROR_LOADING.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        this.sendBroadcast(broadcast);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Get the current playlist to expand
                Playlist current = currentPlaylist;
                if (current != null) {
                    // Kept for the error broadcasts below, which name the playlist being expanded.
                    String playlistId = current.id;

                    // Get the filenames for the playlist to expand
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // An absent extra defaults to 0, and getStringArray(0) throws
                    // Resources.NotFoundException.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Only an empty filename or a false flag disables saving; a null filename
                    // passes, and savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(filename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // Expand the playlist
                    Playlist playlist;
                    // A cancel received before the build starts skips building; expander then
                    // still refers to any earlier builder.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, current.id);
                        playlist = null;
                    } else if (current != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // Stored in the field before building so a CANCEL arriving mid-build
                            // can reach it.
                            expander = new Playlist.PlaylistBuilder(current.id, current.title);
                            if (expander != null) {
                                String[] filenames = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypeNames = resources.getStringArray(trackTypesResId);

                                // Id and title come from the constructor; the other metadata is
                                // copied from the current playlist, and tracks come from the four
                                // arrays.
                                Playlist.PlaylistBuilder builder = expander;
                                builder.description = current.description;
                                builder.title = current.title;
                                builder.author = current.author;
                                builder.category = current.category;
                                playlist = builder.addTracks(filenames, titles, descriptions, trackTypeNames)
                                        .build();
                            } else {
                                playlist = null;
                            }
                        } else {
                            playlist = null;
                        }
                    } else {
                        playlist = null;
                    }

                    // A builder cancelled during the build wins over any playlist it returned.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, and the optional
                            // save writes it, moving status from EXPANDED to SAVING and then SAVED
                            // or ERROR_SAVING.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            this.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No current playlist: only the status extra is sent.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Set before savePlaylist checks its inputs, so a save with no playlist or
                // filename goes SAVING then ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                // Get the current playlist to save
                Playlist playlist = currentPlaylist;
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            }
        }
    }

    /**
     * Returns a playlist only when the status ends FRESH; otherwise returns null with STALE,
     * NOT_FOUND or ERROR_LOADING, or with LOADING left unchanged after a cancel.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;

        // Assigned to the field so CANCEL and onDestroy can mark it while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // Taken before load, so time spent reading the file does not add to the age.
                long now = System.currentTimeMillis();

                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // With the default 86400000 ms, a file stamped 25 hours ago has age 90000000
                    // and is STALE; a future timestamp gives a negative age and is also STALE; a
                    // max age of zero or less disables the check.
                    if (maxAgeMillisecs > 0 && (age < 0 || age > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                // FileNotFoundException is caught first because it is a subclass of IOException,
                // giving NOT_FOUND apart from other read errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * On success sends PLAYLIST_SAVED and returns; an IOException falls through to ERROR_SAVING
     * and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Held in the field while SAVING, so onDestroy leaves it uncancelled.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    // Send broadcast that we have saved the playlist
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    this.sendBroadcast(broadcast);
                    // Returning here keeps the error status and broadcast below from running after
                    // a good save.
                    return;
                } catch (IOException e) {
                    e.printStackTrace();
                }
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            } else {
                return;
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
}
