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
 * `IntentService` that wraps the `Playlist.PlaylistFile` and `Playlist.PlaylistBuilder` loading, 
 * expanding and saving logic, accessible to the UI using Broadcast receivers. 
 * Status information events are also sent using Broadcast receivers.
 */
public class Audio220023_PlaylistManager extends IntentService {
	
  /**
   * Static, so it outlives any one service instance and is shared with UI code through
   * getCurrentPlaylist() and setCurrentPlaylist().
   */
  private static Playlist currentPlaylist;
  /**
   * These fields are volatile because the worker thread writes them while onStartCommand() and
   * onDestroy() read them on the main thread to cancel work.
   */
  private volatile Playlist.PlaylistFile store;
  private volatile Playlist.PlaylistBuilder expander;
  private volatile boolean cancelled;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Can be called to get the current playlist that was just loaded or expanded 
   * by the `PlaylistManager`. This is just an accessor for the static `currentPlaylist` field.
   * 
   * @return The current `Playlist`, or `null` if there is none. 
   */
  static Playlist getCurrentPlaylist() {
	  return currentPlaylist;
  }

  /** 
   * Accessible action for loading an existing `Playlist` file. 
   * The playlist file name of the playlist file is expected in Intent extra `EXTRA_FILENAME`.
   * Optionally a maximum file age can be passed using Intent extra `EXTRA_MAX_AGE_MILLISECS`.
   */
  private static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.action.LOAD";
  /** 
   * Accessible action for expanding a `Playlist` based on the just loaded playlist in `currentPlaylist`. 
   * The resource ID's of the files, titles, descriptions and track types of the audio files 
   * that will be added to the playlist are expected in the Intent extras `EXTRA_FILES_RES_ID` 
   * `EXTRA_TITLES_RES_ID`, `EXTRA_DESCRIPTIONS_RES_ID` and `EXTRA_TRACK_TYPES_RES_ID`.
   * `PlaylistManager` uses the author, title, description and category attributes of the currently loaded playlist
   * for the new expanded playlist.
   * Optionally the playlist can be saved right after expanding using the file name passed in `EXTRA_FILENAME`, and 
   * set the `EXTRA_SAVE_AFTER_EXPANDING` extra `boolean` to true.
   * <p>
   * Note: there needs to be a `currentPlaylist`. This is the playlist that was loaded or expanded by this `PlaylistManager`
   * (i.e. its broadcast receiver didn't send an `ERROR` broadcast event).
   */
  private static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.action.EXPAND";
  /** 
   * Accessible action for saving a `Playlist` to file. 
   * The playlist file name of the playlist file is expected in Intent extra `EXTRA_FILENAME`.
   * <p>
   * Note: there needs to be a `currentPlaylist`. This is the playlist that was loaded or expanded by this `PlaylistManager`
   * (i.e. its broadcast receiver didn't send an `ERROR` broadcast event).
   */
  private static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.action.SAVE";
  /** 
   * Accessible action for cancelling the current loading or expanding action by this `PlaylistManager`. 
   */
  private static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.action.CANCEL";

  /** Accessible broadcast event for a loaded media `Playlist`. */
  public static final String BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_LOADED";
  /** Accessible broadcast event for a expanded media `Playlist`. */
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  /** Accessible broadcast event for a saved media `Playlist`. */
  public static final String BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_SAVED";
  /** Accessible broadcast event for a media `Playlist` that could not be loaded. */
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  /** Accessible broadcast event for an error that occurred while loading, saving or expanding a `Playlist`. */
  public static final String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager.broadcast.ERROR";

  /** Playlist file name extra for loading or saving a playlist file */
  public static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
  /** Expanding playlist resource ID of the audio files */
  public static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
  /** Expanding playlist resource ID of the audio titles */
  public static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
  /** Expanding playlist resource ID of the audio descriptions */
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  /** Expanding playlist resource ID of the audio track types */
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  /** Extra parameter with the ID of a playlist that was expanded or was being expanded when something went wrong */
  public static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
  /** Expanding playlist file save after expand extra parameter */
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  /** Loading playlist file age in milliseconds parameter */
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
  /** Extra parameter with the status code */
  public static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";

