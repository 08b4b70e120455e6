/*
 * Runs playlist load, save and expand requests one at a time on the IntentService worker thread,
 * and reports each outcome by broadcast. A load reads a file through Playlist.PlaylistFile and
 * rejects it as stale when it is too old; on success it becomes the static currentPlaylist. Save
 * writes currentPlaylist to a file, and expand rebuilds currentPlaylist from four string-array
 * resources through Playlist.PlaylistBuilder, then may save the result, so both need an earlier
 * load or expand to have set currentPlaylist. Each status change is also committed to shared
 * preferences, where the static getStatus and is* helpers read it. Cancel intents are handled in
 * onStartCommand on the main thread, which flags and stops the running loader or builder.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219980_PlaylistManager extends IntentService
{
  /**
   * onHandleIntent dispatches these action strings, except CANCEL, which onStartCommand handles so
   * that it takes effect while another intent is still running.
   */
  public static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.action.CANCEL";
  public static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.action.LOAD";
  public static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.action.SAVE";
  public static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.action.EXPAND";

  /**
   * Each broadcast is sent with CATEGORY_DEFAULT; ERROR carries EXTRA_STATUS with the failure
   * status and, when known, the filename or playlist id.
   */
  public static final String BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.broadcast.PLAYLIST_SAVED";
  public static final String BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.broadcast.PLAYLIST_LOADED";
  public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  public static final String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager.broadcast.ERROR";

  /**
   * The four *_RES_ID extras are string-array resource ids read by the expand action, and each
   * defaults to 0 when absent.
   */
  public static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
  public static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
  public static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
  public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  public static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
  public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  public static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
  public static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
  
  /**
   * Preferences file and key holding the status name, so static callers can read the last status
   * without a service instance.
   */
  private static final String PREFS_FILE = "com.valneren.audiobible.holybible.hyby.Audio219980.PlaylistManager";
  private static final String KEY_STATUS = "STATUS";

  /**
   * Static, so it outlives each service instance and is shared with callers through
   * getCurrentPlaylist and setCurrentPlaylist; save and expand both read it.
   */
  private static Playlist currentPlaylist = null; // the most recently loaded or expanded playlist
  /**
   * Volatile because onStartCommand and onDestroy run on the main thread while onHandleIntent runs
   * on the worker thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  /**
   * Set by a CANCEL intent, then checked on the worker thread after a load and before an
   * expansion.
   */
  private volatile boolean cancelled = false; // mechanism to cancel loading/expanding
  private volatile Playlist.PlaylistFile playlistFile; // handle loading/saving operations
  private volatile Playlist.PlaylistBuilder playlistExpander; // handle expanding operations

  public Audio219980_PlaylistManager()
  {
    // Name given to the IntentService worker thread.
    super("Audio219980_PlaylistManager");
  }

  /**
   * Get the current in-memory store for the current playlist being loaded or saved.
   * @return the current playlist, or null if not loaded
   */
  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }
  
  /**
   * Get the status stored by the service. 
   * @return the status
   */
  static PlaylistStatus getStatus(ContextWrapper context)
  {
    // Stays UNKNOWN when no status has ever been stored.
    PlaylistStatus s = PlaylistStatus.UNKNOWN;
    SharedPreferences prefs = null;
    prefs = context.getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null && prefs.contains(KEY_STATUS))
    {
      // The stored string is the name of a PlaylistStatus written by setStatus.
      s = PlaylistStatus.valueOf(prefs.getString(KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
    }
    return s;
  }
  
  static void setCurrentPlaylist(Playlist p)
  {
    currentPlaylist = p;
  }
  
  /**
   * Save a playlist to a file. 
   * @param aPlaylist The playlist to save. If null, an error is broadcast. 
   * @param filename the filename to write to
   */
  private void savePlaylist(Playlist aPlaylist, String filename)
  {
    // A null or empty filename counts as a save error just like a null playlist; when filename is
    // null the error broadcast carries no filename extra.
    if (aPlaylist == null || null == filename || "".equals(filename))
    {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    }
    else
    {
      setStatus(PlaylistStatus.SAVING);
      playlistFile = new Playlist.PlaylistFile( aPlaylist);
      if (playlistFile != null)
      {
        try
        {
          playlistFile.save( this, filename);
          // SAVED is stored before the broadcast, so a receiver that calls getStatus sees the new
          // value.
          setStatus(PlaylistStatus.SAVED);
          
          Intent broadcast = new Intent();
          broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
          broadcast.addCategory(Intent.CATEGORY_DEFAULT);
          broadcast.putExtra(EXTRA_FILENAME, filename);
          sendBroadcast(broadcast);
        }
        catch (IOException e)
        {
          e.printStackTrace();
          setStatus(PlaylistStatus.ERROR_SAVING);
          broadcastError( filename, null);
        }
      }
    }
  }
  
  /**
   * Updates the field first, because broadcastError and the not-loaded broadcast read it, then
   * commits to preferences so that getStatus returns the same value.
   */
  private void setStatus(PlaylistStatus status)
  {
    this.status = status;
    // Store it in shared prefs so that getStatus() can read it
    SharedPreferences prefs = getSharedPreferences(PREFS_FILE, Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString(KEY_STATUS, status.name());
        // commit writes synchronously, so the value is stored before the next step runs.
        editor.commit();
      }
    }
  }
  
  private void broadcastError(String filename, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction(BROADCAST_ERROR);
    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
    // Reads the status the caller has just set, so setStatus must come before each call.
    broadcast.putExtra(EXTRA_STATUS, status.name());
    if (filename != null)
    {
      broadcast.putExtra(EXTRA_FILENAME, filename);
    }
    if (playlistId != null)
    {
      broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
    }
    sendBroadcast(broadcast);    
  }
  
  /**
   * Returns a playlist only when the file loads without cancellation or failure and is fresh
   * enough; otherwise returns null, with the status recording why.
   */
  private Playlist loadPlaylist(String filename, long maxAgeMillis)
  {
    Playlist result = null;
    playlistFile = new Playlist.PlaylistFile();
    if (playlistFile != null)
    {
      try
      {
        // The time is taken before loading, so the time spent loading does not count toward the
        // file's age.
        long now = System.currentTimeMillis();
        playlistFile.load( this, filename);
        // The cancelled branch leaves the status as the caller set it; both it and the failed
        // branch return null.
        if (playlistFile.isCancelled())
        {
          // cancelled: nothing is returned
        }
        else if (playlistFile.hasFailed()) 
        {
          // loading failed: nothing is returned
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
        else
        {
          // Age of the stored playlist in ms; with the default maxAge of one day (86400000) and a
          // timestamp 25 hours old, cal is 90000000, so the status is STALE.
          long cal = now - playlistFile.timestamp;
          // A negative age, meaning a timestamp in the future, is also stale; a maxAgeMillis of 0
          // or less turns the check off.
          if (maxAgeMillis > 0L && (cal < 0L || cal > maxAgeMillis))
          {
            setStatus(PlaylistStatus.STALE);
          }
          else
          {
            result = playlistFile.toPlaylist( this);
            setStatus(PlaylistStatus.FRESH);
          }
        }
      }
      catch (FileNotFoundException fnf)
      {
        // A missing file is reported as NOT_FOUND rather than as a load error; this catch must
        // stay above the IOException one because FileNotFoundException is a subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
      }
      catch (IOException e)
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return result;
  }

  /**
   * @return true if the service is expanding a playlist. 
   */
  static boolean isExpanding(ContextWrapper context)
  {
    // Reads the stored status, not the field, so it works from any component without a service
    // instance.
    return getStatus( context) == PlaylistStatus.EXPANDING;
  }
  
  /**
   * @return true if the service is loading or expanding a playlist. 
   */
  static boolean isLoading(ContextWrapper context)
  {
    // An expansion counts as loading too.
    PlaylistStatus status = getStatus( context);
    return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
  }
  
  /**
   * @return true if the service is saving or expanding a playlist. 
   */
  static boolean isSaving(ContextWrapper context)
  {
    PlaylistStatus status = getStatus( context);
    return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  
  @Override
  public void onDestroy()
  {
    // Stop any current loading operation, unless a save is running
    if (status != PlaylistStatus.SAVING)
    {
      // The loader is stopped by setting its state directly; a save that is running is left to
      // finish.
      if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
      {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
    }
    // Stop any current playlist expansion
    if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
    {
      playlistExpander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent != null)
    {
      final String action = intent.getAction();
      if (ACTION_LOAD.equals(action))
      {
        setStatus( PlaylistStatus.LOADING);
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        // When the extra is absent the maximum age is one day.
        long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
        
        if (null == filename || "".equals(filename))
        {
          setStatus( PlaylistStatus.ERROR_LOADING);
          broadcastError( filename, null);
        }
        else
        {
          Playlist result = loadPlaylist(filename, maxAgeMillis);
          // Any of the three cancel signals makes the outcome CANCELLED_LOADING, even when a
          // playlist was read.
          if (cancelled || (playlistFile != null && playlistFile.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled()))
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          }
          else if (result != null)
          {
            if (result != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              // currentPlaylist is replaced only after a load that succeeded and was not
              // cancelled.
              currentPlaylist = result;
              broadcast.putExtra(EXTRA_FILENAME, filename);
              sendBroadcast(broadcast);
            }
          }
          else
          {
            Intent broadcast = new Intent();
            broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
            // Here the status is STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra(EXTRA_STATUS, status.name());
            broadcast.putExtra(EXTRA_FILENAME, filename);
            sendBroadcast(broadcast);
          }
        }
      } 
      else if (ACTION_SAVE.equals(action)) 
      {
        // savePlaylist sets the status again, to SAVING or ERROR_SAVING, after its own checks.
        setStatus( PlaylistStatus.SAVING);
        savePlaylist(
            currentPlaylist, 
            intent.getStringExtra(EXTRA_FILENAME)
            );
      }
      else if (ACTION_EXPAND.equals(action))
      {
        setStatus( PlaylistStatus.EXPANDING);
        Playlist result = null;
        // A local copy is used so that a call to setCurrentPlaylist during expansion does not
        // change the playlist being built.
        Playlist p = currentPlaylist;
        if (p != null)
        {
          String playlistId = p.id;
          int arrayFiles = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
          int arrayTitles = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
          int arrayDescriptions = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
          int arrayTypes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
          String filename = intent.getStringExtra(EXTRA_FILENAME);
          // An empty filename turns off saving; a null filename passes this test and is then
          // rejected inside savePlaylist with ERROR_SAVING.
          boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
          
          if (cancelled)
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, p.id);
          }
          else
          {
            if (p != null)
            {
              Resources rsrcs = this.getResources();
              if (rsrcs != null)
              {
                // The new builder takes the id and name from the current playlist.
                playlistExpander = new Playlist.PlaylistBuilder( p.id, p.name);
                if (playlistExpander != null)
                {
                  String[] fileNamesArray = rsrcs.getStringArray(arrayFiles);
                  String[] titlesArray = rsrcs.getStringArray(arrayTitles);
                  String[] descriptionsArray = rsrcs.getStringArray(arrayDescriptions);
                  String[] trackTypesArray = rsrcs.getStringArray(arrayTypes);
                  // carry the original playlist's settings over to the expanded version
                  playlistExpander.title = p.title;
                  playlistExpander.author = p.author;
                  playlistExpander.description = p.description;
                  playlistExpander.category = p.category;
                  // build() is called on the value addTracks returns, so tracks from the four
                  // resource arrays go into the expanded playlist.
                  result = playlistExpander
                      .addTracks(
                          fileNamesArray,
                          titlesArray,
                          descriptionsArray,
                          trackTypesArray
                          )
                      .build();
                }
              }
            }
          }
            
          // A builder cancelled by CANCEL or onDestroy overrides any result that was built.
          if (playlistExpander != null && playlistExpander.isCancelled())
          { 
            setStatus( PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          }
          else if (result != null)
          {
            // EXPANDED is set and broadcast before the optional save, which then moves the status
            // on to SAVING and SAVED or ERROR_SAVING.
            setStatus(PlaylistStatus.EXPANDED);
            if (result != null)
            {
              Intent broadcast = new Intent();
              broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
              broadcast.addCategory(Intent.CATEGORY_DEFAULT);
              currentPlaylist = result;
              broadcast.putExtra(EXTRA_PLAYLIST_ID, result.id);
              sendBroadcast(broadcast);
            }
            if (saveAfterExpanding)
            {
              savePlaylist(result, filename);
            }
          }
          else
          {
            setStatus(PlaylistStatus.ERROR_EXPANDING);
            broadcastError(null, playlistId);
          }
        }
        else
        {
          // There is no current playlist, so nothing can be expanded.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      }
      else if (ACTION_CANCEL.equals(action))
      {
        // handled in onStartCommand()
      }
    }
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null && ACTION_CANCEL.equals(intent.getAction()))
    {
      // This runs on the main thread before the intent is queued, so it can interrupt work still
      // running in onHandleIntent.
      cancelled = true;
      // Stop any current loading operation
      if (playlistFile != null)
      {
        playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }
      // Stop any current playlist expansion
      if (playlistExpander != null)
      {
        playlistExpander.cancel();
      }
      
      // The cancel intent is still passed to super below and queued; onHandleIntent does nothing
      // with it.
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }

}
