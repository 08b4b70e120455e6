/*
 * Runs playlist load, expand and save jobs one at a time on a background worker, driven by action
 * intents, and reports each outcome through broadcasts. Each step records a PlaylistStatus both in
 * a volatile field and in a private preferences file, so other components can poll progress
 * through readStatus and its helper checks. The last loaded or expanded playlist is held in a
 * static field shared with callers; expand and save both work on it, so a load or
 * setCurrentPlaylist call must come before them. A cancel intent acts as soon as it arrives by
 * flagging the in-flight file loader and builder, instead of waiting its turn in the queue.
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
 * IntentService delivers queued intents to onHandleIntent one at a time on a single worker thread,
 * while onStartCommand and onDestroy run on the main thread, which is why the shared fields below
 * are volatile.
 */
public class Audio221643_PlaylistManager extends IntentService {
    
    /*package*/ static final String ACTION_LOAD =
            "com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.action.LOAD";
    
    /*package*/ static final String ACTION_EXPAND =
            "com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.action.EXPAND";
    
    /*package*/ static final String ACTION_SAVE =
            "com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.action.SAVE";
    
    /*package*/ static final String ACTION_CANCEL =
            "com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager.action.CANCEL";
    
    /*package*/ static final String EXTRA_FILENAME = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
    
    /*package*/ static final String EXTRA_MAX_AGE =
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /*package*/ static final String EXTRA_PLAYLIST_ID = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
    
    /*package*/ static final String EXTRA_STATUS = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
    
    /*package*/ static final String EXTRA_FILES_RESID = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
    
    /*package*/ static final String EXTRA_TITLES_RESID = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
    
    /*package*/ static final String EXTRA_DESCRIPTIONS_RESID = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    /*package*/ static final String EXTRA_TRACKTYPES_RESID = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /*package*/ static final String EXTRA_SAVE_AFTER_EXPANDING = 
            "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    /**
     * Name of the private preferences file that holds the status, so it can be read from outside a
     * running service instance.
     */
    private static final String STATUS_SETTINGS =
            "com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager";
    
    private static final String STATUS_PREF_KEY = "STATUS";
    
    /**
     * In-memory copy of the last status; broadcastError sends its name, so setStatus must be
     * called before broadcasting.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Set from the main thread by a cancel intent and read by the worker after a load or before an
     * expansion.
     */
    private volatile boolean cancelled;
    
