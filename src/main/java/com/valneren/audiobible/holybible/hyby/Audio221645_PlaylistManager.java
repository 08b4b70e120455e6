/*
 * Runs load, expand, save and cancel requests against one process-wide playlist held in a static
 * field, and reports each outcome by broadcast. Each step records a status both in a volatile
 * field and in private shared preferences, so other components can poll it through readStatus and
 * the is... helpers. Load reads a PlaylistFile and accepts it only within a maximum age. Expand
 * builds a new playlist from four string-array resources plus the current playlist's metadata, and
 * can save it afterwards. A CANCEL intent is caught in onStartCommand, which marks the running
 * store or builder cancelled while the worker thread is still using it.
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
 * Intents are handled one at a time on the worker thread, while onStartCommand and onDestroy run
 * on the main thread, so fields read by both are volatile.
 */
public class Audio221645_PlaylistManager extends IntentService
{
   /**
    * Broadcast actions each carry CATEGORY_DEFAULT; the error broadcast also carries EXTRA_STATUS,
    * plus the filename or playlist id when known.
    */
   static final String BROADCAST_MESSAGE_ERROR = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.ERROR";
   static final String BROADCAST_MESSAGE_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
   static final String BROADCAST_MESSAGE_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_LOADED";
   static final String BROADCAST_MESSAGE_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
   static final String BROADCAST_MESSAGE_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.broadcast.PLAYLIST_SAVED";

   /**
    * Keys for incoming intent extras and outgoing broadcast extras; the four *_RES_ID keys name
    * string-array resources used by expand.
    */
   static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
   static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
   static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
   static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
   static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
   static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
   static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
   static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
   static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";

   static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.action.CANCEL";
   static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.action.EXPAND";
   static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.action.LOAD";
   static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager.action.SAVE";

   /**
    * The preferences file and key hold the last status name, so the status outlives this service
    * instance and can be read without binding to it.
    */
   private static final String PREF_NAME = "com.valneren.audiobible.holybible.hyby.Audio221645.PlaylistManager";
   private static final String PREF_STATUS = "STATUS";

   /**
    * Set by a successful load or expand, or by setCurrentPlaylist; expand and save read it as
    * their input.
    */
   private static Playlist currentPlaylist = null;
   static Playlist getCurrentPlaylist()
   {
      return currentPlaylist;
   }

   /**
    * Read a playlist from a file.
    *
    * @param filename The filename to load.
    * @param maxAgeMillisecs The maximum age the file can be so that it is acceptable for
    *                loading (in milliseconds). Pass 0 or less to load any file,
    *                regardless of its age.
    *
    * @return the loaded playlist, or null if none was loaded.
    */
   private Playlist loadPlaylist(String filename, long maxAgeMillisecs)
   {
      // Stays null unless the file loaded without failure or cancellation and passed the age
      // check.
      Playlist playlist = null;

      // Kept in the store field so onStartCommand and onDestroy can mark it cancelled while the
      // load runs.
      store = new Playlist.PlaylistFile();
      if (store != null)
      {
         try
         {
            // Load the file and get its age.
            long now = System.currentTimeMillis();
            // The current time is read before loading, so time spent reading the file does not
            // count toward its age.
            store.load(this, filename);

            // If the file loaded but is too old or new, reject it.
            if (!store.isCancelled() && !store.hasFailed())
            {
               // Example: with the LOAD default of 86400000 and a file written 3600000 ms ago, the
               // age is 3600000 and it is accepted. A timestamp in the future gives a negative age
               // and STALE, unless maxAgeMillisecs is 0 or less.
               long ageMillisecs = now - store.timestamp;
               if ((maxAgeMillisecs <= 0) ||
                   ((ageMillisecs >= 0) && (ageMillisecs <= maxAgeMillisecs)))
               {
                  playlist = store.toPlaylist(this);
                  setStatus(PlaylistStatus.FRESH);
               }
               else
               {
                  setStatus(PlaylistStatus.STALE);
               }
            }
            else if (!store.isCancelled())
            {
               // A cancelled store sets no status here; onHandleIntent reports the cancellation
               // after this returns.
               setStatus(PlaylistStatus.ERROR_LOADING);
            }
         }
         catch (FileNotFoundException e)
         {
            // A missing file gives NOT_FOUND rather than an error status; the caller then sends
            // PLAYLIST_NOT_LOADED with it.
            setStatus(PlaylistStatus.NOT_FOUND);
         }
         catch (IOException e)
         {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
         }
      }
      return playlist;
   }

