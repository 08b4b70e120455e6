/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread, and
 * reports each outcome to the rest of the app through broadcasts. Each step writes a
 * PlaylistStatus both to a field and to shared preferences, so the static isLoading, isSaving and
 * isExpanding checks can read progress from outside the service. A loaded or expanded playlist is
 * kept in the static currentPlaylist. An expand reads it as input and a save writes it out, so an
 * expand needs a successful load or a setCurrentPlaylist call first. Cancel requests bypass the
 * queue and mark the running loader or builder as cancelled.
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

public class Audio221692_PlaylistManager extends IntentService {

    /**
     * Actions accepted in the start intent; CANCEL is acted on in onStartCommand, the other three
     * in onHandleIntent.
     */
    public static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.action.EXPAND";
    public static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.action.SAVE";
    public static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.action.CANCEL";

    /**
     * Result broadcasts are all sent with CATEGORY_DEFAULT; ERROR and PLAYLIST_NOT_LOADED carry
     * the status name under EXTRA_STATUS so receivers can tell which outcome occurred.
     */
    public static final String BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys for requests; EXTRA_FILENAME and EXTRA_PLAYLIST_ID are also echoed back in result
     * broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";

    // Current status
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Current playlist
    private static Playlist currentPlaylist;
    // Current playlist loader
    private volatile Playlist.PlaylistFile playlistFile;
    // Current playlist expander
    private volatile Playlist.PlaylistBuilder playlistExpander;

    // Operation cancelled
    private volatile boolean cancelled;

