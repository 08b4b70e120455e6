/*
 * Runs playlist loading, expansion and saving on an IntentService worker thread, chosen by the
 * LOAD, EXPAND, SAVE and CANCEL intent actions, and reports each outcome as a broadcast. Each step
 * records a PlaylistStatus in the status field and in a private preferences file. Other components
 * can poll that progress through the static readStatus, isLoading, isExpanding and isSaving. The
 * static currentPlaylist is shared state: a successful LOAD or EXPAND replaces it, EXPAND builds
 * from it, and SAVE writes it out. CANCEL is acted on in onStartCommand, which flags the service,
 * cancels any loader or expander in flight and stops the service.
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
 * Queued intents are handled one after another, each to completion, so a LOAD followed by an
 * EXPAND builds from the playlist that the load stored.
 */
public class Audio221662_PlaylistManager extends IntentService {

//***************************************************
// region ~~~השדות ~~~
//***************************************************

    private volatile boolean cancelled;
    /**
     * The loader and expander are assigned on the worker thread but read and cancelled from
     * onStartCommand and onDestroy on the main thread, which is why they and the cancelled flag
     * are volatile.
     */
    private volatile com.valneren.audiobible.holybible.hyby.Playlist.PlaylistBuilder expander;
    private volatile com.valneren.audiobible.holybible.hyby.Playlist.PlaylistFile loader;
    /**
     * In-memory copy of the last value passed to setStatus; broadcastError and the
     * PLAYLIST_NOT_LOADED broadcast send its name, so it must be set before they run.
     */
    private volatile com.valneren.audiobible.holybible.hyby.PlaylistStatus status;
// endregion ~~~השדות ~~~

//***************************************************
// region ~~~ בנאים ~~~
//***************************************************
    public Audio221662_PlaylistManager() {
        super("Audio221662_PlaylistManager");

        // Only the field starts at UNKNOWN; the value stored in preferences stays as the last run
        // left it until the first setStatus call.
        status = com.valneren.audiobible.holybible.hyby.PlaylistStatus.UNKNOWN;
    }



// endregion ~~~ בנאים ~~~

//***************************************************
// region ~~~Methods~~~
//***************************************************



    static Playlist getCurrentPlaylist() {
        // Static, so it outlives each service instance; it is null until a LOAD or EXPAND succeeds
        // or setCurrentPlaylist is called.
        return currentPlaylist;
    }

