/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a broadcast with CATEGORY_DEFAULT. The loaded or expanded playlist
 * is kept in a static field that other code reads through getPlaylist. Every status change is also
 * committed to SharedPreferences, so any component can ask isLoading, isSaving or isExpanding
 * without binding to the service. ACTION_EXPAND uses the current playlist as its template, so a
 * load or setPlaylist must come first. ACTION_CANCEL is acted on in onStartCommand on the main
 * thread, through flags and handler fields that the worker thread checks.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.res.Resources;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio221674_PlaylistManager extends IntentService {

  //
  // ===========================================================
  // Constants
  // ===========================================================
  //
  static final public String PREFS_KEY = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager";

  /**
   * Intent actions accepted by onHandleIntent; CANCEL is acted on in onStartCommand instead.
   */
  static final public String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.action.CANCEL";
  static final public String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.action.LOAD";
  static final public String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.action.EXPAND";
  static final public String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.action.SAVE";

  /**
   * Broadcast actions sent back to receivers; ERROR and NOT_LOADED carry the status name in
   * EXTRA_STATUS.
   */
  static final public String BROADCAST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  static final public String BROADCAST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_LOADED";
  static final public String BROADCAST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  static final public String BROADCAST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.PLAYLIST_SAVED";
  static final public String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio221674.PlaylistManager.broadcast.ERROR";

  /**
   * Extra keys shared by incoming requests and outgoing broadcasts.
   */
  static final public String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
  static final public String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
  static final public String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
  static final public String EXTRA_MAX_AGE_MILLISECONDS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
  static final public String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
  static final public String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
  static final public String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  static final public String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  static final public String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

  //
  // ===========================================================
  // Fields
  // ===========================================================
  //

  /**
   * The currently loaded Playlist
   */
  private static Playlist currentPlaylist = null;

  /**
   * The status of the current or last running load/save operation.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * The PlaylistFile instance for loading and saving
   * the file. (Needs to be accessible from onDestroy
   * to cancel load/save operations.)
   */
  private volatile Playlist.PlaylistFile fileHandler = null;

  /**
   * The PlaylistBuilder instance for building the expanded Playlist.
   * (Needs to be accessible from onDestroy to cancel
   * the expansion.)
   */
  private volatile Playlist.PlaylistBuilder expander = null;

  /**
   * Set by ACTION_CANCEL on the main thread and read on the worker thread, hence volatile; nothing
   * in this class sets it back to false.
   */
  private volatile boolean cancelled = false;

  /**
   * The name given to super is used for the worker thread.
   */
  public Audio221674_PlaylistManager() {
    super("Audio221674_PlaylistManager");
  }

  /**
   * Static, so the playlist outlives a single service instance and is shared with callers in the
   * same process.
   */
  static Playlist getPlaylist() {
    return currentPlaylist;
  }

  static void setPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  // Load the playlist and just return null if not found, stale, or if error trying to load
  private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
    // Stays null unless the file loads, is not cancelled or failed, and passes the age check.
    Playlist result = null;

      // Stored in the field rather than a local so onStartCommand and onDestroy can mark it
      // cancelled while load runs.
      fileHandler = new Playlist.PlaylistFile();
      if(fileHandler != null) {
        try {

          // The time is taken before loading, so the age is measured from the start of the
          // request, not its end.
          long nowMilliseconds = java.lang.System.currentTimeMillis();
          fileHandler.load(this, filename);
          // A cancelled header load returns null and leaves the status as the caller set it; a
          // failed one returns null with ERROR_LOADING.
          if(!fileHandler.isCancelled() && !fileHandler.hasFailed()) {
            long age = nowMilliseconds - fileHandler.timestamp;
            // A max age of zero or less turns the age check off. Example: max 86,400,000 ms and a
            // file written 7,200,000 ms ago gives FRESH; a timestamp in the future gives a
            // negative age and so STALE.
            if((maxAgeMilliseconds <= 0) ||
              ((age >= 0) && (age <= maxAgeMilliseconds))
              ) {
              // The file is only turned into a Playlist once it is known to be fresh.
              result = fileHandler.toPlaylist(this);
              setStatus(PlaylistStatus.FRESH);
            }
            else {
              setStatus(PlaylistStatus.STALE);
            }
          }
          else if(!fileHandler.isCancelled()) {
            // A failure that was not a cancellation is reported as a load error; a cancelled load
            // leaves the status unchanged here.
            setStatus(PlaylistStatus.ERROR_LOADING);
          }

        }
        catch(java.io.FileNotFoundException e) {
          // FileNotFoundException is a subclass of IOException, so it must be caught first to
          // report NOT_FOUND rather than ERROR_LOADING.
          setStatus(PlaylistStatus.NOT_FOUND);
        }
        catch(java.io.IOException iox) {
          iox.printStackTrace();
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      }

    return result;
  }

  /**
   * Reads the status last committed by setStatus from any context; returns UNKNOWN when nothing
   * has been stored yet.
   */
  static PlaylistStatus loadStatus(android.content.ContextWrapper acw) {
    PlaylistStatus result = PlaylistStatus.UNKNOWN;
    android.content.SharedPreferences prefs = acw.getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    if(prefs != null) {
      if(prefs.contains("STATUS")) {
        result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }
    return result;
  }


  /**
   * Check if we are waiting to finish expanding the playlist
   */
  static boolean isExpanding(android.content.ContextWrapper acw) {
    PlaylistStatus pls = loadStatus(acw);
    return (pls == PlaylistStatus.EXPANDING);
  }

  /**
   * Check if we are waiting to finish expanding the playlist or finish loading it.
   */
  static boolean isLoading(android.content.ContextWrapper acw) {
    PlaylistStatus pls = loadStatus(acw);
    // EXPANDING counts as loading too, since an expansion produces a new playlist.
    if(pls == PlaylistStatus.LOADING || pls == PlaylistStatus.EXPANDING) return true;
    else return false;
  }

  /**
   * Check if we are waiting to finish expanding the playlist or finish saving it
   */
  static boolean isSaving(android.content.ContextWrapper acw) {
    PlaylistStatus pls = loadStatus(acw);
    // EXPANDING counts as saving too, since an expansion may be followed by a save.
    if(pls == PlaylistStatus.SAVING || pls == PlaylistStatus.EXPANDING) return true;
    else return false;
  }

  /**
   * Needs a non-null playlist and a non-empty filename; otherwise, and on IOException, it falls
   * through to ERROR_SAVING and an error broadcast.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    if(playlist != null && filename != null && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      fileHandler = new Playlist.PlaylistFile(playlist);
      if(fileHandler == null) {
        return;
      }
      try {
        fileHandler.save(this, filename);
        setStatus(PlaylistStatus.SAVED);
        android.content.Intent intent_broadcastSaved = new android.content.Intent();
        intent_broadcastSaved.setAction(Audio221674_PlaylistManager.BROADCAST_SAVED);
        intent_broadcastSaved.addCategory(android.content.Intent.CATEGORY_DEFAULT);
        intent_broadcastSaved.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(intent_broadcastSaved);
        // Returning here skips the error status and error broadcast below.
        return;
      }
      catch(java.io.IOException iox) {
        iox.printStackTrace();
      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Keeps the field for in-process use and commits to SharedPreferences synchronously, so the
   * status is stored before any broadcast that follows is sent.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    android.content.SharedPreferences prefs = getSharedPreferences(PREFS_KEY, MODE_PRIVATE);
    if(prefs != null) {
      android.content.SharedPreferences.Editor prefsEdit = prefs.edit();
      if(prefsEdit != null) {
        prefsEdit.putString("STATUS", status.name());
        prefsEdit.commit();
      }
    }
  }

  /**
   * Puts in the current status, so receivers can tell which step failed; filename and playlist id
   * are added only when known.
   */
  private void broadcastError(String filename, String playlistId) {
    android.content.Intent intent_broadcastError = new android.content.Intent();
    intent_broadcastError.setAction(Audio221674_PlaylistManager.BROADCAST_ERROR);
    intent_broadcastError.addCategory(android.content.Intent.CATEGORY_DEFAULT);
    intent_broadcastError.putExtra(EXTRA_STATUS, status.name());
    if(filename != null) intent_broadcastError.putExtra(EXTRA_FILENAME, filename);
    if(playlistId != null) intent_broadcastError.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    sendBroadcast(intent_broadcastError);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {
    // A save in progress is left to finish; a running load is cancelled
    if(status != PlaylistStatus.SAVING && fileHandler != null) {
      // Only a handler that is still pending or running is marked; a finished one is left as is.
      if(fileHandler.isPending() || fileHandler.isRunning()) {
        fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    // Expansion is cancelled whether or not a save is running.
    if(expander != null) {
      if(expander.isPending() || expander.isRunning()) {
        expander.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(android.content.Intent intent) {
    // Runs on the worker thread, one queued intent at a time, so a long load delays any later
    // requests.
    if (intent != null) {
        String action = intent.getAction();

        if (ACTION_LOAD.equals(action)) {
          // LOADING is committed before anything else, so isLoading reports true for the whole
          // request.
          setStatus(PlaylistStatus.LOADING);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // Default max age is 24 hours: 24 * 1000 * 60 * 60 = 86,400,000 ms.
          long maxAgeMilliseconds =
            intent.getLongExtra(EXTRA_MAX_AGE_MILLISECONDS, 24 * 1000 * 60 * 60);

          if(filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_LOADING);
            broadcastError(filename, null);
          }
          else {
            Playlist playlist = loadPlaylist(filename, maxAgeMilliseconds);
            // Cancellation is checked before the result, so a cancelled request reports
            // CANCELLED_LOADING even if a playlist came back.
            if(cancelled || (fileHandler != null && fileHandler.isCancelled()) || (expander != null && expander.isCancelled())) {
              setStatus(PlaylistStatus.CANCELLED_LOADING);
              broadcastError(filename, null);
            }
            else if(playlist != null) {
              if(playlist != null) {
                android.content.Intent intent_broadcastLoaded = new android.content.Intent();
                intent_broadcastLoaded.setAction(Audio221674_PlaylistManager.BROADCAST_LOADED);
                intent_broadcastLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // The playlist is stored before the broadcast, so receivers can read it at once
                // with getPlaylist.
                Audio221674_PlaylistManager.setPlaylist(playlist);
                intent_broadcastLoaded.putExtra(EXTRA_FILENAME, filename);
                sendBroadcast(intent_broadcastLoaded);
              }
            }
            else {
              // Status here is NOT_FOUND, STALE or ERROR_LOADING.
              android.content.Intent intent_broadcastNotLoaded = new android.content.Intent();
              intent_broadcastNotLoaded.setAction(Audio221674_PlaylistManager.BROADCAST_NOT_LOADED);
              intent_broadcastNotLoaded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
              // Receivers use the status to tell a missing file from a stale or unreadable one.
              intent_broadcastNotLoaded.putExtra(EXTRA_STATUS, status.name());
              intent_broadcastNotLoaded.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(intent_broadcastNotLoaded);
            }
          }
        }
        else if(ACTION_EXPAND.equals(action)) {
          // EXPANDING is committed first, so isLoading, isSaving and isExpanding all report true
          // while expansion runs.
          setStatus(PlaylistStatus.EXPANDING);

          // The template is whatever playlist was last loaded, expanded or set.
          Playlist template = currentPlaylist;
          String templateId = null;
          Playlist newPlaylist = null;
          Resources resources = null;
          int filesResId = 0;
          int titlesResId = 0;
          int descriptionsResId = 0;
          int trackTypesResId = 0;
          String filename = null;
          boolean saveAfterExpand = false;

          if(template != null) {
            templateId = template.id;
            // Each resource id defaults to 0 when the extra is absent.
            filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            filename = intent.getStringExtra(EXTRA_FILENAME);
            // An empty filename turns off saving after expansion.
            if(!"".equals(filename)) {
              saveAfterExpand = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            }

            // A cancel that arrived before this point skips the build entirely.
            if(cancelled) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, template.id);
            }
            else if(template != null && (resources = getResources()) != null) {
              // Kept in the field so a cancel from onStartCommand or onDestroy can stop the build.
              expander = new Playlist.PlaylistBuilder(template.id, template.name);
              if (expander != null) {
                String[] audioFiles = resources.getStringArray(filesResId);
                String[] titles = resources.getStringArray(titlesResId);
                String[] descriptions = resources.getStringArray(descriptionsResId);
                String[] trackTypes = resources.getStringArray(trackTypesResId);
                // The playlist metadata carries over from the template to the expanded playlist.
                expander.title = template.title;
                expander.author = template.author;
                expander.description = template.description;
                expander.category = template.category;
                // The four resource arrays supply the tracks added to the builder.
                newPlaylist =
                  expander.addTracks(audioFiles, titles, descriptions, trackTypes).build();
              }
            }
            // Checked after the build, so a cancel during building wins over any playlist it
            // returned.
            if(expander != null && expander.isCancelled()) {
              setStatus(PlaylistStatus.CANCELLED_EXPANDING);
              broadcastError(null, templateId);
            }
            else if(newPlaylist != null) {
              setStatus(PlaylistStatus.EXPANDED);
              if(newPlaylist != null) {
                android.content.Intent intent_broadcastExpanded =
                  new android.content.Intent();
                intent_broadcastExpanded.setAction(Audio221674_PlaylistManager.BROADCAST_EXPANDED);
                intent_broadcastExpanded.addCategory(android.content.Intent.CATEGORY_DEFAULT);
                // The expanded playlist replaces the template as the shared playlist before
                // receivers are told.
                Audio221674_PlaylistManager.setPlaylist(newPlaylist);
                intent_broadcastExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                sendBroadcast(intent_broadcastExpanded);
              }
              // The save runs after the EXPANDED broadcast, and its own SAVING and SAVED or
              // ERROR_SAVING status replaces EXPANDED.
              if(saveAfterExpand) {
                savePlaylist(newPlaylist, filename);
              }
            }
            else {
              // Reached when the builder gave no playlist.
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, templateId);
            }
          }
          else {
            // Without a loaded template there is nothing to expand.
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, null);
          }
        }
        else if(ACTION_SAVE.equals(action)) {
          // Saves whichever playlist is currently shared, loaded or expanded.
          setStatus(PlaylistStatus.SAVING);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          savePlaylist(currentPlaylist, filename);
        }
        else if(ACTION_CANCEL.equals(action)) {
          // Cancelling is handled in onStartCommand
        }
    }
  }

  @Override
  public int onStartCommand(android.content.Intent intent, int flags, int startId) {
    if (intent != null) {
      String action = intent.getAction();
      // onStartCommand runs on the main thread before the intent is queued, so a cancel reaches a
      // load or expansion that is already running on the worker thread.
      if (ACTION_CANCEL.equals(action)) {
        cancelled = true;
        if(fileHandler != null) fileHandler.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        if(expander != null) expander.cancel();
        stopSelf();
      }
    }
    // The cancel intent is still queued, but onHandleIntent does nothing with it.
    return super.onStartCommand(intent, flags, startId);
  }

}