    /**
     * The name passed to IntentService labels its worker thread.
     */
    public Audio221692_PlaylistManager() {
        super("Audio221692_PlaylistManager");
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    /**
     * Lets other code supply the playlist that a later expand or save works from; the field is
     * static, so it outlives any one service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, because an expand rebuilds the
     * playlist and may go on to save it.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Reads the status last committed by setStatus, giving UNKNOWN when no status has been stored
     * yet.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences settings = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null && settings.contains("STATUS")) {
            // valueOf throws IllegalArgumentException if the stored string names no PlaylistStatus
            // constant.
            status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Returns a playlist only when the file loads and is fresh enough. Otherwise it returns null
     * and sets the status to STALE, NOT_FOUND or ERROR_LOADING; a cancelled load leaves the status
     * unchanged.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The clock is read before loading, so the time the load takes does not add to the
                // file's measured age.
                long now = System.currentTimeMillis();
                playlistFile.load(this, filename);
                if (!playlistFile.isCancelled() && !playlistFile.hasFailed()) {
                    long diff = now - playlistFile.timestamp;
                    // A maxAgeMillis of zero or less turns off the age check; a timestamp later
                    // than now gives a negative diff and counts as stale. Example: maxAgeMillis
                    // 86,400,000 and a file stamped two hours earlier give diff 7,200,000, which
                    // is within range, so the status becomes FRESH.
                    if (maxAgeMillis <= 0 || (diff >= 0 && diff <= maxAgeMillis)) {
                        playlist = playlistFile.toPlaylist(this);
                        // set final status
                        setStatus(PlaylistStatus.FRESH);
                    }
                    else {
                        // set final status
                        setStatus(PlaylistStatus.STALE);
                    }
                } else if (!playlistFile.isCancelled()) {
                    // set final status
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException ex) {
                // set final status
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ex) {
                ex.printStackTrace();
                // set final status
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Writes the playlist and broadcasts PLAYLIST_SAVED. It sets ERROR_SAVING and broadcasts ERROR
     * instead when the playlist is null, the filename is null or empty, or the write throws
     * IOException.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if  (playlist == null || filename == null || "".equals(filename)) {
            // set final status
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast error (save)
            broadcastError(filename, null);
            // exit
            return;
        }
        // set initial status
        setStatus(PlaylistStatus.SAVING);
        // Stored in the field so cancel and onDestroy can reach it; onDestroy leaves it alone
        // while the status is SAVING.
        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
            return;
        }
        try {
            playlistFile.save(this, filename);

            // set final status
            setStatus(PlaylistStatus.SAVED);
            // broadcast
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);

        } catch (IOException ex) {
            ex.printStackTrace();
            // set final status
            setStatus(PlaylistStatus.ERROR_SAVING);
            // Broadcast error (save)
            broadcastError(filename, null);
        }
    }

    /**
     * The field is set before the preference write because broadcastError reads it for
     * EXTRA_STATUS; every failure path here calls setStatus before broadcastError for that reason.
     */
    private void setStatus(PlaylistStatus status) {
        // Set current status
        this.status = status;
        // Write the new status to the shared preferences for this application
        SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221692.PlaylistManager", Context.MODE_PRIVATE);
        if (settings != null) {
            SharedPreferences.Editor settingsEditor = settings.edit();
            if (settingsEditor != null) {
                settingsEditor.putString("STATUS", status.name());
                // commit writes synchronously, so a readStatus call made after this returns sees
                // the new value.
                settingsEditor.commit();
            }
        }
    }

    /**
     * Either id may be null and is then left out; the current status name is always included.
     */
    private void broadcastError(String fileName, String playListsId) {
        // Broadcast error
        Intent broadcast = new Intent();
        broadcast.setAction(BROADCAST_ERROR);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_STATUS, status.name());
        if (fileName != null) {
            broadcast.putExtra(EXTRA_FILENAME, fileName);
        }
        if (playListsId != null) {
            broadcast.putExtra(EXTRA_PLAYLIST_ID, playListsId);
        }
        sendBroadcast(broadcast);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            // onStartCommand runs as each start request arrives, while onHandleIntent works
            // through queued requests one by one on the worker thread, so cancel is handled here
            // to reach work already in progress.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                // set cancelled flag
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // Requests that the service stop, which leads to onDestroy.
                stopSelf();
            }
        }
        // The cancel intent is still passed on and queued; onHandleIntent matches no branch for it
        // and does nothing.
        return  super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Pending or running file operations are marked cancelled on shutdown, except while the
        // status is SAVING, so a save under way is not marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isRunning() || playlistFile.isPending())) {
            playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        // cancel playlist expander
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
            // Cancels a builder that is still pending or running.
            playlistExpander.cancel();
        }
         super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {

            String action = intent.getAction();
            // loading
            if (ACTION_LOAD.equals(action)) {
                // set initial status
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, the maximum age defaults to 86,400,000 ms, which is 24 hours.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000);
                // A missing or empty filename fails at once with ERROR_LOADING, before any loader
                // is created.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    // Broadcast error (load)
                    broadcastError(filename, null);
                    // exit
                    return;
                }
                // The result counts as cancelled if the cancel flag is set or the loader or
                // expander field is marked cancelled; then the status becomes CANCELLED_LOADING
                // and ERROR is broadcast instead of a result.
                Playlist playlist = loadPlaylist(filename, maxAgeMillis);

                // Broadcast the result unless the operation was cancelled.
                if (!cancelled && (playlistFile == null || !playlistFile.isCancelled())
                        && (playlistExpander == null || !playlistExpander.isCancelled())) {

                    if (playlist != null) {
                        if (playlist != null) {

                            // Broadcast loaded
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist is set before the broadcast, so a receiver can fetch
                            // the new playlist through getCurrentPlaylist.
                            currentPlaylist = playlist;
                            broadcast.putExtra(EXTRA_FILENAME, filename);
                            sendBroadcast(broadcast);
                        }
                    } else {
                        // Broadcast status not loaded
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // EXTRA_STATUS tells why nothing was loaded, for example STALE, NOT_FOUND
                        // or ERROR_LOADING as set by loadPlaylist.
                        broadcast.putExtra(EXTRA_STATUS, status.name());
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcast);
                    }
                } else {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    // Broadcast error - loading was cancelled
                    broadcastError(filename, null);
                }
            }
            // expanding
            else if (ACTION_EXPAND.equals(action)) {
                // set initial status
                setStatus(PlaylistStatus.EXPANDING);
                // current playlist
                Playlist playlist = currentPlaylist;
                // Expansion starts from whatever currentPlaylist holds; with none, it fails with
                // ERROR_EXPANDING and no ids in the error broadcast.
                if (playlist == null) {
                    // set final status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // Broadcast error
                    broadcastError(null, null);
                    // exit
                    return;
                }
                // extract parameters
                String playlistId = playlist.id;
                // Each resource id defaults to 0, which names no resource, so getStringArray
                // throws Resources.NotFoundException if any of these extras is left out.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // An empty filename turns saving off, but a null one passes this check; with
                // saving requested, savePlaylist then rejects the null name with ERROR_SAVING.
                boolean saveAfterExpanding = (!"".equals(filename) &&
                        intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
                Playlist expandedPlaylist = null;

                // If expanding cancelled
                if (cancelled) {
                    // set final status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast error
                    broadcastError(null, playlist.id);
                }
                // build the expanded playlist from the resource arrays
                else if (playlist != null) {
                    // get resources
                    Resources resources = getResources();
                    if (resources != null) {
                        // Kept in the field so a cancel request or onDestroy can stop it while
                        // tracks are added.
                        playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
                        if (playlistExpander != null) {
                            // get files
                            String[] files = resources.getStringArray(filesResId);
                            // get titles
                            String[] titles = resources.getStringArray(titlesResId);
                            // get descriptions
                            String[] descriptions = resources.getStringArray(descriptionsResId);
                            // get types
                            String[] trackTypes = resources.getStringArray(typesResId);
                            // id and name come through the constructor; these four lines copy the
                            // rest of the playlist metadata.
                            playlistExpander.author = playlist.author;
                            playlistExpander.category = playlist.category;
                            playlistExpander.title = playlist.title;
                            playlistExpander.source = playlist.source;
                            // After the build, a cancelled builder takes priority over a returned
                            // playlist, so a cancelled expansion never replaces currentPlaylist.
                            expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                        }
                    }
                }

                // if expansion cancelled
                if (playlistExpander != null && playlistExpander.isCancelled()) {
                    // set final status
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    // broadcast error
                    broadcastError(null, playlistId);
                }
                // expanding succeeded
                else if (expandedPlaylist != null) {
                    // set intermediate status
                    setStatus(PlaylistStatus.EXPANDED);
                    if (expandedPlaylist != null) {
                        // Copy to memory
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Replaced before the broadcast, so receivers and the optional save that
                        // follows see the expanded playlist.
                        currentPlaylist = expandedPlaylist;
                        broadcast.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                        sendBroadcast(broadcast);
                    }

                    // Save (if requested)
                    if (saveAfterExpanding) {
                        // EXPANDED is only an intermediate status here; savePlaylist moves it on
                        // to SAVED or ERROR_SAVING.
                        savePlaylist(expandedPlaylist, filename);
                    }
                } else {
                    // set final status
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // broadcast error
                    broadcastError(null, playlistId);
                }
            }
            // saving
            else if (ACTION_SAVE.equals(action)) {
                // set status
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever currentPlaylist holds; with none, savePlaylist sets ERROR_SAVING
                // and broadcasts ERROR.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
        }
    }
}