    /**
     * Returns null when the load is cancelled, fails, finds no file or finds a stale file. The
     * status is set for every case except cancel.
     */
    private Playlist loadPlaylist(String playlistName, long maxAgeMillisecs) {
        Playlist p = null;
        loader = new com.valneren.audiobible.holybible.hyby.Playlist.PlaylistFile();
        if (loader != null) {
            try {
                // Taken before load, so the time spent opening does not count toward the file's
                // age.
                long timestamp = System.currentTimeMillis();
                // The load can be cancelled from the main thread while it runs, which is why
                // isCancelled is checked as soon as it returns.
                loader.load(this, playlistName);
                boolean loadCancelled = loader.isCancelled();
                // On cancel, returns without touching status, so it stays as the caller set it
                // (LOADING).
                if (loadCancelled || loader.hasFailed()) {
                    if (!loadCancelled) {
                        setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.ERROR_LOADING);
                    }
                    return p;
                }

                // A saved playlist older than the allowed age (or dated in the future) is stale
                long lastModified = timestamp - loader.timestamp;
                // With the default maxAge of 86400000 ms, a file stamped 90000000 ms before
                // timestamp gives lastModified 90000000 and is STALE. One stamped 1000 ms after it
                // gives -1000 and is also STALE. A maxAge of 0 or less skips the age check.
                if (maxAgeMillisecs > 0L && (lastModified < 0L || lastModified > maxAgeMillisecs)) {
                    setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.STALE);
                    return p;
                }
                // Reached only for a load that was not cancelled, did not fail and is not stale,
                // so FRESH is set only when a playlist is returned.
                p = loader.toPlaylist(this);
                setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.FRESH);
            } catch (FileNotFoundException e) {
                // FileNotFoundException is a subclass of IOException, so this catch must come
                // first for a missing file to map to NOT_FOUND rather than ERROR_LOADING.
                setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.ERROR_LOADING);
            }
        }

        return p;
    }

    /**
     * Reads the same preferences file and key that setStatus writes, so it reports the progress of
     * whichever service instance last ran; an absent key yields UNKNOWN.
     */
    static com.valneren.audiobible.holybible.hyby.PlaylistStatus readStatus(ContextWrapper context) {
        com.valneren.audiobible.holybible.hyby.PlaylistStatus status = com.valneren.audiobible.holybible.hyby.PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains("STATUS")) {
            String storedName = prefs.getString("STATUS", com.valneren.audiobible.holybible.hyby.PlaylistStatus.UNKNOWN.name());
            // valueOf needs the stored text to be an exact constant name, which holds for values
            // written by setStatus because it stores name().
            status = com.valneren.audiobible.holybible.hyby.PlaylistStatus.valueOf(storedName);
        }

        return status;
    }

    /**
     * Replaces the shared playlist that SAVE writes out and EXPAND builds from.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * A null playlist or a null or empty name skips saving and reports ERROR_SAVING with an ERROR
     * broadcast. Otherwise status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast,
     * or to ERROR_SAVING with an ERROR broadcast if save throws.
     */
    private void savePlaylist(Playlist playlist, String playlistName) {
        if (playlist != null && playlistName != null && !"".equals(playlistName)) {
            setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.SAVING);
            // Replacing loader with a save-mode file means a CANCEL in onStartCommand targets this
            // save, while onDestroy leaves it alone because status is SAVING.
            loader = new com.valneren.audiobible.holybible.hyby.Playlist.PlaylistFile(playlist);
            if (loader == null) {
                return;
            } else {
                try {
                    loader.save(this, playlistName);
                    setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.SAVED);
                    Intent savedIntent = new Intent();
                    savedIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_SAVED");
                    savedIntent.addCategory("android.intent.category.DEFAULT");
                    savedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistName);
                    sendBroadcast(savedIntent);
                } catch (IOException e) {
                    e.printStackTrace();
                    setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.ERROR_SAVING);
                    // broadcastError sends the current status, so ERROR_SAVING is set just before
                    // it.
                    this.broadcastError(playlistName, null);
                }

            }

        } else {
            setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.ERROR_SAVING);
            this.broadcastError(playlistName, null);
        }
    }

    /**
     * The field is updated first so broadcasts sent right after carry this status; commit writes
     * synchronously, so a readStatus call made after this returns sees the new value.
     */
    private void setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager", Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("STATUS", newStatus.name());
                editor.commit();
            }
        }

    }

    /**
     * The STATUS extra is always present, while FILENAME and PLAYLIST_ID are added only when
     * non-null. Callers here pass at most one of them: the name for load and save errors, the id
     * for expand errors.
     */
    private void broadcastError(String playlistName, String playlistId) {
        Intent in = new Intent();
        in.setAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.ERROR");
        in.addCategory("android.intent.category.DEFAULT");
        String statusName = status.name();
        in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", statusName);
        if (playlistName != null) {
            in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistName);
        }

        if (playlistId != null) {
            in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }

        sendBroadcast(in);
    }

    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == com.valneren.audiobible.holybible.hyby.PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        com.valneren.audiobible.holybible.hyby.PlaylistStatus status = readStatus(context);
        // EXPANDING counts as loading here and as saving in isSaving, so during an expand all
        // three checks return true.
        return status == com.valneren.audiobible.holybible.hyby.PlaylistStatus.LOADING || status == com.valneren.audiobible.holybible.hyby.PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        com.valneren.audiobible.holybible.hyby.PlaylistStatus status = readStatus(context);
        return status == com.valneren.audiobible.holybible.hyby.PlaylistStatus.SAVING || status == com.valneren.audiobible.holybible.hyby.PlaylistStatus.EXPANDING;
    }



    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        // A loader that is saving is not cancelled here, so a save under way when the service is
        // destroyed is not marked cancelled; a pending or running load is.
        if (status != com.valneren.audiobible.holybible.hyby.PlaylistStatus.SAVING && loader != null && (loader.isRunning() || loader.isPending())) {
            loader.state = com.valneren.audiobible.holybible.hyby.Playlist.PlaylistFile.LoaderState.CANCELLED;
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }

    /**
     * Runs on the IntentService worker thread. Every action except CANCEL sets a status and sends
     * at least one broadcast before returning.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.LOAD".equals(action)) {
                this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.LOADING);
                String playlistName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                // 86400000 ms is one day, used when the intent gives no max age.
                long maxAgeMillisecs = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                Playlist p = null;
                if (playlistName != null && !"".equals(playlistName)) {
                    p = this.loadPlaylist(playlistName, maxAgeMillisecs);
                    // A cancel from any of the three sources wins over the load result, so a
                    // playlist read just before the cancel is dropped and CANCELLED_LOADING is
                    // broadcast instead.
                    if (cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled())) {
                        this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.CANCELLED_LOADING);
                        this.broadcastError(playlistName, null);
                        return;
                    }

                    if (p != null) {
                        if (p != null) {
                            Intent in = new Intent();
                            in.setAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_LOADED");
                            in.addCategory("android.intent.category.DEFAULT");
                            // Stored before the broadcast goes out, so receivers that call
                            // getCurrentPlaylist get the new playlist.
                            com.valneren.audiobible.holybible.hyby.Audio221662_PlaylistManager.setCurrentPlaylist(p);
                            in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistName);
                            sendBroadcast(in);
                            return;
                        }

                        return;
                    }

                    // Here p is null and status holds the reason loadPlaylist set (NOT_FOUND,
                    // STALE or ERROR_LOADING), sent so receivers can tell a missing or stale file
                    // from a failure.
                    Intent in = new Intent();
                    in.setAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                    in.addCategory("android.intent.category.DEFAULT");
                    String statusName = status.name();
                    in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", statusName);
                    in.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", playlistName);
                    sendBroadcast(in);
                    return;
                }

                // Reached only when the intent has no file name or an empty one.
                this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.ERROR_LOADING);
                this.broadcastError(playlistName, null);
                return;
            }

            if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.EXPAND".equals(action)) {
                this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.EXPANDING);
                Playlist p = null;
                com.valneren.audiobible.holybible.hyby.Playlist currentPlaylist = com.valneren.audiobible.holybible.hyby.Audio221662_PlaylistManager.getCurrentPlaylist();
                if (currentPlaylist != null) {
                    String playlistId = currentPlaylist.id;
                    int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    String playlistName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                    // An empty name turns saving off, but a null name leaves it on, and
                    // savePlaylist then reports ERROR_SAVING after the expand succeeds.
                    boolean saveAfterExpanding = !"".equals(playlistName) && intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
                    if (cancelled) {
                        this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, currentPlaylist.id);
                    } else if (currentPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The builder keeps the current playlist's id and name; the four
                            // metadata fields are copied onto it before addTracks so the built
                            // playlist carries them.
                            expander = new com.valneren.audiobible.holybible.hyby.Playlist.PlaylistBuilder(currentPlaylist.id, currentPlaylist.name);
                            if (expander != null) {
                                // Each of the four resource-id extras names a string-array
                                // resource that supplies one of the lists passed to addTracks.
                                String[] folderArray = res.getStringArray(filesResId);
                                String[] titleArray = res.getStringArray(titlesResId);
                                String[] descriptionArray = res.getStringArray(descriptionsResId);
                                String[] trackTypeArray = res.getStringArray(trackTypesResId);
                                com.valneren.audiobible.holybible.hyby.Playlist.PlaylistBuilder builder = expander;
                                builder.description = currentPlaylist.description;
                                builder.title = currentPlaylist.title;
                                builder.author = currentPlaylist.author;
                                builder.category = currentPlaylist.category;
                                p = builder
                                        .addTracks(folderArray, titleArray, descriptionArray, trackTypeArray)
                                        .build();
                            }
                        }
                    }

                    // Catches a cancel that happened during addTracks() or build().
                    if (expander != null && expander.isCancelled()) {
                        this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.CANCELLED_EXPANDING);
                        this.broadcastError(null, playlistId);
                        return;
                    }

                    if (p != null) {
                        // The expanded playlist replaces the shared one, so a later SAVE writes
                        // the expanded form.
                        this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.EXPANDED);
                        if (p != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                            expandedIntent.addCategory("android.intent.category.DEFAULT");
                            com.valneren.audiobible.holybible.hyby.Audio221662_PlaylistManager.setCurrentPlaylist(p);
                            expandedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", p.id);
                            sendBroadcast(expandedIntent);
                        }

                        if (saveAfterExpanding) {
                            // Status then moves to SAVING and ends as SAVED or ERROR_SAVING, so
                            // EXPANDED is not the final stored status in this case.
                            this.savePlaylist(p, playlistName);
                            return;
                        }
                    } else {
                        this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.ERROR_EXPANDING);
                        this.broadcastError(null, playlistId);
                    }

                    return;
                }

                // Reached when there is no current playlist, so there is neither a name nor an id
                // to attach.
                this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.ERROR_EXPANDING);
                this.broadcastError(null, null);
                return;
            }

            if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.SAVE".equals(action)) {
                this.setStatus(com.valneren.audiobible.holybible.hyby.PlaylistStatus.SAVING);
                String playlistName = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
                // Saves whatever the shared playlist holds; with none, savePlaylist reports
                // ERROR_SAVING.
                this.savePlaylist(com.valneren.audiobible.holybible.hyby.Audio221662_PlaylistManager.getCurrentPlaylist(), playlistName);
                return;
            }

            if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.CANCEL".equals(action)) {
                // The cancel was already carried out in onStartCommand when the intent arrived, so
                // nothing is left to do once it is dequeued.
                return;
            }
        }

    }

    /**
     * Runs on the main thread before the intent joins the worker queue, which lets CANCEL reach a
     * load or expand already running instead of waiting behind it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if ("com.valneren.audiobible.holybible.hyby.Audio221662.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled = true;
                if (loader != null) {
                    loader.state = com.valneren.audiobible.holybible.hyby.Playlist.PlaylistFile.LoaderState.CANCELLED;
                }

                if (expander != null) {
                    expander.cancel();
                }

                // Stopping leads to onDestroy, which repeats the cancel for any loader or expander
                // still pending or running.
                stopSelf();
            }
        }

        // The CANCEL intent still goes to super, so it is also queued and later reaches
        // onHandleIntent.
        return super.onStartCommand(intent, flags, startId);
    }

// endregion ~~~ Methods ~~~

    static private Playlist currentPlaylist;

}