    /**
     * The loader or saver currently in use, kept in a field so onStartCommand and onDestroy can
     * mark it CANCELLED from another thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    
    /**
     * The builder of the current expansion, kept for the same cross-thread cancellation.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    
    /**
     * Static, so the playlist outlives the service instance, which IntentService stops once its
     * queue is empty.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Loads a playlist from the supplied file. 
     * @param filename The name of the file to load a playlist from.
     * @param maxAge The maximum age of a file that can be loaded
     * @return A Playlist object built from the file data. 
     *         null if the file could not be loaded.
     */
    private Playlist loadFile(String filename, long maxAge) {
        Playlist playlist = null;
        
        // Stored in the field before load starts, so a cancel arriving during the load can reach
        // it.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the age is measured from when the load
                // began.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);  // load the file data
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // nothing usable was loaded
                    setStatus(playlistFile.isCancelled() ? PlaylistStatus.CANCELLED_LOADING
                            : PlaylistStatus.ERROR_LOADING);
                } else {
                    // data loaded, check for staleness
                    long age = now - playlistFile.timestamp;
                    // A maxAge of zero or less turns the age check off. With the default of 24
                    // hours (86400000 ms), a file written 25 hours earlier has an age of 90000000
                    // and is STALE; a timestamp in the future gives a negative age and is STALE as
                    // well.
                    if (maxAge > 0 && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // Only a FRESH file is turned into a playlist; every other outcome returns
                        // null and leaves the reason in status.
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
            } catch (FileNotFoundException e) {
                // A missing file is kept apart from other IO failures so callers can tell a first
                // run from a broken file.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        
        return playlist;
    }
    
    /**
     * Saves the playlist to the supplied file.
     * @param playlist The playlist to save 
     * @param filename The name of the file to save the playlist to 
     */
    private void savePlaylist(Playlist playlist, String filename) {
        // A null or empty playlist or filename skips the save and falls through to the
        // ERROR_SAVING report below.
        if (!(playlist == null || filename == null || "".equals(filename))) {
            // SAVING is recorded before the write so that onDestroy leaves the file writer alone
            // while it runs.
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile == null) return;
            try {
                playlistFile.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent broadcast = new Intent();
                broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221643."
                        + "PlaylistManager.broadcast.PLAYLIST_SAVED");
                broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                broadcast.putExtra(Audio221643_PlaylistManager.EXTRA_FILENAME, filename);
                sendBroadcast(broadcast);
                // Returning here keeps a successful save from reaching the error report below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        
        // Reached on invalid input or after an IOException, in both cases with the filename
        // (possibly null) in the error broadcast.
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    
    /**
     * Updates the volatile field and the preferences entry together, so readStatus sees the same
     * state as the service.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences statusPrefs = getSharedPreferences(STATUS_SETTINGS, 
                Context.MODE_PRIVATE);
        if (statusPrefs != null) {
            SharedPreferences.Editor editor = statusPrefs.edit();
            if (editor != null) {
                editor.putString(STATUS_PREF_KEY, newStatus.name());
                // commit writes synchronously, so the stored status is current before the
                // broadcast that usually follows.
                editor.commit();
            }
        }
    }
    
    
    /**
     * Null arguments are left out of the broadcast, so receivers must check for each extra before
     * using it.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcast = new Intent();
        broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221643.PlaylistManager."
                + "broadcast.ERROR");
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // Sends the status last recorded by setStatus, which tells receivers which step failed.
        broadcast.putExtra(Audio221643_PlaylistManager.EXTRA_STATUS, status.name());
        if (filename != null) broadcast.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        sendBroadcast(broadcast);
    }
    
    
    public Audio221643_PlaylistManager() {
        super("Audio221643_PlaylistManager");
    }
    
    @SuppressWarnings("unused")
    @Override
    public void onCreate() {
        super.onCreate();
    }
    
    @Override
    public void onDestroy() {
        // A save in progress is not interrupted, so that a playlist file is not left half written;
        // a load is marked CANCELLED.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null &&
                    (playlistFile.isPending() || playlistFile.isRunning())) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
            }
        }
        // The builder is cancelled whatever the status, since an unfinished expansion has no use
        // once the service is gone.
        if (playlistBuilder != null &&
                (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }
    
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            // Cancel is handled here on the main thread because onHandleIntent would only see it
            // after the running job ends; the flags let that job stop early.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        
        // Passing every intent on, including cancel, queues it for onHandleIntent, which ignores
        // cancel.
        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * The handler for service actions.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) return;
        final String action = intent.getAction();
        Playlist playlist = null;
        
        if (ACTION_LOAD.equals(action)) {
            setStatus(PlaylistStatus.LOADING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            // Without the extra, files older than 86400000 ms are treated as stale.
            long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, 
                    86400000L);  // 24 hours
            if (filename == null || "".equals(filename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
            } else {
                playlist = loadFile(filename, maxAge);
                // The cancel checks come first, so a playlist that was read but then cancelled is
                // dropped and never becomes current.
                if (cancelled
                        || (playlistFile != null && playlistFile.isCancelled())
                        || (playlistBuilder != null && playlistBuilder.isCancelled())) {
                    // load or expansion operation was cancelled
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221643."
                                + "PlaylistManager.broadcast.PLAYLIST_LOADED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // The playlist is published before the broadcast goes out, so a receiver
                        // calling getCurrentPlaylist finds it.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    // Covers the outcomes of loadFile other than cancel: NOT_FOUND, STALE and
                    // ERROR_LOADING, named in the status extra.
                    Intent broadcast = new Intent();
                    broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221643."
                            + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    sendBroadcast(broadcast);
                }
            }
        } else if (ACTION_EXPAND.equals(action)) {
            setStatus(PlaylistStatus.EXPANDING);
            // Expansion rebuilds the current playlist from four string-array resources. It keeps
            // the id, name, description, author, category and title. It fails when no playlist has
            // been loaded or set.
            Playlist oldPlaylist = currentPlaylist;
            String playlistId = null;
            int filesResId, titlesResId, descriptionsResId, trackTypesResId;
            // Missing resource extras default to 0.
            filesResId = titlesResId = descriptionsResId = trackTypesResId = 0;
            String filename = null;
            boolean savePlaylist = false;
            if (oldPlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else {
                // The id is kept apart from the playlist so the later error broadcasts can name it
                // even if the build yields nothing.
                playlistId = oldPlaylist.id;
                filesResId = intent.getIntExtra(EXTRA_FILES_RESID, 0);
                titlesResId = intent.getIntExtra(EXTRA_TITLES_RESID, 0);
                descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RESID, 0);
                trackTypesResId = intent.getIntExtra(EXTRA_TRACKTYPES_RESID, 0);
                filename = intent.getStringExtra(EXTRA_FILENAME);
                // A null filename passes this test; savePlaylist then rejects it and reports
                // ERROR_SAVING.
                savePlaylist = !"".equals(filename) && 
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                // Cancel is checked once before building; a cancel during the build is caught
                // through playlistBuilder.isCancelled below.
                if (cancelled) {
                    playlist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, oldPlaylist.id);
                } else if (oldPlaylist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        playlistBuilder = 
                            new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                        if (playlistBuilder != null) {
                            String[] files   = res.getStringArray(filesResId);
                            String[] titles  = res.getStringArray(titlesResId);
                            String[] descs   = res.getStringArray(descriptionsResId);
                            String[] types   = res.getStringArray(trackTypesResId);
                            // The four arrays are passed to addTracks together, which presumably
                            // pairs them by index.
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            builder.description = oldPlaylist.description;
                            builder.author = oldPlaylist.author;
                            builder.category = oldPlaylist.category;
                            builder.title = oldPlaylist.title;
                            playlist = builder
                                    .addTracks(files, titles, descs, types)
                                    .build();
                        }
                    }
                }
                // The builder field can still hold the builder of an earlier expansion when this
                // one did not build, so its cancel state is read here as well.
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    // expansion operation was cancelled
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (playlist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221643."
                                + "PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replacing the current playlist before broadcasting lets receivers read
                        // the expanded version at once.
                        currentPlaylist = playlist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        sendBroadcast(broadcast);
                    }
                    // The save runs after the EXPANDED broadcast, so receivers hear of the
                    // expansion first and then of PLAYLIST_SAVED or an error.
                    if (savePlaylist) {
                        savePlaylist(playlist, filename);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            }
        } else if (ACTION_SAVE.equals(action)) {
            // savePlaylist also sets SAVING when its input is valid; setting it here means invalid
            // input still moves the status from SAVING to ERROR_SAVING.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        } else if (ACTION_CANCEL.equals(action)) {
            // cancellation is handled in onStartCommand
        }
    }
    
    /**
     * Finds out if the service is currently loading or expanding a playlist.
     * @param context The Context to use to read the playlist status.
     * @return true if the status is LOADING or EXPANDING.
     */
    static boolean isLoading(ContextWrapper context) {
        // Reads the persisted status, so it works without a live service instance.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Finds out if the service is currently expanding a playlist.
     * @param context The Context to use to read the playlist expanding status.
     * @return true if the service is expanding a playlist.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Finds out if the service is currently saving or expanding a playlist.
     * @param context The Context to use to read the playlist saving status.
     * @return true if the status is SAVING or EXPANDING.
     */
    static boolean isSaving(ContextWrapper context) {
        // EXPANDING counts as saving because an expansion may end in a save when
        // SAVE_AFTER_EXPANDING is set.
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    
    /**
     * Gets the current state of the service.
     * @param context The Context to use to read the playlist status.
     * @return The last recorded status, or UNKNOWN if none was recorded.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences statusPrefs = context.getSharedPreferences(
                STATUS_SETTINGS, Context.MODE_PRIVATE);
        // If no status was ever written, UNKNOWN is returned.
        if (statusPrefs != null && statusPrefs.contains(STATUS_PREF_KEY)) {
            String statusStr = statusPrefs.getString(STATUS_PREF_KEY, 
                    PlaylistStatus.UNKNOWN.name());
            // valueOf throws IllegalArgumentException for a stored string that names no
            // PlaylistStatus constant.
            status = PlaylistStatus.valueOf(statusStr);
        }
        return status;
    }
    
    /*package*/ static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /*package*/ static void setCurrentPlaylist(Playlist playlist) {
        // Lets a caller supply a playlist that later EXPAND or SAVE intents will act on, without
        // loading a file.
        currentPlaylist = playlist;
    }
    
}
