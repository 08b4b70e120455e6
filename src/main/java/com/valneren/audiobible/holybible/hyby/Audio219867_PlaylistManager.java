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
 * An {@link IntentService} subclass for handling asynchronous task requests in a service on a separate handler thread.
 */
public class Audio219867_PlaylistManager extends IntentService
{
	
	/**
	 * The current playlist, shared across instances of this class.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Loads a playlist from a file, or saves it to one.
	 */
	private volatile Playlist.PlaylistFile loader;

	/**
	 * Expands a playlist.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	
	/**
	 * This is set if a call to {@code #onStartCommand(Intent, int, int)}
	 * has the cancel action, and is used by the lengthy operations
	 * (loading, expanding) to determine whether they were cancelled.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The latest value set for {@code #setStatus(PlaylistStatus)}.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
    public Audio219867_PlaylistManager()
    {
        // The name passed to IntentService names its worker thread, where onHandleIntent runs one
        // intent at a time.
        super(Audio219867_PlaylistManager.class.getSimpleName());
    }
    
    /**
     * Gets the currently loaded or expanded playlist, or {@code null} if there is none.
     */
    static Playlist getPlaylist()
    {
    	return currentPlaylist;
    }
    
    /**
     * Sets the currently loaded or expanded playlist.  The given playlist may be {@code null}.
     */
    static void setPlaylist(Playlist playlist)
    {
    	currentPlaylist = playlist;
    }
    
    /**
     * Gets the current status of this process.
     */
    static PlaylistStatus getStatus(ContextWrapper context)
    {
    	// Status is read from shared preferences, not the instance field, so static callers see it
    	// without a running service. The stored string must be a PlaylistStatus name, or valueOf
    	// throws IllegalArgumentException.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
    	// Just get status from shared preferences:
    	SharedPreferences preferences = context.getSharedPreferences(
    		"com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager", Context.MODE_PRIVATE);
    	if (preferences != null && preferences.contains("STATUS"))
    		status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    	
    	return status;
    }
    
