/*
 * Runs playlist jobs on the IntentService worker thread: LOAD reads a playlist file and checks its
 * age, EXPAND rebuilds the shared playlist from four string-array resources, and SAVE writes the
 * shared playlist to a file. Results go out as broadcasts in the default category. Each step
 * records a PlaylistStatus both in a field and in shared preferences, and the static get and is
 * helpers read it back from any ContextWrapper. The static currentPlaylist is the hand-off between
 * jobs: LOAD and EXPAND replace it and EXPAND and SAVE read it, so an EXPAND or SAVE needs a
 * successful LOAD or a setPlaylist call first. CANCEL is handled in onStartCommand rather than in
 * the queue, so it can reach a job that is already running.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221685_PlaylistManager extends IntentService
{
  /**
   * Preferences file with a single key that holds the name of the last status set by any job.
   */
  private static final String PREFS_NAME            = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager";
  private static final String PREFS_ELEMENT_STATUS  = "STATUS";

  /**
   * Request actions; LOAD, EXPAND and SAVE are queued and run one at a time, while CANCEL acts as
   * soon as it arrives.
   */
  private static final  String ACTION_LOAD   = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.action.LOAD";
  private static final  String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.action.EXPAND";
  private static final  String ACTION_SAVE   = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.action.SAVE";
  private static final  String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.action.CANCEL";

  /**
   * Failures and cancellations go out as BROADCAST_ERROR, except a load whose file step returned
   * no playlist without being cancelled, which goes out as BROADCAST_PLAYLIST_NOT_LOADED.
   */
  private static final  String BROADCAST_PLAYLIST_LOADED       = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_LOADED";
  private static final  String BROADCAST_PLAYLIST_NOT_LOADED   = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
  private static final  String BROADCAST_PLAYLIST_EXPANDED     = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
  private static final  String BROADCAST_PLAYLIST_SAVED        = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.PLAYLIST_SAVED";
  private static final  String BROADCAST_ERROR                 = "com.valneren.audiobible.holybible.hyby.Audio221685.PlaylistManager.broadcast.ERROR";

  /**
   * Keys for request extras and for the extras put on outgoing broadcasts.
   */
  private  static final  String EXTRA_FILENAME              = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
  private  static final  String EXTRA_MAX_AGE_MILLISECS     = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
  private  static final  String EXTRA_FILES_RES_ID          = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
  private  static final  String EXTRA_TITLES_RES_ID         = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
  private  static final  String EXTRA_DESCRIPTIONS_RES_ID   = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
  private  static final  String EXTRA_TRACK_TYPES_RES_ID    = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
  private  static final  String EXTRA_SAVE_AFTER_EXPANDING  = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
  private  static final  String EXTRA_PLAYLIST_ID           = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
  private  static final  String EXTRA_STATUS                = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";


  /**
   * Static, so it outlives each service instance and is shared with other classes of the package
   * through getPlaylist and setPlaylist; the worker thread writes it and other callers read it
   * without synchronization.
   */
  private static Playlist currentPlaylist = null;

  static Playlist getPlaylist()
  {
    return currentPlaylist;
  }

  static void setPlaylist( Playlist p )
  {
    Audio221685_PlaylistManager.currentPlaylist = p;
  }


  /**
   * These fields are volatile because onStartCommand and onDestroy run on the main thread while
   * onHandleIntent runs on the worker thread, and both sides read them to cancel the running job.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private volatile Playlist.PlaylistFile loader;
  private volatile Playlist.PlaylistBuilder expander;

  /**
   * Set by CANCEL; LOAD checks it after reading the file, and EXPAND checks it before building.
   */
  private volatile boolean cancelled;

  /**
   * Reads the persisted status, so a component with no reference to the service can still see how
   * the last job ended; returns UNKNOWN when nothing has been stored, and valueOf throws if the
   * stored name matches no constant.
   */
  static PlaylistStatus getStatus( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;

    SharedPreferences prefs = contextWrapper.getSharedPreferences( Audio221685_PlaylistManager.PREFS_NAME, 0 );
    if ( null !=  prefs  &&  prefs.contains( Audio221685_PlaylistManager.PREFS_ELEMENT_STATUS ) )
    {
      String statusString = prefs.getString( Audio221685_PlaylistManager.PREFS_ELEMENT_STATUS, PlaylistStatus.UNKNOWN.name() );
      status = PlaylistStatus.valueOf( statusString );
    }

    return status;
  }

  /**
   * Updates the field that broadcasts and onDestroy read, then writes the name with commit, which
   * is synchronous, so a getStatus call made right afterwards sees it.
   */
  private void setStatus( PlaylistStatus status_ )
  {
    status = status_;
    SharedPreferences prefs = getSharedPreferences( Audio221685_PlaylistManager.PREFS_NAME, 0 );
    if ( null != prefs )
    {
      SharedPreferences.Editor editor = prefs.edit();
      if ( null != editor )
      {
        editor.putString( Audio221685_PlaylistManager.PREFS_ELEMENT_STATUS, status_.name() );
        editor.commit();
      }
    }
  }

  /**
   * EXPANDING counts as loading here and also as saving in isSaving, because an expansion can end
   * with a save.
   */
  static boolean isLoading( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = Audio221685_PlaylistManager.getStatus( contextWrapper );
    return status == PlaylistStatus.LOADING  ||  status == PlaylistStatus.EXPANDING;
  }

  static boolean isExpanding( ContextWrapper contextWrapper )
  {
    return Audio221685_PlaylistManager.getStatus( contextWrapper ) == PlaylistStatus.EXPANDING;
  }

  static boolean isSaving( ContextWrapper contextWrapper )
  {
    PlaylistStatus status = Audio221685_PlaylistManager.getStatus( contextWrapper );
    return status == PlaylistStatus.SAVING  ||  status == PlaylistStatus.EXPANDING;
  }

  /**
   * Carries the status at the time of the call so receivers can tell which failure happened; the
   * filename and id extras are added only when non-null.
   */
  private void broadcastError( String sourceFilename, String playlistId )
  {
    Intent broadcast = new Intent();
    broadcast.setAction( Audio221685_PlaylistManager.BROADCAST_ERROR );
    broadcast.addCategory( Intent.CATEGORY_DEFAULT );
    broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_STATUS, status.name() );
    if ( null != sourceFilename )
      broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_FILENAME, sourceFilename );
    if ( null != playlistId )
      broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_PLAYLIST_ID, playlistId );
    sendBroadcast( broadcast );
  }

  /**
   * Returns null when the playlist is stale, missing, unreadable, or when the header read was
   * cancelled or failed. The status set here, or LOADING left by the caller after a cancel,
   * tells which case applied.
   */
  private Playlist loadPlaylist( String sourceFilename, long maxAgeMillis )
  {
    Playlist result = null;

    loader = new Playlist.PlaylistFile();
    if (null != loader)
    {
      try
      {
        // The time is taken before the load, so the measured age includes the time spent reading.
        long now = System.currentTimeMillis();
        loader.load( this, sourceFilename );
        if ( ! loader.isCancelled()  &&  ! loader.hasFailed() )
        {
          // Example: with the default limit of 86,400,000 ms (one day), a timestamp two days back
          // gives an age of 172,800,000, which is over the limit, so the result is STALE; a future
          // timestamp gives a negative age and is stale too, and a maxAgeMillis of zero or less
          // skips the check.
          long age = now - loader.timestamp;
          if ( maxAgeMillis > 0  &&  ( age < 0  ||  age > maxAgeMillis ) )
          {
            setStatus( PlaylistStatus.STALE );
          }
          else
          {
            result = loader.toPlaylist( this );
            setStatus( PlaylistStatus.FRESH );
          }
        }
        else if ( ! loader.isCancelled() )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
        }
      }
      catch ( FileNotFoundException fnfe_ )
      {
        // A missing file gets its own status, so receivers of NOT_LOADED can tell it apart from a
        // read error.
        setStatus( PlaylistStatus.NOT_FOUND );
      }
      catch( IOException ioe )
      {
        ioe.printStackTrace();
        setStatus( PlaylistStatus.ERROR_LOADING );
      }
    }
    return result;
  }

  // Save
  private void savePlaylist( Playlist playlist, String targetFilename )
  {
    // A null playlist, as when no LOAD or setPlaylist has run yet, or a null or empty filename
    // fails without touching any file.
    if (null == playlist  ||  null == targetFilename  ||  "".equals( targetFilename ))
    {
      setStatus( PlaylistStatus.ERROR_SAVING );
      broadcastError( targetFilename, null );
    }
    else
    {
      setStatus( PlaylistStatus.SAVING );
      // The save runs through loader so that onDestroy sees it; while the status is SAVING,
      // onDestroy does not cancel it.
      loader = new Playlist.PlaylistFile( playlist );
      if (null == loader)
      {
        return;
      }
      else try
      {
          loader.save( this, targetFilename );
          // SAVED is set before the broadcast, so a receiver that calls getStatus sees the final
          // state.
          setStatus( PlaylistStatus.SAVED );

          Intent broadcast = new Intent();
          broadcast.setAction( Audio221685_PlaylistManager.BROADCAST_PLAYLIST_SAVED );
          broadcast.addCategory( Intent.CATEGORY_DEFAULT );
          broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_FILENAME, targetFilename );
          sendBroadcast( broadcast );
      }
      catch ( IOException e )
      {
        e.printStackTrace();
        setStatus( PlaylistStatus.ERROR_SAVING );
        broadcastError( targetFilename, null );
      }
    }
  }

  public Audio221685_PlaylistManager()
  {
    super( "Audio221685_PlaylistManager" );
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
  }
  @Override
  public void onDestroy()
  {
    // A running load is stopped by setting its state directly, but a save in progress is not
    // cancelled.
    if (PlaylistStatus.SAVING != status  &&  null != loader  &&  ( loader.isPending() || loader.isRunning() ))
    {
      loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
    }
    if (null != expander  &&  ( expander.isPending() || expander.isRunning() ))
    {
      expander.cancel();
    }
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent( Intent intent )
  {
    // Runs on the worker thread, one intent at a time in arrival order, so a SAVE queued after an
    // EXPAND sees the expanded playlist.
    if (intent != null) {
      final String action = intent.getAction();
      if (Audio221685_PlaylistManager.ACTION_LOAD.equals( action )) {
        // # Loading #
        setStatus( PlaylistStatus.LOADING );

        final String sourceFilename = intent.getStringExtra( Audio221685_PlaylistManager.EXTRA_FILENAME );
        long maxAgeMillis = intent.getLongExtra( Audio221685_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 1000 * 60 * 60 * 24 );
        if ( null == sourceFilename  ||  ""  .equals( sourceFilename ) )
        {
          setStatus( PlaylistStatus.ERROR_LOADING );
          broadcastError( sourceFilename, null );
        }
        else
        {
          Playlist playlist = loadPlaylist( sourceFilename, maxAgeMillis );

          // Any of the three cancel signals overrides the load result, even when a playlist was
          // read.
          if (cancelled
              || (null != loader && loader.isCancelled())
              || (null != expander && expander.isCancelled())) {
            setStatus( PlaylistStatus.CANCELLED_LOADING );
            broadcastError( sourceFilename, null );
          } else if (playlist != null) {
            if (null != playlist) {
              Intent broadcast = new Intent();
              broadcast.setAction( Audio221685_PlaylistManager.BROADCAST_PLAYLIST_LOADED );
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              // The loaded playlist becomes the shared one only on success; the broadcast carries
              // just the filename, so receivers get the playlist itself through getPlaylist.
              currentPlaylist = playlist;
              broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_FILENAME, sourceFilename );
              sendBroadcast( broadcast );
            }
          } else {
            Intent broadcast = new Intent();
            broadcast.setAction( Audio221685_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED );
            broadcast.addCategory( Intent.CATEGORY_DEFAULT );
            // The status here can be STALE, NOT_FOUND or ERROR_LOADING.
            broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_STATUS, status.name() );
            broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_FILENAME, sourceFilename );
            sendBroadcast( broadcast );
          }
        }

      } else if (Audio221685_PlaylistManager.ACTION_EXPAND.equals( action )) {
        // # Expansion #
        setStatus( PlaylistStatus.EXPANDING );

        // Works on the shared playlist, so a LOAD or setPlaylist must come first.
        Playlist playlist = currentPlaylist;
        Playlist expanded = null;
        if ( null == playlist ) {
          setStatus( PlaylistStatus.ERROR_EXPANDING );
          broadcastError( null, null );

        } else {
          // The id is kept here for the error broadcasts sent after expansion.
          final String id = playlist.id;
          final int filesResId = intent.getIntExtra( Audio221685_PlaylistManager.EXTRA_FILES_RES_ID, 0 );
          final int titlesResId = intent.getIntExtra( Audio221685_PlaylistManager.EXTRA_TITLES_RES_ID, 0 );
          final int descriptionsResId = intent.getIntExtra( Audio221685_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, 0 );
          final int trackTypesResId = intent.getIntExtra( Audio221685_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, 0 );
          final String targetFilename = intent.getStringExtra( Audio221685_PlaylistManager.EXTRA_FILENAME );
          // Only an empty filename turns the save off here; a null filename with the flag set
          // still reaches savePlaylist, which reports ERROR_SAVING.
          final boolean saveAfterExpanding = !"".equals( targetFilename )  &&  intent.getBooleanExtra( Audio221685_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, false );

          if (cancelled) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, playlist.id );

          }
          else if ( playlist != null ) {
            Resources res = getResources();
            if ( res != null ) {
              // The builder is stored in expander before it is used, so a CANCEL or onDestroy that
              // arrives during addTracks can call cancel on it.
              expander = new Playlist.PlaylistBuilder( playlist.id, playlist.title );
              if ( null != expander ) {
                final String[] files = res.getStringArray( filesResId );
                final String[] titles = res.getStringArray( titlesResId );
                final String[] descriptions = res.getStringArray( descriptionsResId );
                final String[] trackTypes = res.getStringArray( trackTypesResId );
                Playlist.PlaylistBuilder builder = expander;
                // The header fields are copied from the source playlist, so only the track list
                // changes.
                builder.description = playlist.description;
                builder.title = playlist.title;
                builder.author = playlist.author;
                builder.category = playlist.category;
                expanded = builder
                    .addTracks( files, titles, descriptions, trackTypes )
                    .build();
              }
            }
          }

          // Cancellation is checked after building, so a playlist that finished building before
          // the cancel is discarded.
          if ( null != expander  &&  expander.isCancelled() ) {
            setStatus( PlaylistStatus.CANCELLED_EXPANDING );
            broadcastError( null, id );

          }
          else if ( expanded != null ) {
            setStatus( PlaylistStatus.EXPANDED );

            if (null != expanded) {
              Intent broadcast = new Intent();
              broadcast.setAction( Audio221685_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED );
              broadcast.addCategory( Intent.CATEGORY_DEFAULT );
              // The expanded playlist replaces the shared one before the broadcast and before any
              // save.
              currentPlaylist = expanded;
              broadcast.putExtra( Audio221685_PlaylistManager.EXTRA_PLAYLIST_ID, expanded.id );
              sendBroadcast( broadcast );
            }

            if (saveAfterExpanding) {
              // The save runs in the same job, so the status goes EXPANDED, then SAVING, then
              // SAVED or ERROR_SAVING.
              savePlaylist( expanded, targetFilename );
            }
          } else {
            setStatus( PlaylistStatus.ERROR_EXPANDING );
            broadcastError( null, id );
          }
        }

      } else if (Audio221685_PlaylistManager.ACTION_SAVE.equals( action )) {
        // # Save #
        setStatus( PlaylistStatus.SAVING );
        // SAVING is already set before validation; savePlaylist sets it again or replaces it with
        // ERROR_SAVING.
        String targetFilename = intent.getStringExtra( Audio221685_PlaylistManager.EXTRA_FILENAME );
        savePlaylist( currentPlaylist, targetFilename );

      } else if (Audio221685_PlaylistManager.ACTION_CANCEL.equals( action )) {
        // # Cancel #
      }
    }
  }

  @Override
  public int onStartCommand( Intent intent, int flags, int startId )
  {
    // Runs on the main thread before the intent is queued, so a CANCEL takes effect at once
    // instead of waiting behind the job it should stop; the queued CANCEL later does nothing in
    // onHandleIntent.
    if (null != intent)
    {
      final String action = intent.getAction();
      if ( Audio221685_PlaylistManager.ACTION_CANCEL.equals( action ) )
      {
        // # Cancel #
        cancelled = true;
        if (null != loader)
        {
          loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
        }
        if ( null != expander )
        {
          expander.cancel();
        }
        // stopSelf shuts the service down, and onDestroy then repeats the cancel calls for any
        // loader or expander still pending or running.
        stopSelf();
      }
    }
    // The super call still queues every intent, CANCEL included.
    return super.onStartCommand( intent, flags, startId );
  }

}
