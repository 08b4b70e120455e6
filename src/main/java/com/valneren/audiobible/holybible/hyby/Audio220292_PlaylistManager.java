/*
 * Runs playlist loading, expanding and saving on the IntentService worker thread, and reports each
 * outcome as a broadcast with a status string. LOAD reads a file through Playlist.PlaylistFile,
 * rejects it if it is too old, and stores the result in the static current playlist. EXPAND
 * rebuilds that current playlist with tracks taken from four string-array resources through
 * Playlist.PlaylistBuilder, and may save it afterwards. SAVE writes the current playlist to a
 * file. Every status change is also stored in SharedPreferences, so other components can query it
 * through the static helpers. CANCEL is handled in onStartCommand on the main thread, by setting
 * flags that the worker checks.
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

public class Audio220292_PlaylistManager extends IntentService {
    /**
     * SharedPreferences file name; the status is stored in it under the key below as a
     * PlaylistStatus enum name.
     */
    static final String PLAYLIST_MANAGER_PREFS_KEY = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager";
    static final String PLAYLIST_MANAGER_STATUS_PREFS_KEY = "STATUS";
    static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.action.LOAD";
    static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.action.EXPAND";
    static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.action.SAVE";
    static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.action.CANCEL";
    static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.PLAYLIST_SAVED";
    static final String ACTION_BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio220292.PlaylistManager.broadcast.ERROR";
    static final String EXTRAS_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
    static final String EXTRAS_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
    static final String EXTRAS_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
    static final String EXTRAS_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
    static final String EXTRAS_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
    static final String EXTRAS_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
    static final String EXTRAS_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    static final String EXTRAS_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    static final String EXTRAS_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    /**
     * 86400000 ms is 24 hours, the age limit LOAD uses when the intent carries no max-age extra.
     */
    static final long DEFAULT_PLAYLIST_MAX_AGE_MILLISECS = 86400000L;

    /**
     * Static, so it outlives each service instance, since an IntentService stops itself once its
     * queue is empty; LOAD and EXPAND replace it, and SAVE and EXPAND read it.
     */
    private static Playlist currentPlaylist = null;
    /**
     * These fields are volatile because onStartCommand and onDestroy write them on the main thread
     * while onHandleIntent reads them on the worker thread.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status written by setStatus; broadcastError and the NOT_LOADED
     * broadcast read it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    public Audio220292_PlaylistManager() {
        super("Audio220292_PlaylistManager");
    }
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    /**
     * Returns UNKNOWN when nothing has been persisted yet; the stored string must be a
     * PlaylistStatus name, as setStatus writes it, or valueOf throws.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PLAYLIST_MANAGER_STATUS_PREFS_KEY)) {
            String statusName = prefs.getString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, PlaylistStatus.UNKNOWN.name());
            status = PlaylistStatus.valueOf(statusName);
        }
        return status;
    }
    /**
     * These helpers read the persisted status rather than the field, so they work from any
     * component without a service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL has to be handled here, because queued intents reach onHandleIntent only after
        // the current one finishes, which would be too late to stop a running load or expansion.
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    // Marking the loader state lets a load in progress see the cancellation, and
                    // also makes LOAD's isCancelled check fail afterwards.
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued; onHandleIntent later ignores it.
        return super.onStartCommand(intent, flags, startId);
    }
    @Override
    public void onCreate() {
        super.onCreate();
    }
    @Override
    public void onDestroy() {
        // A file being saved is left alone, so destroying the service does not cut off a write;
        // only a pending or running load is marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isPending() || playlistFile.isRunning()) {
                playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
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
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRAS_FILENAME);
                long maxAgeMilliSecs = intent.getLongExtra(EXTRAS_MAX_AGE_MILLISECS, DEFAULT_PLAYLIST_MAX_AGE_MILLISECS);
                // A missing or empty filename skips loading entirely and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
                    // Any of the three cancellation signals turns the result into
                    // CANCELLED_LOADING, replacing whatever status loadPlaylist set.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled())) {
                        if (playlist != null) {
                            if (playlist != null) {
                                Intent broadcastIntent = new Intent();
                                broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
                                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The playlist is stored before the broadcast is sent, so a
                                // receiver calling getCurrentPlaylist sees the new one.
                                setCurrentPlaylist(playlist);
                                broadcastIntent.putExtra(EXTRAS_FILENAME, filename);
                                sendBroadcast(broadcastIntent);
                            }
                        }
                        else {
                            // A null playlist here means loadPlaylist has already set STALE,
                            // NOT_FOUND or ERROR_LOADING, and that status travels in the extra.
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            broadcastIntent.putExtra(EXTRAS_STATUS, status.name());
                            broadcastIntent.putExtra(EXTRAS_FILENAME, filename);
                            sendBroadcast(broadcastIntent);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            }
            else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist playlist = getCurrentPlaylist();
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    // The caller must supply all four resource ids, because 0 is not a valid
                    // resource id and getStringArray throws Resources.NotFoundException for it.
                    int filesResourceId = intent.getIntExtra(EXTRAS_FILES_RES_ID, 0);
                    int titlesResourceId = intent.getIntExtra(EXTRAS_TITLES_RES_ID, 0);
                    int descriptionsResourceId = intent.getIntExtra(EXTRAS_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResourceId = intent.getIntExtra(EXTRAS_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRAS_FILENAME);
                    boolean saveAfterExpanding = false;
                    // A null filename also passes this test: with the save flag true, savePlaylist
                    // then receives null and reports ERROR_SAVING.
                    if (!"".equals(filename)) {
                        saveAfterExpanding = intent.getBooleanExtra(EXTRAS_SAVE_AFTER_EXPANDING, false);
                    }
                    Playlist expandedPlaylist = null;
                    // This check catches a CANCEL that arrived before the build started.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                    }
                    else if (playlist != null) {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder is kept in a field so that onStartCommand or onDestroy
                            // can cancel it while addTracks is running.
                            playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResourceId);
                                String[] titles = resources.getStringArray(titlesResourceId);
                                String[] descriptions = resources.getStringArray(descriptionsResourceId);
                                String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                                Playlist.PlaylistBuilder builder = playlistExpander;
                                // Only the playlist metadata is copied from the current playlist;
                                // the track list comes entirely from the resource arrays.
                                builder.author = playlist.author;
                                builder.category = playlist.category;
                                builder.description = playlist.description;
                                builder.title = playlist.title;
                                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // Cancellation is checked before the result, so a build cancelled part-way
                    // reports CANCELLED_EXPANDING even if build returned a playlist.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                    else if (expandedPlaylist != null) {
                        // EXPANDED is broadcast before the optional save, so receivers see the
                        // expansion before any SAVED or error broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRAS_PLAYLIST_ID, expandedPlaylist.id);
                            sendBroadcast(broadcastIntent);
                        }
                        if (saveAfterExpanding) {
                            savePlaylist(expandedPlaylist, filename);
                        }
                    }
                    else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                }
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            }
            else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again when its inputs are valid; if the current
                // playlist is null, it overwrites SAVING with ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                String saveFilename = intent.getStringExtra(EXTRAS_FILENAME);
                savePlaylist(getCurrentPlaylist(), saveFilename);
            }
            else if (ACTION_CANCEL.equals(action)) {
                //Do nothing extra for this, it's already been done in onStartCommand.
            }
        }
    }
    /**
     * Returns the playlist only when the file loads and is fresh; in every other case it returns
     * null and leaves the reason in the status. On cancellation the status is left unchanged, and
     * the caller sets CANCELLED_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
        Playlist playlist = null;
        // Stored in the field so that a CANCEL can mark this loader's state while load runs.
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before loading, so the time spent reading the file does not
                // count toward the playlist's age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long age = now - playlistFile.timestamp;
                    // A max age of 0 or less turns the check off. For example, with a max of
                    // 86400000 and a file timestamp 90000000 ms before now, the age exceeds the
                    // max and gives STALE. A timestamp later than now gives a negative age and is
                    // also treated as STALE.
                    if (maxAgeMilliSecs > 0 && (age < 0 || age > maxAgeMilliSecs)) {
                        setStatus(PlaylistStatus.STALE);
                    }
                    else {
                        playlist = playlistFile.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                    }
                }
                else if (!playlistFile.isCancelled()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            }
            catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }
    /**
     * Writes the playlist and broadcasts SAVED, or sets ERROR_SAVING and broadcasts an error if
     * the playlist is null, the filename is null or empty, or the write throws.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replaces the loader field; while the status is SAVING, onDestroy leaves this file
            // alone.
            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRAS_FILENAME, filename);
                    sendBroadcast(broadcastIntent);
                }
                catch (IOException e) {
                    e.printStackTrace();
                    setStatus(PlaylistStatus.ERROR_SAVING);
                    broadcastError(filename, null);
                }
            }
        }
        else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    /**
     * Updates the field and the persisted value together. commit writes synchronously, so the
     * stored status is in place before any broadcast that follows.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PLAYLIST_MANAGER_PREFS_KEY, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PLAYLIST_MANAGER_STATUS_PREFS_KEY, status.name());
                editor.commit();
            }
        }
    }
    /**
     * The status extra comes from the field, so callers set the status first; the filename and
     * playlist id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(ACTION_BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRAS_STATUS, this.status.name());
        if (filename != null) {
            errorIntent.putExtra(EXTRAS_FILENAME, filename);
        }
        if (playlistId != null) {
            errorIntent.putExtra(EXTRAS_PLAYLIST_ID, playlistId);
        }
        sendBroadcast(errorIntent);
    }
}