    /**
     * Loads a playlist from a file.
     * @param filename
     * @param maxNumSecs the maximum age in milliseconds the playlist file can have before treating
     * the playlist as stale.  If <= 0, this check will not be performed.
     * @return the loaded playlist, or {@code null} if unable to load.  Note that the caller can
     * determine whether the file was not found or unable to load via {@link #status}.
     */
    private Playlist loadPlaylist(String filename, long maxNumSecs)
    {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistFile();
    	if (loader != null)
    	{
    		try
    		{
    			// Milliseconds since the epoch, the same unit as loader.timestamp and
    			// maxNumSecs.
    			long currentTimeSecs = System.currentTimeMillis();
    			loader.load(this, filename);
    			// Read the playlist only if opening it was neither cancelled nor failed.
    			if (!loader.isCancelled() &&  !loader.hasFailed())
    			{
	    			boolean ignore = false;
	    			// Check for stale playlist
	    			long lastEdit = loader.timestamp;
	    			long diff = currentTimeSecs - lastEdit;
	    			// With the default 86400000 (24 hours), a file edited 25 hours ago gives diff
	    			// 90000000 and is STALE. A negative diff, a modification time in the future,
	    			// is also stale.
	    			if (maxNumSecs > 0 && (diff < 0 || diff > maxNumSecs))
	    			{
	    				setStatus(PlaylistStatus.STALE);
	    				ignore = true;
	    			}
	    			if (!ignore)
	    			{
	    				// FRESH is set only after a successful read. If toPlaylist throws, the
	    				// status becomes ERROR_LOADING instead.
	    				playlist = loader.toPlaylist(this);
	    				setStatus(PlaylistStatus.FRESH);
	    			}
    			}
    			else
    				setStatus(loader.isCancelled() ? PlaylistStatus.CANCELLED_LOADING : PlaylistStatus.ERROR_LOADING);
    		}
    		catch (FileNotFoundException e)
    		{
    			// This catch must stay before the IOException one, because FileNotFoundException
    			// is a subclass of it.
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
     * Saves a playlist to a file.
     * @param playlist
     * @param filename if blank, an error is broadcast.
     */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
			return;
		}
		// SAVING is set before writing, so isSavingOrExpanding reports true during the write and
		// onDestroy leaves this loader alone.
		setStatus(PlaylistStatus.SAVING);
		loader = new Playlist.PlaylistFile(playlist);
		if (loader == null)
			return;
		try
		{
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
			Intent i = new Intent();
			i.setAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_SAVED");
			i.addCategory(Intent.CATEGORY_DEFAULT);
			i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(i);
			// Returning here means the error status and broadcast below happen only after an
			// IOException.
			return;
		}
		catch (IOException e)
		{
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename,null);
	}
	
	/**
	 * The field feeds broadcastError. The preference is written with commit(), which is
	 * synchronous, so getStatus sees the new value as soon as this returns.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;
		SharedPreferences preferences = getSharedPreferences(
			"com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null)
		{
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent i = new Intent();
		i.setAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.ERROR");
		i.addCategory(Intent.CATEGORY_DEFAULT);
		i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		if (playlistId != null)
			i.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper context)
	{
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * This runs after stopSelf() from a cancel, or when the queue empties. Work still in progress
	 * is cancelled so the worker thread can finish.
	 */
	@Override
	public void onDestroy()
	{
		// Cancel any loading or expanding still in progress.
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		if (expander != null && (expander.isPending() || expander.isRunning()))
			expander.cancel();
		super.onDestroy();
	}

	/**
     * Handles the load, expand, save and cancel actions.
     * <p>When expanding, the string arrays whose resource IDs are given in the extras are used to
     * build an expanded {@link Playlist} from {@link #currentPlaylist}, which then replaces it.
     * When expanding is complete, sends an {@link Intent} with an action ending in
     * {@code ".Audio219867.PlaylistManager.broadcast.PLAYLIST_EXPANDED"}
     * and a category {@link Intent#CATEGORY_DEFAULT}, with the following extras:</p>
     * <ul>
	 * <li>{@code ".PlaylistManager.extra.PLAYLIST_ID"}: the ID of the expanded playlist</li>
     * </ul>
     * <p>If unable to expand, or if cancelled through {@link #onStartCommand(Intent, int, int)},
     * sends an {@link Intent} with an action ending in
     * {@code ".Audio219867.PlaylistManager.broadcast.ERROR"} carrying the status.</p>
     */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.LOAD".equals(action))
			{
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is true
				// as soon as handling starts.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms, which is 24 hours. A value of 0 or less disables the
				// staleness check.
				long maxNumSecs = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
		    	if (filename == null || "".equals(filename) )
		    	{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
					return;
		    	}
				Playlist playlist = loadPlaylist(filename, maxNumSecs);
				// Cancellation is checked first, so a playlist read before the cancel arrived is
				// discarded. The && parts bind tighter than the ||.
				if (cancelled || loader != null && loader.isCancelled() || expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename,null);
					return;
				}
				else if (playlist != null)
				{
					if (playlist != null)
					{
						final Intent result = new Intent();
						result.setAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_LOADED");
						result.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced only on a successful load, and before
						// the broadcast, so receivers calling getPlaylist() see it.
						currentPlaylist = playlist;
						result.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(result);
					}
				}
				else
				{
					final Intent result = new Intent();
					result.setAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
					result.addCategory(Intent.CATEGORY_DEFAULT);
					// The status tells why the playlist was not loaded (e.g. stale or not found).
					result.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
					result.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(result);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				// Expanding starts from the playlist loaded or expanded last. If it is null, this
				// reports ERROR_EXPANDING with no playlist ID.
				Playlist playlist = currentPlaylist;
				String playlistId = null;
				if (playlist != null)
				{
					playlistId = playlist.id;
					// Each of the four IDs must name a string array. With the default 0,
					// getStringArray throws Resources.NotFoundException.
					int fileIdsRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesRes = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					boolean save = false;
					// A null filename passes this check. If saving is requested, savePlaylist then
					// sets ERROR_SAVING and broadcasts an error.
					if (!"".equals(filename))
						save = intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
					Playlist expanded = null;
					// cancelled is set on the main thread by onStartCommand, which can happen
					// while this runs on the worker thread.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlist.id);
					}
		    		else if (playlist != null)
		    		{
		    			Resources resources = getResources();
		    			if (resources != null)
		    			{
			    			expander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
			    			if (expander != null)
			    				{
				    			String[] fileIds = resources.getStringArray(fileIdsRes);
				    			String[] titles = resources.getStringArray(titlesRes);
				    			String[] descriptions = resources.getStringArray(descsRes);
				    			String[] trackTypes = resources.getStringArray(trackTypesRes);
				    			// Set other properties of this Playlist.
				    			expander.title = playlist.title;
				    			expander.author = playlist.author;
				    			expander.description = playlist.description;
				    			expander.category = playlist.category;
				    			expanded = expander.addTracks(
				    				fileIds, 
				    				titles, 
				    				descriptions, 
				    				trackTypes).build();
			    			}
		    			}
		    		}
			    	// This also catches a cancel that arrived while build() was running.
			    	if (expander != null && expander.isCancelled())
			    	{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
			    	}
					else if (expanded != null)
					{
						setStatus(PlaylistStatus.EXPANDED);
						// Broadcast only if the playlist has actually been expanded.
						if (expanded != null)
						{
							final Intent result = new Intent();
							result.setAction("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							result.addCategory(Intent.CATEGORY_DEFAULT);
							// The playlist is replaced before sending, so receivers of
							// PLAYLIST_EXPANDED get the expanded one from getPlaylist().
							currentPlaylist = expanded;
							result.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
				    		sendBroadcast(result);
						}
						// Saving comes after the expanded broadcast, so the status goes EXPANDED,
						// then SAVING, then SAVED or ERROR_SAVING.
						if (save)
				        	savePlaylist(expanded, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
					return;
				}
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null,null);
				return;
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.SAVE".equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				savePlaylist(currentPlaylist, filename);
				return;
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.CANCEL".equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			final String action = intent.getAction();
			// onStartCommand runs on the main thread before the intent is queued, so a cancel
			// takes effect while an earlier intent is still being handled. The CANCEL intent is
			// still queued and does nothing there.
			if ("com.valneren.audiobible.holybible.hyby.Audio219867.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (expander != null)
					expander.cancel();
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
}
