/*
 * Runs playlist load, expand and save requests on a background worker, one intent at a time, while
 * a CANCEL intent is handled at once on the main thread. Each request moves a status value through
 * setStatus. setStatus keeps it in a field for quick checks and persists it to shared preferences,
 * where readStatus and the isXxx helpers can poll it from other components. Results go out as
 * broadcasts carrying a filename, playlist id or status name. The loaded or expanded playlist
 * itself is handed over through the static currentPlaylist, so EXPAND and SAVE depend on an
 * earlier LOAD or setCurrentPlaylist call.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves playlist files in the background.
 */
public class Audio219969_PlaylistManager extends IntentService
{
	/**
	 * The playlist file handler.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * The playlist builder.
	 */
	private volatile Playlist.PlaylistBuilder playlistBuilder;

	/**
	 * The current playlist.
	 */
	private static Playlist currentPlaylist;

	/**
	 * Indicates whether the service has been cancelled.
	 */
	private volatile boolean cancelled;

	/**
	 * The internal status.
	 * <p>
	 * This is used for quick comparisons.  Calls to the current status are
	 * made with readStatus(ContextWrapper).
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Returns the currentPlaylist.
	 * @return null if none available
	 */
	static Playlist getCurrentPlaylist()
	{
		// Static, so the value outlives a single service instance. It is the only way a loaded or
		// expanded playlist leaves the service, since the broadcasts carry just a filename or id.
		return currentPlaylist;
	}