  /** Playlist status shared preferences file key */
  public static final String ID_PREF_STATUS = "com.valneren.audiobible.holybible.hyby.Audio220023.PlaylistManager";
  /** `PlaylistManager` current status shared preference key */
  private static final String PREF_STATUS = "STATUS";

  /**
   * Attempts to load the playlist file with the given `filename`.
   * If the playlist file does not exist, can not be accessed, is too old or is not a valid playlist file 
   * this method will return `null`. The `PlaylistStatus` will be set accordingly. 
   * 
   * @param filename The playlist file name.
   * @param maxAgeMilliSecs The maximum age of the playlist file in milliseconds (0 or less means no limit).
   * @return The loaded `Playlist` object, or `null` if it could not be loaded.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
	// Stays null unless the file is read without abort or failure and is young enough.
	Playlist playlist = null;
    store = new Playlist.PlaylistFile();
    if (store != null) {
      try {
        // Taken before the read, so a slow read doesn't add to the measured age.
        long now = System.currentTimeMillis();

        store.load(this, filename);
        // If the read is aborted, no status is set here, so the caller's LOADING status stays; a
        // read that fails without throwing sets ERROR_LOADING.
        if (!store.isCancelled() && !store.hasFailed()) {
          // A timestamp later than now gives a negative age, which counts as STALE unless the
          // age limit is off.
          long time = now - store.timestamp;
          // With maxAgeMilliSecs 86400000, a file modified 90000000 ms ago is STALE and null is
          // returned.
          if ((maxAgeMilliSecs <= 0) || ((time >= 0) && (time <= maxAgeMilliSecs))) {
            playlist = store.toPlaylist(this);
            setStatus(PlaylistStatus.FRESH);
          } else {
            setStatus(PlaylistStatus.STALE);
          }
        } else if (!store.isCancelled()) {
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
   * Gets the last known status that was stored in the shared preferences 
   * using the `setStatus()` method. If the status is unknown, `PlaylistStatus.UNKNOWN` is returned.
   * 
   * @return The current status of the loading, saving or expanding process.
   */
  static PlaylistStatus readStatus(ContextWrapper context) {
    // default return value = unknown status. This may be because the status has not been set yet.
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // if a current status was stored then read it:
    SharedPreferences preferences = context.getSharedPreferences(ID_PREF_STATUS, Context.MODE_PRIVATE);
    // If the key was never written, UNKNOWN is returned.
    if ((preferences != null) && preferences.contains(PREF_STATUS)) {
      // The stored value is an enum name written by setStatus(); renaming a PlaylistStatus
      // constant makes valueOf() throw IllegalArgumentException for an older stored value.
      status = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    return status;
  }

  /**
   * Replaces the current playlist.
   * 
   * @param playlist The new current `Playlist`.
   */
  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * Saves `playlist` to the file `filename` and sends a broadcast event when it was saved.
   * If there is nothing to save or saving fails an error broadcast event is sent instead.
   * 
   * @param playlist The `Playlist` to save.
   * @param filename The playlist file name.
   */
  private void savePlaylist(Playlist playlist, String filename) {
    // A null playlist or a null or empty filename skips the write and goes straight to
    // ERROR_SAVING.
    if ((playlist != null) && (filename != null) && !"".equals(filename)) {
      setStatus(PlaylistStatus.SAVING);
      // The store field now refers to the save, and onDestroy() leaves it untouched while the
      // status is SAVING.
      store = new Playlist.PlaylistFile(playlist);
      if (store == null) {
        return;
      }
      try {
        store.save(this, filename);
        // SAVED is stored before the broadcast, so receivers calling readStatus() already see it.
        setStatus(PlaylistStatus.SAVED);

        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        sendBroadcast(savedIntent);
        return;
      } catch (IOException ioe) {
        ioe.printStackTrace();
      }
    }
    // Reached on rejected input or an IOException; the success path returns early.
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * Sets the current status of the loading, saving or expanding process 
   * and stores it in the shared preferences file ID_PREF_STATUS.
   * 
   * @param status The new status.
   */
  private void setStatus(PlaylistStatus status) {
    // broadcastError() and onDestroy() read this field, so callers set the status before
    // broadcasting.
    this.status = status;

    SharedPreferences preferences = getSharedPreferences(ID_PREF_STATUS, Context.MODE_PRIVATE);
    if (preferences != null) {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null) {
        editor.putString(PREF_STATUS, status.name());
        // commit() writes synchronously, so other components see the new status as soon as this
        // returns.
        editor.commit();
      }
    }
  }

  /**
   * Sends a broadcast error event to the rest of the app. 
   * The current status is included in the broadcast event, as well as the playlist file name 
   * and the playlist ID when they are known.
   * 
   * @param filename The playlist file name, or `null`.
   * @param playlistId The playlist ID, or `null`.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction(BROADCAST_ERROR);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    // Sends whatever status was set last, so call setStatus() first.
    intent.putExtra(EXTRA_STATUS, status.name());
    if (filename != null) {
      intent.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null) {
     intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(intent);
  }

  /**
   * Returns true if the stored status of this `PlaylistManager` is `EXPANDING` (otherwise false).
   * 
   * @param context The current activity or other context that can be used to access the 
   * `PlaylistManager` current status shared preferences (i.e. the `readStatus()` method).
   * @return `true` if the stored status is `EXPANDING` (otherwise `false`).
   */
  static boolean isExpanding(ContextWrapper context) {
    return (Audio220023_PlaylistManager.readStatus(context) == PlaylistStatus.EXPANDING);
  }

  /**
   * Returns true if the stored status of this `PlaylistManager` is `LOADING` or `EXPANDING` (otherwise false).
   * 
   * @param context The current activity or other context that can be used to access the 
   * `PlaylistManager` current status shared preferences (i.e. the `readStatus()` method).
   * @return `true` if the stored status is `LOADING` or `EXPANDING` (otherwise `false`).
   */
  static boolean isLoadingOrExpanding(ContextWrapper context) {
    // check if the current status read from shared preferences is loading or expanding:
	PlaylistStatus status = Audio220023_PlaylistManager.readStatus(context);
    return(((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)));
  }

  /**
   * Returns true if the stored status of this `PlaylistManager` is `SAVING` or `EXPANDING` (otherwise false).
   * 
   * @param context The current activity or other context that can be used to access the 
   * `PlaylistManager` current status shared preferences (i.e. the `readStatus()` method).
   * @return `true` if the stored status is `SAVING` or `EXPANDING` (otherwise `false`).
   */
  static boolean isSavingOrExpanding(ContextWrapper context) {
    // check if the current status read from shared preferences is saving or expanding:
	PlaylistStatus status = Audio220023_PlaylistManager.readStatus(context);
    return(((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)));
  }

  /**
   * Creates an IntentService based `PlaylistManager`. 
   */
  public Audio220023_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio220023_PlaylistManager");
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }
  
