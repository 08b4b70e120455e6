/*
 * Runs playlist work on the IntentService worker thread. LOAD reads a saved playlist file and
 * keeps it only if it is fresh enough. EXPAND rebuilds the current playlist with tracks from
 * string-array resources, and SAVE writes the current playlist to a file. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, so other components can poll it through the
 * static readStatus helpers; outcomes go out as broadcasts with filename, playlist id or status
 * extras. CANCEL is caught in onStartCommand on the main thread, which sets the volatile fields
 * that the worker checks after loading or building.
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

public class Audio221688_PlaylistManager extends IntentService {

  /**
   * Last status passed to setStatus. broadcastError reads this field, so callers must set the new
   * status before they broadcast an error.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Holds the loader or saver in use. The worker thread writes it and onStartCommand and onDestroy
   * read it on the main thread, hence volatile.
   */
  private volatile Playlist.PlaylistFile playlistFile;
  private volatile Playlist.PlaylistBuilder playlistBuilder;
  /**
   * Set only by CANCEL in onStartCommand; no shown code resets it, so it stays true for the rest
   * of this service instance.
   */
  private volatile boolean cancelled;

  /**
   * Static so the playlist outlives each service instance. LOAD and EXPAND replace it, EXPAND and
   * SAVE read it, and other classes reach it through the getter and setter.
   */
  private static Playlist currentPlaylist;

  public Audio221688_PlaylistManager() {
    super("Audio221688_PlaylistManager");
  }

  static Playlist getCurrentPlaylist() { return currentPlaylist; }

  /**
   * Returns the playlist only when the file loads and is fresh enough. Otherwise it returns null
   * with status STALE, NOT_FOUND or ERROR_LOADING, or leaves it at LOADING on cancel. A maxAge of
   * zero or less turns off the age check.
   */
  private Playlist loadPlaylistFile(String filename, long maxAge) {

    Playlist playlist = null;

    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null) {
      try {

        // The time is read before loading, so the time spent reading the file is not counted in
        // its age.
        long currentTime = System.currentTimeMillis();
        playlistFile.load(this, filename);

        // On cancel no status is set here, so it stays LOADING as the caller left it; a failed
        // load sets ERROR_LOADING.
        if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
          // loading was cancelled or failed; quit without reading the playlist
          if (!playlistFile.isCancelled()) {
            setStatus(PlaylistStatus.ERROR_LOADING);
          }
          return null;
        }

        long timeSinceSaved = currentTime - playlistFile.timestamp;

        // With the default maxAge of 86400000 and a file saved two hours earlier, timeSinceSaved
        // is 7200000, so the file counts as FRESH. A timestamp later than now makes timeSinceSaved
        // negative, which counts as STALE.
        if (maxAge <= 0
            || (timeSinceSaved >= 0
            && timeSinceSaved <= maxAge)) {
          playlist = playlistFile.toPlaylist(this);
          setStatus(PlaylistStatus.FRESH);
        }
        else {
          setStatus(PlaylistStatus.STALE);
        }

      } catch (FileNotFoundException e1) {
        setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }

    return playlist;
  }

  static PlaylistStatus readStatus(ContextWrapper cw) {

    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Must be the same preferences name and key that setStatus writes, or the status read here
    // stays UNKNOWN.
    SharedPreferences sp = cw.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      if (sp.contains("STATUS")) {
        status = PlaylistStatus.valueOf(sp.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }
    }

    return status;
  }

  static void setCurrentPlaylist(Playlist playlist) {
    currentPlaylist = playlist;
  }

  /**
   * A null playlist, a null or empty filename, or an IOException ends in ERROR_SAVING plus an
   * error broadcast. On success, PLAYLIST_SAVED is broadcast with the filename.
   */
  private void savePlaylistFile(Playlist playlist, String filename) {
    if (playlist != null) {
      if (filename != null && !"".equals(filename)) {

        setStatus(PlaylistStatus.SAVING);

        playlistFile = new Playlist.PlaylistFile(playlist);
        if (playlistFile == null) {
          return;
        }

        try {
          playlistFile.save(this, filename);
          setStatus(PlaylistStatus.SAVED);
          Intent savedIntent = new Intent();
          savedIntent.setAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_SAVED");
          savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
          savedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
          sendBroadcast(savedIntent);
          // Returning here skips the shared error path below, which every failure reaches.
          return;

        } catch (IOException e) {
          e.printStackTrace();
        }

      }
    }

    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(filename, null);
  }

  /**
   * commit writes synchronously, so the stored status is in place before any broadcast that
   * follows and readStatus callers in other components see it.
   */
  private void setStatus(PlaylistStatus status) {
    this.status = status;
    SharedPreferences sp = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager", Context.MODE_PRIVATE);
    if (sp != null) {
      SharedPreferences.Editor editor = sp.edit();
      if (editor != null) {
        editor.putString("STATUS", status.name());
        editor.commit();
      }
    }
  }

  /**
   * Status is always added; filename and playlist id are added only when given, so receivers must
   * allow for them to be missing.
   */
  private void broadcastError(String filename, String playlistId) {
    Intent intent = new Intent();
    intent.setAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.ERROR");
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
    if (filename != null) {
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
    }
    if (playlistId != null) {
      intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    sendBroadcast(intent);
  }

  static boolean isExpanding(ContextWrapper cw) {
    return (readStatus(cw) == PlaylistStatus.EXPANDING);
  }

  static boolean isLoadingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.LOADING
        || status == PlaylistStatus.EXPANDING);
  }

  static boolean isSavingOrExpanding(ContextWrapper cw) {
    PlaylistStatus status = readStatus(cw);
    return (status == PlaylistStatus.SAVING
        || status == PlaylistStatus.EXPANDING);
  }

  @Override
  public void onCreate() {
    super.onCreate();
  }

  @Override
  public void onDestroy() {

    // While saving, the file object is left as it is, so a save in progress is not marked
    // cancelled when the service stops.
    if (status != PlaylistStatus.SAVING) {
      if (playlistFile != null) {
        if (playlistFile.isPending() || playlistFile.isRunning()) {
          playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
      }
    }

    if (playlistBuilder != null) {
      if (playlistBuilder.isPending() || playlistBuilder.isRunning()) {
        playlistBuilder.cancel();
      }
    }

    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent) {
    if (intent != null) {
      final String action = intent.getAction();

      if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.LOAD".equals(action)) {

        // Set before anything else, so isLoadingOrExpanding reports true for the whole load.
        setStatus(PlaylistStatus.LOADING);

        String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
        // default maximum age is one day
        long maxAge = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

        if (filename != null && !"".equals(filename)) {

          // A cancel arrives on the main thread during this call, so the flags are checked right
          // after it returns.
          Playlist playlist = loadPlaylistFile(filename, maxAge);

          // loading counts as cancelled if the service, the playlist file or the playlist builder was cancelled
          if (cancelled
              || (playlistFile != null && playlistFile.isCancelled())
              || (playlistBuilder != null && playlistBuilder.isCancelled())) {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
            return;
          }

          if (playlist != null) {
            if (playlist != null) {
              Intent intentLoaded = new Intent();
              intentLoaded.setAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_LOADED");
              intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // Assigned before the broadcast, so receivers that call getCurrentPlaylist get the
              // new playlist.
              currentPlaylist = playlist;
              intentLoaded.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
              sendBroadcast(intentLoaded);
            }
          }
          else {
            Intent intentNotLoaded = new Intent();
            intentNotLoaded.setAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
            // Tells receivers why: STALE, NOT_FOUND or ERROR_LOADING.
            intentNotLoaded.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
            intentNotLoaded.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
            sendBroadcast(intentNotLoaded);
          }

        }
        else {
          // Reached when the FILENAME extra is null or empty; no load is tried.
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        }

      }
      else if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.EXPAND".equals(action)) {

        setStatus(PlaylistStatus.EXPANDING);

        // Read once into a local, so a LOAD or setCurrentPlaylist call made during the build
        // cannot change which playlist is expanded.
        Playlist playlistToExpand = currentPlaylist;  // local copy, in case the current playlist changes meanwhile
        Playlist expandedPlaylist = null;

        if (playlistToExpand != null) {

          String playlistId = playlistToExpand.id;
          Resources resources = null;

          // The four extras name string-array resources. Each defaults to 0 when it is absent.
          int resourcesIdFiles = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
          int resourcesIdTitles = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
          int resourcesIdDescriptions = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
          int resourcesIdTrackTypes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);

          String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");

          // True only when the extra is set and the filename is not empty. A null filename still
          // passes this test, and savePlaylistFile then rejects it.
          boolean saveAfterExpanding = (!"".equals(filename)
              && intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));

          if (cancelled) {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistToExpand.id);
            expandedPlaylist = null;
          }
          else if (playlistToExpand != null
              && (resources = getResources()) != null) {

            // The new playlist keeps the id and title of the one being expanded, and the lines
            // below copy its other metadata.
            playlistBuilder = new Playlist.PlaylistBuilder(playlistToExpand.id, playlistToExpand.title);
            if (playlistBuilder != null) {

              String[] files = resources.getStringArray(resourcesIdFiles);
              String[] titles = resources.getStringArray(resourcesIdTitles);
              String[] descriptions = resources.getStringArray(resourcesIdDescriptions);
              String[] trackTypes = resources.getStringArray(resourcesIdTrackTypes);

              playlistBuilder.description = playlistToExpand.description;
              playlistBuilder.author = playlistToExpand.author;
              playlistBuilder.category = playlistToExpand.category;
              playlistBuilder.title = playlistToExpand.title;

              expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
            }

          }

          // expanding counts as cancelled if the playlist builder was cancelled
          if (playlistBuilder != null && playlistBuilder.isCancelled()) {
            // A cancel while the build was running ends here, so no playlist is stored and nothing
            // is saved.
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
            return;
          }

          if (expandedPlaylist != null) {

            setStatus(PlaylistStatus.EXPANDED);

            if (expandedPlaylist != null) {
              Intent intentLoaded = new Intent();
              intentLoaded.setAction("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
              intentLoaded.addCategory(Intent.CATEGORY_DEFAULT);
              // The expanded playlist replaces the current one before the broadcast and before any
              // save, so receivers and the save both see it.
              currentPlaylist = expandedPlaylist;
              intentLoaded.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
              sendBroadcast(intentLoaded);
            }

            if (saveAfterExpanding) {
              // The save sets its own SAVED or ERROR_SAVING, which overwrites EXPANDED in the
              // stored status.
              savePlaylistFile(expandedPlaylist, filename);
            }

          }
          else {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }

        }
        else {
          // Reached when there is no current playlist to expand, so the error broadcast carries
          // neither filename nor playlist id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }

      }
      else if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.SAVE".equals(action)) {

        // savePlaylistFile sets SAVING again when its checks pass. Setting it here also covers the
        // case where the checks fail at once.
        setStatus(PlaylistStatus.SAVING);
        String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
        savePlaylistFile(currentPlaylist, filename);

      }
      else if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.CANCEL".equals(action)) {
        // action handled in onStartCommand
      }

    }

  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {

    if (intent != null) {
      final String action = intent.getAction();
      // CANCEL is handled here on the main thread because onHandleIntent runs intents one at a
      // time and would see it only after the running job ends.
      if ("com.valneren.audiobible.holybible.hyby.Audio221688.PlaylistManager.action.CANCEL".equals(action)) {

        cancelled = true;

        if (null != playlistFile) {
          playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if (null != playlistBuilder) {
          playlistBuilder.cancel();
        }
        // Makes the service stop, which leads to onDestroy and its own cancel checks.
        stopSelf();
      }

    }

    // The super call still queues every intent, CANCEL included, which then reaches the empty
    // branch in onHandleIntent.
    return super.onStartCommand(intent, flags, startId);
  }

}