	/**
	 * Loads a playlist from the filesystem.
	 * @param fileName The name of the playlist file to load.
	 * @param maxAge The maximum age, in milliseconds, that the playlist data should be.  Older data is treated as stale. 
	 * @return null if the playlist data could not be loaded; otherwise an object representation of the playlist data
	 */
	private Playlist loadPlaylist(String fileName, long maxAge)
	{
		// Stays null on every failure path; callers tell the failures apart by the status this
		// method leaves behind.
		Playlist playlist = null;

		// Stored in the field before loading so that a CANCEL arriving on the main thread can mark
		// this same loader as cancelled mid-load.
		playlistFile = new Playlist.PlaylistFile();

		if (playlistFile != null)
		{
			try
			{
				// Captured before the load, so the time spent reading the file does not count
				// toward the playlist's age.
				long currentTime = System.currentTimeMillis();

				playlistFile.load(this, fileName);

				// A failed or cancelled load leaves playlist null; only a real failure sets
				// ERROR_LOADING here.
				if ((playlistFile.hasFailed()) || (playlistFile.isCancelled()))
				{
					// A cancelled load is reported by the caller.
					if (!playlistFile.isCancelled())
					{
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else
				{
					// Example with maxAge 86400000 (the LOAD default): a file stamped 90000000 ms
					// before currentTime is stale. A timestamp in the future gives a negative age
					// and is also stale. A maxAge of 0 or less turns the check off.
					long age = currentTime - playlistFile.timestamp;
					//Stale playlist.
					if ((maxAge > 0) && ((age < 0) || (age > maxAge)))
					{
						setStatus(PlaylistStatus.STALE);
					}
					else
					{
						// Converted only when fresh, so a stale file never becomes a Playlist.
						playlist = playlistFile.toPlaylist(this);
				
						setStatus(PlaylistStatus.FRESH);
					}
				}
			}
			catch (FileNotFoundException fnfe)
			{
				// Caught before IOException because FileNotFoundException is its subclass; in the
				// other order a missing file would be reported as ERROR_LOADING.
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
	 * Reads the current status from shared preferences.
	 * @return UNKNOWN if no status has been stored
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper)
	{
		// Works from any component without a service instance, because it reads the persisted
		// value rather than the status field.
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		
		SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager", 0);
		
		if ((sharedPreferences != null) && (sharedPreferences.contains("STATUS")))
		{
			// The stored string is written by setStatus from an enum name, so valueOf maps it back
			// to that constant.
			result = PlaylistStatus.valueOf(sharedPreferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));			
		}
		
		return result;
	}
	
	/**
	 * Sets the currentPlaylist.
	 */
	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Saves a playlist to the filesystem in a specific file.
	 */
	private void savePlaylist(Playlist playlist, String fileName)
	{
		// Null or empty input skips the write and falls through to the ERROR_SAVING status and
		// error broadcast after the if.
		if ((playlist == null) || (fileName == null) || ("".equals(fileName)))
		{
		}
		else
		{
			// Set before writing so that onDestroy sees SAVING and lets the save finish.
			setStatus(PlaylistStatus.SAVING);
			
			playlistFile = new Playlist.PlaylistFile(playlist);
			
			if (playlistFile == null)
			{
				return;
			}

			try
			{
				playlistFile.save(this, fileName);
					
				// Updated before the broadcast, so a receiver that calls readStatus already sees
				// SAVED.
				setStatus(PlaylistStatus.SAVED);
				
				Intent broadcast = new Intent();
				broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", fileName);
				sendBroadcast(broadcast);
				
				// Returns so that the success path skips the error reporting below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}			
		}
		
		// Reached when the input is rejected or save throws IOException.
		setStatus(PlaylistStatus.ERROR_SAVING);
		
		broadcastError(fileName, null);
	}
	
	/**
	 * commit() writes synchronously, so a readStatus call made after this returns sees the new
	 * value. The error and not-loaded broadcasts read the status field, so setStatus must run
	 * before them.
	 */
	private void setStatus(PlaylistStatus status)
	{
		this.status = status;

		SharedPreferences sharedPreferences = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager", 0);
		
		if (sharedPreferences != null)
		{
			SharedPreferences.Editor editor = sharedPreferences.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}


	/**
	 * Whether the playlist file is being expanded.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		// Like the other isXxx helpers, it compares against the persisted status.
		return (readStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the playlist file is being loaded or expanded.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * Whether the playlist file is being saved or expanded.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = readStatus(contextWrapper);
		
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}

	
	/**
	 * The status extra comes from the field, so setStatus must come first. Filename and playlist
	 * id are added only when non-null, so receivers must cope with either being absent.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());

		if (filename != null)
		{
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		}
			
		if (playlistId != null)
		{
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
					
		sendBroadcast(intent);
	}
	

	@Override
	public void onCreate()
	{
		super.onCreate();
	}
	
	
	/**
	 * Runs on the main thread when the service stops. It marks a pending or running loader and
	 * builder as cancelled, so the worker's checks report a cancellation rather than a result.
	 */
	@Override
	public void onDestroy()
	{
		//A save in progress is never cancelled.
		if (status != PlaylistStatus.SAVING)
		{
			if (playlistFile != null)
			{
				if ((playlistFile.isPending()) || (playlistFile.isRunning()))
				{
					// A loader is cancelled by setting its state directly.
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			}
		}
			
		// The builder is cancelled whatever the status, unlike the loader.
		if (playlistBuilder != null)
		{
			if ((playlistBuilder.isPending()) || (playlistBuilder.isRunning()))
			{
				playlistBuilder.cancel();
			}
		}

		super.onDestroy();
	}


	/**
	 * IntentService calls this on its worker thread, one intent at a time in arrival order, so an
	 * EXPAND queued after a LOAD sees the playlist that the LOAD published.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
		
			if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.LOAD".equals(action))
			{				
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// 86400000 ms is one day, used when the sender gives no maximum age.
				long maxAgeMillisecs = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);			

				Playlist playlist = null;				

				if ( (filename != null) && (!("".equals(filename))))
				{
					//There is a max age.
					playlist = loadPlaylist(filename, maxAgeMillisecs);
					
					// A cancelled load is reported as cancelled, not as an error.
					if ((cancelled) ||
						((playlistFile != null) && (playlistFile.isCancelled())) ||
						((playlistBuilder != null) && (playlistBuilder.isCancelled())))
					{
						// Checked after loadPlaylist returns, because CANCEL sets these flags from
						// the main thread while the load runs.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						
						broadcastError(filename, null);
					}
					else
					{
						if (playlist != null)
						{
							broadcastPlaylistLoaded(filename, playlist);
						}
						else
						{
							// The broadcast carries the status set by loadPlaylist (STALE,
							// NOT_FOUND or ERROR_LOADING).
							broadcastPlaylistNotLoaded(filename);
						}
					}
				}
				else
				{
					// A null or empty filename is rejected without touching the file system.
					setStatus(PlaylistStatus.ERROR_LOADING);
					
					broadcastError(filename, null);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.EXPAND".equals(action))
			{				
				setStatus(PlaylistStatus.EXPANDING);

				// Copied once into a local, so the whole expansion works from one playlist even if
				// currentPlaylist is replaced meanwhile.
				Playlist sourcePlaylist = currentPlaylist;
				
				if (sourcePlaylist != null)
				{
					// Kept for the error broadcasts below, so they can name the playlist whatever
					// the build produces.
					String expandedId = sourcePlaylist.id;
	
					// Each extra names a string-array resource, and the four arrays go together to
					// addTracks. A missing extra gives 0, for which getStringArray throws
					// Resources.NotFoundException.
					int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					
					// An empty filename turns the save off even when it is requested. A null
					// filename passes this check, and savePlaylist then reports ERROR_SAVING.
					boolean saveAfterExpanding = (!("".equals(filename))) && (intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
								
					Playlist expandedPlaylist = null;

					// A CANCEL received before this point skips the build entirely.
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, sourcePlaylist.id);
					}
					else
					{
						if (sourcePlaylist != null)
						{ 
							Resources resources = getResources();
							
							if (resources != null)
							{
								playlistBuilder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.title);
								
								if (playlistBuilder != null)
								{
									String[] files = resources.getStringArray(filesResId);
									String[] titles = resources.getStringArray(titlesResId);
									String[] descriptions = resources.getStringArray(descriptionsResId);
									String[] trackTypes = resources.getStringArray(trackTypesResId);
									
									// Copies the source's descriptive fields, so the expanded
									// playlist keeps them alongside the tracks added from the
									// resource arrays.
									playlistBuilder.title = sourcePlaylist.title;
									playlistBuilder.author = sourcePlaylist.author;
									playlistBuilder.description = sourcePlaylist.description;
									playlistBuilder.category = sourcePlaylist.category;
								
									expandedPlaylist = 	
										playlistBuilder.
											addTracks(files, 
											  titles, 
											  descriptions, 
											  trackTypes).
												build();																						
								}
							}
						}
					}
					
					// Checked after the build, because a CANCEL from the main thread can cancel
					// the builder while addTracks or build runs.
					if ((playlistBuilder != null) && (playlistBuilder.isCancelled()))
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						
						broadcastError(null, expandedId);
					}
					else
					{
						// Stays null when getResources returned null.
						if (expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
						
							// The broadcast sets currentPlaylist to the expanded playlist, so a
							// later SAVE intent writes the expanded version.
							broadcastPlaylistExpanded(expandedPlaylist);
							
							if (saveAfterExpanding)
							{
								// Runs on this same worker thread, and its SAVING and SAVED or
								// ERROR_SAVING statuses replace EXPANDED.
								savePlaylist(expandedPlaylist, filename);
							}
							
						}
						else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
								
							broadcastError(null, expandedId);
						}
					}
				}
				else
				{
					// There is no loaded playlist to expand, so the error broadcast carries
					// neither filename nor id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					
					broadcastError(null, null);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.SAVE".equals(action))
			{				
				setStatus(PlaylistStatus.SAVING);

				// A null currentPlaylist makes savePlaylist report ERROR_SAVING.
				Playlist playlist = currentPlaylist;
				
				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				
				savePlaylist(playlist, filename);
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.CANCEL".equals(action))
			{
			}
		}
	}
	

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL takes effect at once instead
	 * of waiting behind the running request. The CANCEL intent still reaches super and is queued,
	 * and onHandleIntent does nothing with it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			
			if ("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.action.CANCEL".equals(action))
			{
				// The worker reads this flag between steps, because it may be busy inside a load
				// or expand.
				cancelled = true;
			
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
			
				if (playlistBuilder != null)
				{
					playlistBuilder.cancel();
				}
				
				// Asks the service to stop; onDestroy repeats the cancellation for anything still
				// pending or running.
				stopSelf();
			}
		}
	
		return super.onStartCommand(intent, flags, startId);
	}	
	

	/**
	 * Sets currentPlaylist before broadcasting, so PLAYLIST_LOADED receivers can fetch the
	 * playlist with getCurrentPlaylist; the intent itself carries only the filename.
	 */
	private void broadcastPlaylistLoaded(String filename, Playlist playlist)
	{
		if (playlist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = playlist;
			
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
			sendBroadcast(intent);
		}
	}
	
	/**
	 * Leaves currentPlaylist unchanged, so it still holds any earlier playlist.
	 */
	private void broadcastPlaylistNotLoaded(String filename)
	{
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		
		sendBroadcast(intent);
	}


	/**
	 * Publishes through currentPlaylist, like the loaded broadcast; the intent carries only the
	 * playlist id.
	 */
	private void broadcastPlaylistExpanded(Playlist expandedPlaylist)
	{
		if (expandedPlaylist != null)
		{
			Intent intent = new Intent();
			intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219969.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			
			currentPlaylist = expandedPlaylist;
			
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
			sendBroadcast(intent);
		}
	}


	/**
	 * The name passed to super names the worker thread.
	 */
	public Audio219969_PlaylistManager()
	{
		super("Audio219969_PlaylistManager");
	}
}