   /**
    * Gives UNKNOWN when the key is absent; valueOf throws IllegalArgumentException if the stored
    * name matches no PlaylistStatus constant.
    */
   static PlaylistStatus readStatus(ContextWrapper context)
   {
      PlaylistStatus status = PlaylistStatus.UNKNOWN;

      SharedPreferences pref = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      if ((pref != null) && pref.contains(PREF_STATUS))
      {
         status = PlaylistStatus.valueOf(pref.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
      }

      return status;
   }

   static void setCurrentPlaylist(Playlist playlist)
   {
      currentPlaylist = playlist;
   }

   /**
    * A null playlist or a null or empty filename fails at once with ERROR_SAVING. Otherwise the
    * status goes to SAVING, then to SAVED with a PLAYLIST_SAVED broadcast, or to ERROR_SAVING on
    * IOException.
    */
   private void savePlaylist(Playlist playlist, String filename)
   {
      // Save the playlist to a file.
      if ((playlist == null) || (filename == null) || "".equals(filename))
      {
         setStatus(PlaylistStatus.ERROR_SAVING);
         broadcastError(filename, null);
      }
      else
      {
         // While the status is SAVING, onDestroy leaves the store running instead of cancelling
         // it.
         setStatus(PlaylistStatus.SAVING);
         store = new Playlist.PlaylistFile(playlist);
         if (store != null)
         {
            try
            {
               store.save(this, filename);
               setStatus(PlaylistStatus.SAVED);

               Intent broadcastIntent = new Intent();
               broadcastIntent.setAction(BROADCAST_MESSAGE_PLAYLIST_SAVED);
               broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
               broadcastIntent.putExtra(EXTRA_FILENAME, filename);
               sendBroadcast(broadcastIntent);
            }
            catch (IOException e)
            {
               e.printStackTrace();
               setStatus(PlaylistStatus.ERROR_SAVING);
               broadcastError(filename, null);
            }
         }
      }
   }

   /**
    * broadcastError and the NOT_LOADED broadcast read this name, so setStatus must run before they
    * do.
    */
   private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

   /**
    * commit writes synchronously, so the persisted status is already updated when the next
    * broadcast goes out.
    */
   private void setStatus(PlaylistStatus status)
   {
      this.status = status;

      // Also save the status in the preferences.
      SharedPreferences pref = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
      SharedPreferences.Editor editor = (pref != null)? pref.edit(): null;
      if (editor != null)
      {
         editor.putString(PREF_STATUS, status.name());
         editor.commit();
      }
   }

   /**
    * The filename and playlistId extras are added only when they are non-null, so receivers must
    * treat both as optional.
    */
   private void broadcastError(String filename, String playlistId)
   {
      Intent errorIntent = new Intent();
      errorIntent.setAction(BROADCAST_MESSAGE_ERROR);
      errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
      errorIntent.putExtra(EXTRA_STATUS, status.name());
      if (filename != null)
      {
         errorIntent.putExtra(EXTRA_FILENAME, filename);
      }
      if (playlistId != null)
      {
         errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
      }
      sendBroadcast(errorIntent);
   }

   /**
    * These helpers read the persisted status, so they reflect the last status written to the
    * shared preferences, even after the service has stopped.
    */
   static boolean isExpanding(ContextWrapper context)
   {
      return readStatus(context) == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.LOADING) ||
             (status == PlaylistStatus.EXPANDING);
   }

   static boolean isSavingOrExpanding(ContextWrapper context)
   {
      PlaylistStatus status = readStatus(context);
      return (status == PlaylistStatus.SAVING) ||
             (status == PlaylistStatus.EXPANDING);
   }

   /**
    * cancelled is set only by a CANCEL intent; store and builder hold the running file operation
    * and expansion so the main thread can cancel them.
    */
   private volatile boolean cancelled = false;
   private volatile Playlist.PlaylistFile store;
   private volatile Playlist.PlaylistBuilder builder;

   public Audio221645_PlaylistManager()
   {
      super("Audio221645_PlaylistManager");
   }

   @Override
   public void onCreate()
   {
      super.onCreate();
   }

