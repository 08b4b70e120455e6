/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread,
 * taking file names and resource ids from intent extras and answering with broadcasts that carry
 * the file name, playlist id or status. The loaded or expanded playlist is kept in a static field
 * that other classes read through getCurrentPlaylist. Each step's status is written both to a
 * field and to private shared preferences, so the static isLoading, isExpanding and isSaving
 * checks work from any context without a service instance. A cancel request is handled in
 * onStartCommand on the main thread, where it marks the loader or builder that the worker may
 * still be running. Loading normally comes first, since expanding and saving both work on the
 * current playlist.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219976_PlaylistManager extends IntentService {
    private static final String PACKAGE_NAME = "com.valneren.audiobible.holybible.hyby";
    private static final String CLASS_NAME = "Audio219976";
    /**
     * Names the shared preferences file that holds the last status under the key STATUS; the
     * action and broadcast names start with the same string.
     */
    private static final String PROPS_FILENAME = PACKAGE_NAME + "." + CLASS_NAME + ".PlaylistManager";
    /**
     * Extras use this shorter prefix, without the class name, unlike the actions and broadcasts.
     */
    private static final String PACKAGE_PREFIX = PACKAGE_NAME + ".PlaylistManager";
    private static final String ACTION_PREFIX = PACKAGE_NAME + "." + CLASS_NAME + ".PlaylistManager";
    /**
     * Latest status of this instance; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Static, so the playlist set here outlives this service instance and is shared with callers
     * of getCurrentPlaylist and setCurrentPlaylist.
     */
    private static Playlist currentPlaylist = null;
    /**
     * File reader or writer of the current request; volatile so onStartCommand and onDestroy on
     * the main thread see the one the worker just created and can mark it cancelled.
     */
    private volatile Playlist.PlaylistFile loader;
    /**
     * Builder of the running expansion, cancelled from the main thread in the same way as the
     * loader.
     */
    private volatile Playlist.PlaylistBuilder expander;
    public static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
    public static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
    public static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
    public static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
    public static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
    public static final String EXTRA_FILENAME = PACKAGE_PREFIX + ".extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = PACKAGE_PREFIX + ".extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = PACKAGE_PREFIX + ".extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PACKAGE_PREFIX + ".extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PACKAGE_PREFIX + ".extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PACKAGE_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PACKAGE_PREFIX + ".extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = PACKAGE_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = PACKAGE_PREFIX + ".extra.STATUS";
    /**
     * Set by a cancel intent and checked by the load and expand paths; this class never clears it,
     * so a later load or expand on this instance that gets past its input checks also ends as
     * cancelled.
     */
    private volatile boolean cancelled;

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Returns null unless the file was read and is fresh. A cancelled read sets no status here,
     * so it stays LOADING; a failed read sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String fileName, long maxAgeMillis) {
        Playlist newPlaylist = null;
        loader = new Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // The time is taken before reading, so the age is measured from the start of the
                // load and does not include how long the read took.
                long nowTime = System.currentTimeMillis();
                loader.load(this, fileName);
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long dataAge = nowTime - loader.timestamp;
                    // A max age of zero or less accepts any file; otherwise the age must lie in
                    // 0..maxAgeMillis. Example: with a max of 86,400,000 a file 90,000,000 ms old
                    // is STALE, and a timestamp in the future gives a negative age and is STALE
                    // too.
                    if ((maxAgeMillis <= 0) || ((dataAge >= 0) && (dataAge <= maxAgeMillis))) {
                        // Only a fresh file is turned into a Playlist, so a STALE result also
                        // returns null.
                        newPlaylist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    } else {
                        setStatus(PlaylistStatus.STALE);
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
        return newPlaylist;
    }
    /**
     * Reads the persisted status rather than the field, so it works from any component even when
     * no service instance exists; with no stored value it returns UNKNOWN. The stored string is
     * only ever written by setStatus as an enum name, so valueOf finds a match.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences(PROPS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            if (settings.contains("STATUS")) {
                status = PlaylistStatus.valueOf(
                        settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Writes the playlist through a new PlaylistFile and reports SAVED or ERROR_SAVING by status
     * and broadcast; a null playlist or a null or empty name fails at once with ERROR_SAVING.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if ((playlist == null) || (fileName == null) || ("".equals(fileName))) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(fileName, null);
            return;
        }
        // SAVING is set before the loader field is replaced, so onDestroy will not mark this
        // writer cancelled.
        setStatus(PlaylistStatus.SAVING);
        loader = new Playlist.PlaylistFile(playlist);
        if (loader == null) {
            return;
        }
        try {
            loader.save(this, fileName);
            setStatus(PlaylistStatus.SAVED);
            Intent openIntent = new Intent();
            openIntent.setAction(BROADCAST_PLAYLIST_SAVED);
            openIntent.addCategory(Intent.CATEGORY_DEFAULT);
            openIntent.putExtra(EXTRA_FILENAME, fileName);
            sendBroadcast(openIntent);
            // Returning here skips the error path below, which is reached only through the
            // IOException catch.
            return;
        } catch (IOException ioe) {
            ioe.printStackTrace();
        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(fileName, null);
    }

    /**
     * Updates the field and the shared preferences; commit writes synchronously, so a static
     * getStatus call sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences settings = getSharedPreferences(PROPS_FILENAME, MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor editor = settings.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Sends the status field as EXTRA_STATUS, so callers must set the error status before calling;
     * the file name and playlist id are added only when not null.
     */
    private void broadcastError(String fileName, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            errorIntent.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    /**
     * EXPANDING counts as saving too, because an expansion saves afterwards when
     * EXTRA_SAVE_AFTER_EXPANDING is set and a file name is given.
     */
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return ((status == PlaylistStatus.SAVING) ||
                (status == PlaylistStatus.EXPANDING));
    }

    public Audio219976_PlaylistManager() {
        // The name passed to IntentService labels its worker thread.
        super("Audio219976_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // Stops a load still pending or running when the service is destroyed, but not while the
        // status is SAVING, so a save in progress is not marked cancelled.
        if ((status != PlaylistStatus.SAVING) && (loader != null) &&
                (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ((expander != null) && (expander.isPending() || expander.isRunning())) {
            expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread, one intent at a time; each branch first sets an
     * in-progress status so the static checks report it, then ends with a final status and a
     * broadcast.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // The max age defaults to 1000*60*60*24 = 86,400,000 ms, one day, when the extra
                // is absent.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        1000 * 60 * 60 * 24);
                if ((fileName == null) || ("".equals(fileName))) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
                // Cancellation is checked after the read, via the flag, the loader's state or a
                // builder still held from an earlier expand, and overrides whatever status
                // loadPlaylist set.
                if (this.cancelled || ((loader != null) && loader.isCancelled()) ||
                        ((expander != null) && expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(fileName, null);
                    return;
                }
                if (playlist != null) {
                    if (playlist != null) {
                        Intent openIntent = new Intent();
                        openIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast goes out, so a
                        // receiver reading getCurrentPlaylist gets the new one.
                        currentPlaylist = playlist;
                        openIntent.putExtra(EXTRA_FILENAME, fileName);
                        sendBroadcast(openIntent);
                    }
                } else {
                    Intent openIntent = new Intent();
                    openIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    openIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status tells the receiver why nothing loaded: STALE, NOT_FOUND or
                    // ERROR_LOADING.
                    openIntent.putExtra(EXTRA_STATUS, status.name());
                    openIntent.putExtra(EXTRA_FILENAME, fileName);
                    sendBroadcast(openIntent);
                    }
            } else if (ACTION_EXPAND.equals(action)) {
                // Expanding rebuilds the current playlist with tracks from four string-array
                // resources whose ids come from the extras; it fails with ERROR_EXPANDING when no
                // playlist is loaded.
                setStatus(PlaylistStatus.EXPANDING);
                final String playlistId;
                Playlist playlist = currentPlaylist;
                Playlist newPlaylist = null;
                if (playlist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                playlistId = playlist.id;
                // An absent id extra reads as 0.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                // Saving afterwards needs the flag set and a name other than the empty string.
                boolean saveAfterExpanding = (!"".equals(fileName) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                // A cancel that arrived before this point skips the build.
                if (cancelled) {
                    newPlaylist = null;
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlist.id);
                } else if (playlist != null) {
                    Resources res = getResources();
                    if (res != null) {
                        // The builder takes its id and title from the current playlist and copies
                        // its description, author and category, while the tracks come from the
                        // resource arrays.
                        expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
                        if (expander != null) {
                            String[] files = res.getStringArray(filesResId);
                            String[] titles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypesResId);
                            expander.description = playlist.description;
                            expander.author = playlist.author;
                            expander.category = playlist.category;
                            expander.title = playlist.title;
                            newPlaylist = expander.
                                addTracks(files, titles, descriptions, trackTypes).
                                build();
                        }
                    }
                }
                // A cancel during the build is checked before the result, so a cancelled build is
                // reported as cancelled even if it returned a playlist.
                if ((expander != null) && expander.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, playlistId);
                } else if (newPlaylist != null) {
                    setStatus(PlaylistStatus.EXPANDED);
                    if (newPlaylist != null) {
                        Intent openIntent = new Intent();
                        openIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        openIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // As after a load, currentPlaylist is replaced before the broadcast.
                        currentPlaylist = newPlaylist;
                        openIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        sendBroadcast(openIntent);
                    }
                    if (saveAfterExpanding) {
                        // The save moves the status on from EXPANDED to SAVING and then SAVED or
                        // ERROR_SAVING, with its own broadcast.
                        savePlaylist(newPlaylist, fileName);
                    }

                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, playlistId);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever playlist is current; with none loaded, savePlaylist reports
                // ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String fileName = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, fileName);
            } else if (ACTION_CANCEL.equals(action)) {
                // cancelling is done in onStartCommand
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, before the intent is queued for the worker,
     * which is how a cancel reaches a load or expand that is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // The cancel marks the loader and builder the worker may be using, then stops the
                // service; the intent still goes to super, and onHandleIntent takes no action for
                // it.
                this.cancelled = true;
                if (loader != null) {
                    loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
