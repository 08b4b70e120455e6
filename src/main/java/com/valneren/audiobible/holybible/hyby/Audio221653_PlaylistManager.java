/*
 * Runs playlist work on a background worker: LOAD reads a playlist file, EXPAND builds a fuller
 * playlist from string-array resources, and SAVE writes the current playlist out, each chosen by
 * the intent action in onHandleIntent. Every step goes through setStatus, which keeps the status
 * both in a field and in a private SharedPreferences entry, so the static helpers can read it from
 * any context without the service instance. Results go out as broadcasts with filename, status or
 * playlist id extras. The static currentPlaylist links the actions: LOAD and EXPAND replace it,
 * EXPAND and SAVE read it, so EXPAND needs a prior LOAD or setCurrentPlaylist. CANCEL acts in
 * onStartCommand, on the main thread, by raising a flag and cancelling the active loader or
 * expander.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221653_PlaylistManager extends IntentService {
    /**
     * loader and expander are volatile because onStartCommand and onDestroy read them on the main
     * thread while onHandleIntent replaces them on the worker thread.
     */
    private volatile Playlist.PlaylistFile loader;
    private volatile Playlist.PlaylistBuilder expander;
    /**
     * Set only by a CANCEL intent and never cleared here, so each later LOAD or EXPAND handled by
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Holds the last value passed to setStatus; broadcastError and the PLAYLIST_NOT_LOADED
     * broadcast send its name as the reason.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * Static, so it outlives a single service instance and can be read through getCurrentPlaylist
     * without binding.
     */
    private static Playlist currentPlaylist;

    public Audio221653_PlaylistManager() {
        super("Audio221653_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns a playlist only when the load succeeded and the file's timestamp is within
     * maxAgeAllowed of now; otherwise null, with status STALE, NOT_FOUND or ERROR_LOADING. A
     * cancelled load sets no status here and leaves LOADING. A maxAgeAllowed of zero or less turns
     * off the age check. Example: with the one-day default 86400000 and a file saved 25 hours ago,
     * timeDiff is 90000000, which exceeds the limit, so the result is STALE and null.
     */
    private Playlist loadPlaylist(String filename, long maxAgeAllowed) {
        Playlist playlist = null;

        loader = new Playlist.PlaylistFile();
        
        if (loader != null) {
            try {
                // The time is taken before load, so the age is measured from when reading began.
                long now = System.currentTimeMillis();
                loader.load(this, filename);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long timeDiff = now - loader.timestamp;
                    // A negative timeDiff means the timestamp lies in the future, and that is
                    // treated as stale as well.
                    if (maxAgeAllowed > 0 && (timeDiff < 0 || timeDiff > maxAgeAllowed)) {
                        // Playlist data is too old, needs to be refreshed
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                } else if (!loader.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }

    /**
     * Returns UNKNOWN when nothing has been stored yet. valueOf accepts the stored text because
     * setStatus only ever writes an enum constant's name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus ret = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager",
                                                               MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            ret = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        
        return ret;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty filename skips saving and goes straight to ERROR_SAVING
     * and an error broadcast. On success it broadcasts PLAYLIST_SAVED and returns early; an
     * IOException falls through to the same error path.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing loader with the file being written lets onDestroy's SAVING check keep this
            // write from being marked cancelled.
            loader = new Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            }
            try {
                loader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);

                Intent statusIntent = new Intent();
                statusIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_SAVED");
                statusIntent.addCategory(Intent.CATEGORY_DEFAULT);
                statusIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                sendBroadcast(statusIntent);
                
                return; // Success, return early
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }
        }
        
        // Only gets here on error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * The field is updated before the write so broadcasts sent next carry the new value. commit
     * writes synchronously, so readStatus called right afterwards from another component sees it.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager",
                                                       MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString("STATUS", newStatus.name());
                ed.commit();
            }
        }
    }

    /**
     * The filename and playlist id extras are added only when non-null, so receivers must expect
     * either one to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
        if (filename != null)
            errorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
        if (playlistId != null)
            errorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }
 
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // While status is SAVING the loader is left running. Otherwise a pending or running load
        // is flagged CANCELLED, and any pending or running expansion is cancelled whatever the
        // status.
        if (status != PlaylistStatus.SAVING) {
            if (loader != null && (loader.isPending() || loader.isRunning())) {
                loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        if (expander != null && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.LOAD".equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                // Loading playlist
                String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                long maxAgeAllowed = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
                                                         86400000l);  // 86400000l == 1 day
                Playlist playlist = null;

                // Don't attempt to load the playlist if a filename wasn't provided
                if (filename != null && !"".equals(filename)) {
                    playlist = loadPlaylist(filename, maxAgeAllowed);
                    // Catches both the CANCEL flag and a loader that was cancelled directly, as
                    // onDestroy does, while the load was running.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent loadIntent = new Intent();
                                loadIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The shared playlist is replaced before the broadcast, so
                                // receivers that call getCurrentPlaylist get the new one.
                                currentPlaylist = playlist;
                                loadIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                                sendBroadcast(loadIntent);
                            }
                        } else {
                            // There was no cancellation, so status still holds the reason set by
                            // loadPlaylist, such as STALE or NOT_FOUND, and it is sent with the
                            // broadcast.
                            Intent errorIntent = new Intent();
                            errorIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            errorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
                            errorIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
                            sendBroadcast(errorIntent);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }

            } else if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.EXPAND".equals(action)) {
                // Expanding playlist
                setStatus(PlaylistStatus.EXPANDING);
                // EXPAND builds a new playlist from four string-array resources whose ids arrive
                // as extras, and copies the current playlist's metadata into it.
                Playlist playlist = currentPlaylist;
                Playlist expandedPlaylist = null;
                String playlistId = null;

                // Only expand if there is a current playlist
                if (playlist != null) {
                    playlistId = playlist.id;
                    // Each resource id defaults to 0 when its extra is missing, so callers have to
                    // supply all four.
                    final int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
                    final int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
                    final int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    final int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String destPlaylistFileName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                    // A null filename still passes the empty-string test. If saving was requested,
                    // savePlaylist then rejects it and reports ERROR_SAVING.
                    final boolean saveLocal = (!"".equals(destPlaylistFileName) && intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
                    
                    // Don't attempt to expand the playlist if cancellation has
                    // been requested
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    } else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            expander = new Playlist.PlaylistBuilder(playlist.id,
                                                                    playlist.name);
                            if (expander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                // The metadata is copied before build, so the expanded playlist
                                // keeps the original id, name, description, title, author and
                                // category.
                                expander.description = playlist.description;
                                expander.title = playlist.title;
                                expander.author = playlist.author;
                                expander.category = playlist.category;
                                expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    
                    // A CANCEL that arrives during addTracks or build reaches this point through
                    // the expander, not through the earlier flag check.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                        
                            if (expandedPlaylist != null) {
                                Intent expandIntent = new Intent();
                                expandIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The expanded playlist replaces the shared one before the
                                // broadcast, so a later SAVE writes the expanded version.
                                currentPlaylist = expandedPlaylist;
                                expandIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                sendBroadcast(expandIntent);
                            }
                        
                            // Saving runs after the PLAYLIST_EXPANDED broadcast, so receivers get
                            // that broadcast first and the saved or error broadcast after it.
                            if (saveLocal) {
                                savePlaylist(expandedPlaylist, destPlaylistFileName);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.SAVE".equals(action)) {
                // Saving playlist
                setStatus(PlaylistStatus.SAVING);
                // Writes whatever getCurrentPlaylist holds; if none is loaded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME"));
            } else if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.CANCEL".equals(action)) {
                // Cancellation is handled in onStartCommand
                ;
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            // This runs when the intent is delivered, before it is queued, so cancelling does not
            // have to wait behind the job being handled. The intent is still queued afterwards and
            // reaches the empty CANCEL branch in onHandleIntent.
            if ("com.valneren.audiobible.holybible.hyby.Audio221653.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                // Stopping the service leads to onDestroy, which cancels whatever is still pending
                // or running.
                stopSelf();
            }
        }
        // The superclass call queues the intent for onHandleIntent on the worker thread; the
        // cancel handling above runs first.
        return super.onStartCommand(intent, flags, startId);
    }
}