  @Override
  /**
   * Cancels a running playlist file operation (unless the playlist is being saved) 
   * and a running expanding process before the service is destroyed.
   */
  public void onDestroy() {
    // No file-state change is made while a save is in progress.
    if (status != PlaylistStatus.SAVING) {
      if ((store != null) && (store.isPending() || store.isRunning())) {
        store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    // Stops an expansion still running on the worker thread when the service goes away.
    if ((expander != null) && (expander.isPending() || expander.isRunning())) {
	  expander.cancel();
	}
    super.onDestroy();
  }
  
  /**
   * Handles playlist actions sent over in `intent`, i.e. playlist loading, saving and expanding.
   * Sends corresponding broadcast events to the rest of the app, as well as an error message in case something went wrong.
   * 
   * @param intent The intent or action.
   */
  @Override                            
  protected void onHandleIntent(Intent intent) {

    if (intent != null) {
      final String action = intent.getAction();

      // 1. Playlist loading action:
      if (ACTION_LOAD.equals(action)) {
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // Defaults to 86400000 ms, that is 24 h × 60 min × 60 s × 1000 ms, or one day.
        long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
        // A null or empty filename never reaches loadPlaylist().
        if ((filename == null) || "".equals(filename)) {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } else {
          Playlist playlist = loadPlaylist(filename, maxAge);

          // immediately after loading check if the process was cancelled:
          if ((cancelled) || ((store != null) && (store.isCancelled())) || ((expander != null) && (expander.isCancelled()))) {
            // the store or expander indicates it was cancelled, or this PlaylistManager was cancelled: report it and abort the rest
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } else if (playlist == null) {
            // The status lets receivers tell NOT_FOUND, STALE and ERROR_LOADING apart.
            // currentPlaylist is left unchanged.
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_STATUS, status.name());
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
          } else if (playlist != null) {
        	// currentPlaylist is only replaced by a successful, uncancelled load.
        	currentPlaylist = playlist;

            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(loadedIntent);
          }
        }
      }
      // 2. Playlist expanding action:
      else if (ACTION_EXPAND.equals(action)) {
        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so a concurrent setCurrentPlaylist() doesn't change the playlist
        // being expanded.
        Playlist playlist = currentPlaylist;
        if (playlist == null) {
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        } else {
          // Kept for the error broadcasts below.
          final String id = playlist.id;

          final int filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          final int titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          final int descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          final int trackTypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

          // A missing filename gives null, which passes this test; savePlaylist() then reports
          // ERROR_SAVING.
          final boolean saveAfterExpanding = (!"".equals(intent.getStringExtra(EXTRA_FILENAME)) && 
        		                              (intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

          Playlist expandedPlaylist = null;
          // The cancel flag is checked before any resources are read.
          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlist.id);
          } else if (playlist != null) {
            Resources resources = getResources();
            if (resources != null) {
              // Stored in the field before addTracks() runs, so a cancel from onStartCommand() or
              // onDestroy() can reach the running builder.
              expander = new Playlist.PlaylistBuilder(playlist.id, playlist.folder);
              if (expander != null) {
                final String[] files = resources.getStringArray(filesResourceId);
                final String[] titles = resources.getStringArray(titlesResourceId);
                final String[] descriptions = resources.getStringArray(descriptionsResourceId);
                final String[] trackTypes = resources.getStringArray(trackTypesResourceId);
                Playlist.PlaylistBuilder builder = expander;
                builder.author = playlist.author;
                builder.title = playlist.title;
                builder.description = playlist.description;
                builder.category = playlist.category;
                expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
              }
            }
          }
          // Cancellation is checked before the result, so a playlist built after cancel is dropped
          // and currentPlaylist stays unchanged.
          if ((expander != null) && (expander.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, id);
          }
          else if (expandedPlaylist == null) {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, id);
          } else {
            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              Intent expandedIntent = new Intent();
              expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
              expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
              // Replaced before the broadcast, so receivers calling getCurrentPlaylist() get the
              // expanded playlist.
              currentPlaylist = expandedPlaylist;
              expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
              sendBroadcast(expandedIntent);
            }
            // The EXPANDED broadcast goes out first; the SAVED or ERROR broadcast follows.
            if (saveAfterExpanding) {
              savePlaylist(expandedPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            }
          }
        }
      }
      // 3. Playlist save action (i.e. save playlist to file):
      else if (ACTION_SAVE.equals(action)) {
        // savePlaylist() sets SAVING again when it proceeds, or ERROR_SAVING when it rejects the
        // input.
        setStatus(PlaylistStatus.SAVING);

        savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
      }
      // 4. Playlist cancel action:
      else if (ACTION_CANCEL.equals(action)) {
        // handled in onStartCommand()
      }
    }
  }

  /*
   * Overrides the super method to flag this IntentService as being cancelled before it actually finishes, 
   * cancels the running playlist file operation and expanding process, and calls the stopSelf() method to stop it immediately.
   * 
   * This allows the running process (loading an existing or expanding a new playlist) to check the cancelled flag 
   * (or the store and expander states) and exit as soon as it possibly can (instead of waiting for it to finish first).
   */
  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
	// This runs on the main thread before the intent is queued. That lets a cancel reach the load
	// or expand the worker thread is running, instead of waiting behind it.
	if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
      // Once set, it is never cleared in this class for the rest of this instance's life.
      cancelled = true;

      if (store != null) {
        store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
	  // Stopping the service also runs onDestroy().
	  stopSelf();
	}
    // The cancel intent is still queued here, and onHandleIntent() ignores it.
    return(super.onStartCommand(intent, flags, startId));
  }
}