   @Override
   public void onDestroy()
   {
      // A save in progress is left to finish; any other running or pending file operation is
      // cancelled by setting its state directly.
      if ((status != PlaylistStatus.SAVING) &&
          (store != null) && (store.isRunning() || store.isPending()))
      {
         // Cancel the file operation unless it is saving.
         store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
      }

      if ((builder != null) && (builder.isRunning() || builder.isPending()))
      {
         // Cancel the thread.
         builder.cancel();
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
            setStatus(PlaylistStatus.LOADING);

            final String filename = intent.getStringExtra(EXTRA_FILENAME);
            // The default maximum age is 86400000 ms, which is 24 hours.
            final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);

            if ((filename == null) || "".equals(filename))
            {
               setStatus(PlaylistStatus.ERROR_LOADING);
               broadcastError(filename, null);
            }
            else
            {
               // loadPlaylist leaves the status at FRESH, STALE, NOT_FOUND or ERROR_LOADING, or at
               // LOADING if the store was cancelled.
               Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
               // Any of these counts as cancelled, including a cancelled store, and it
               // overrides a playlist that was already read.
               if (cancelled || ((store != null) && store.isCancelled()) || ((builder != null) && builder.isCancelled()))
               {
                  setStatus(PlaylistStatus.CANCELLED_LOADING);
                  broadcastError(filename, null);
               }
               else
               {
                  if (playlist != null)
                  {
                     if (playlist != null)
                     {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_MESSAGE_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is replaced before the broadcast goes out, so
                        // receivers reading getCurrentPlaylist see the new one.
                        currentPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        sendBroadcast(broadcastIntent);
                     }
                  }
                  else
                  {
                     // NOT_LOADED carries the status left by loadPlaylist, such as STALE or
                     // NOT_FOUND, so receivers can tell the cases apart.
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_MESSAGE_PLAYLIST_NOT_LOADED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                     broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                     sendBroadcast(broadcastIntent);
                  }
               }
            }
         }
         else if (ACTION_EXPAND.equals(action))
         {
            // The id is captured before expansion so that error broadcasts can name the playlist
            // even when no expanded result exists.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist unexpanded = currentPlaylist;
            if (unexpanded != null)
            {
               String playlistId = unexpanded.id;
               // Each id names a string array; expandPlaylist reads all four and passes their
               // entries together to addTracks.
               final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
               final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
               final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
               final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
               String filename = intent.getStringExtra(EXTRA_FILENAME);
               // Saving needs the flag plus a filename that is not empty. A null filename still
               // passes this check, and savePlaylist then sets ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
               Playlist playlist;
               // A cancel that arrived before this point skips expansion entirely.
               if (cancelled)
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, unexpanded.id);
                  playlist = null;
               }
               else
               {
                  playlist = (unexpanded != null)? expandPlaylist(unexpanded, filesResId, titlesResId, descriptionsResId, trackTypesResId): null;
               }
               // A builder cancelled during expansion takes precedence over any playlist it
               // returned.
               if ((builder != null) && builder.isCancelled())
               {
                  setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  broadcastError(null, playlistId);
               }
               else if (playlist != null)
               {
                  setStatus(PlaylistStatus.EXPANDED);
                  if (playlist != null)
                  {
                     Intent broadcastIntent = new Intent();
                     broadcastIntent.setAction(BROADCAST_MESSAGE_PLAYLIST_EXPANDED);
                     broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                     // The expanded playlist replaces the current one, and the broadcast carries
                     // its id.
                     currentPlaylist = playlist;
                     broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                     sendBroadcast(broadcastIntent);
                  }
                  // The save runs after the EXPANDED broadcast, so the persisted status ends as
                  // SAVED or ERROR_SAVING.
                  if (saveAfterExpanding)
                  {
                     savePlaylist(playlist, filename);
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
               // With no current playlist there is nothing to expand, so the error carries neither
               // a filename nor an id.
               setStatus(PlaylistStatus.ERROR_EXPANDING);
               broadcastError(null, null);
            }
         }
         else if (ACTION_SAVE.equals(action))
         {
            setStatus(PlaylistStatus.SAVING);
            // savePlaylist keeps SAVING or replaces it with ERROR_SAVING for bad input.
            savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
         }
         else if (ACTION_CANCEL.equals(action))
         {
            // Cancelling is handled in onStartCommand.
         }
      }
   }

   /**
    * The new playlist keeps the source's id and name, copies its title, author, description and
    * category, and then adds tracks from the four arrays. The builder stays in its field so a
    * cancel can reach it.
    */
   private Playlist expandPlaylist(Playlist playlist, int filesResId, int titlesResId, int descriptionsResId,
                                   int trackTypesResId)
   {
      Playlist expandedPlaylist = null;
      Resources resources = getResources();
      if (resources != null)
      {
         builder = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
         if (builder != null)
         {
            String[] files = resources.getStringArray(filesResId);
            String[] titles = resources.getStringArray(titlesResId);
            String[] descriptions = resources.getStringArray(descriptionsResId);
            String[] trackTypes = resources.getStringArray(trackTypesResId);

            builder.title = playlist.title;
            builder.author = playlist.author;
            builder.description = playlist.description;
            builder.category = playlist.category;
            expandedPlaylist = builder.addTracks(files, titles, descriptions, trackTypes).build();
         }
      }
      return expandedPlaylist;
   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId)
   {
      // This runs on the main thread when the intent arrives, so a CANCEL can reach a load or
      // expansion that the worker thread is already running.
      if ((intent != null) && ACTION_CANCEL.equals(intent.getAction()))
      {
         cancelled = true;
         if (store != null)
         {
            store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
         }
         if (builder != null)
         {
            builder.cancel();
         }

         // Stop the service.
         stopSelf();
      }
      // The intent is still handed to IntentService for queuing; in onHandleIntent the CANCEL
      // branch does nothing.
      return super.onStartCommand(intent, flags, startId);
   }
}
