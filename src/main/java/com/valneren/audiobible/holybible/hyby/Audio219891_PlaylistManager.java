/*
 * Runs playlist load, expand and save requests one at a time on an IntentService worker thread and
 * reports each outcome by broadcast. The current playlist lives in one static field, which
 * getPlaylist, setPlaylist, a successful LOAD or EXPAND, and SAVE all share. Every status change
 * is kept in the volatile field and also committed to SharedPreferences, so the static getStatus
 * and is* helpers can read it from any ContextWrapper without the service instance. CANCEL is
 * caught in onStartCommand on the main thread, where it flags the running loader or builder.
 * EXPAND and SAVE work on the static playlist, so a LOAD or setPlaylist must come first.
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

public class Audio219891_PlaylistManager extends IntentService
{
	/**
	 * Shared by every instance. It is replaced only after a load or expand that was not cancelled,
	 * and before that outcome is broadcast. EXPAND uses it as input and SAVE writes it out.
	 */
	static private Playlist playlist;
	
	/**
	 * Set on the main thread by CANCEL and read on the worker thread, hence volatile. Nothing
	 * resets it, so once set, every later LOAD or EXPAND handled by this instance reports a
	 * cancel.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status passed to setStatus. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name as the STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	// Playlist LOAD stuff.
	private volatile Playlist.PlaylistFile playlistFile;
	
	// Playlist EXPAND stuff.
	private volatile Playlist.PlaylistBuilder playlistExpander;

	
	/**
	 * The name passed to super is used for the IntentService worker thread.
	 */
	public Audio219891_PlaylistManager()
	{
		super("Audio219891_PlaylistManager");
	}
	
	static Playlist getPlaylist()
	{
		return Audio219891_PlaylistManager.playlist;
	}
	
	/**
	 * Lets a caller supply the input for EXPAND or SAVE without running a LOAD.
	 */
	static void setPlaylist(Playlist playlist)
	{
		Audio219891_PlaylistManager.playlist = playlist;
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored. Enum.valueOf throws IllegalArgumentException
	 * for any stored text that is not a constant name, so the names written by setStatus must stay
	 * valid PlaylistStatus constants.
	 */
	static PlaylistStatus getStatus(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = contextWrapper.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null && settings.contains("STATUS"))
		{
			status = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper)
	{
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * EXPANDING counts as loading here and as saving in isSaving.
	 */
	static boolean isLoading(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper contextWrapper)
	{
		PlaylistStatus status = getStatus(contextWrapper);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
	
	
	/**
	 * Returns null unless the file loads without cancel or error and is fresh. On a cancel without
	 * an exception, status stays LOADING; an error without an exception sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxStaleAge)
	{
		Playlist playlist = null;
		// Stored in the field before load starts, so onStartCommand and onDestroy can mark it
		// cancelled while the load is running.
		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile != null)
		{
			try
			{
				// Age is measured from the moment of the request, not from when the load finished.
				long now = System.currentTimeMillis();
				playlistFile.load(this, filename);
				if (!playlistFile.isCancelled() && !playlistFile.hasFailed())
				{
					long staleAge = now - playlistFile.timestamp;
					// A maxStaleAge of 0 or less turns the check off. Otherwise the file is fresh
					// only when 0 ≤ age ≤ max. Example: now 10,000, timestamp 4,000, max 5,000
					// gives an age of 6,000, so the status is STALE and null is returned. A future
					// timestamp is also STALE.
					if (maxStaleAge <= 0 || (!(staleAge < 0) && !(staleAge > maxStaleAge)))
					{
						playlist = playlistFile.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistFile.isCancelled())
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return playlist;
	}
	
	/**
	 * Input that is null or empty fails with ERROR_SAVING before any file is touched. A successful
	 * save sets SAVED and broadcasts PLAYLIST_SAVED with the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if (playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
		else
		{
			// SAVING must be set before the write starts, because onDestroy skips cancelling
			// playlistFile only while status is SAVING.
			setStatus(PlaylistStatus.SAVING);
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile != null)
			{
				try
				{
					playlistFile.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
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
	 * commit() writes synchronously, so a static getStatus call made after this returns reads the
	 * new value.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences settings = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager", Context.MODE_PRIVATE);
		if (settings != null)
		{
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reads the status field, so every caller first sets the failing status through setStatus.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.broadcast.ERROR");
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
	
	@Override
	public void onDestroy()
	{
		// A load is cancelled unless a save is in progress, and a pending or running expansion is
		// always cancelled.
		if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning()))
		{
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning()))
		{
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	/**
	 * Runs on the main thread before the intent is queued, so CANCEL can reach work already inside
	 * onHandleIntent. The intent is still queued by super, and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistFile != null)
				{
					playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Called on the worker thread, one queued intent at a time.
	 */
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if (intent != null)
		{
			String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.action.LOAD".equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// Used when the extra is absent. A value of 0 or less accepts a file of any age.
				long maxStaleAge = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
				
				Playlist playlist = null;
				if (filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else
				{
					playlist = loadPlaylist(filename, maxStaleAge);
					// If any of the three cancel flags is set, the result is CANCELLED_LOADING
					// even when loadPlaylist returned a playlist, and the static playlist keeps
					// its old value.
					if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						if (playlist != null)
						{
							if (playlist != null)
							{
								Intent out = new Intent();
								out.setAction("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.broadcast.PLAYLIST_LOADED");
								out.addCategory(Intent.CATEGORY_DEFAULT);
								// Published before the broadcast, so receivers can call
								// getPlaylist right away.
								Audio219891_PlaylistManager.playlist = playlist;
								out.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(out);
							}
						}
						else
						{
							Intent out = new Intent();
							out.setAction("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							out.addCategory(Intent.CATEGORY_DEFAULT);
							// The status here is STALE, NOT_FOUND or ERROR_LOADING.
							out.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
							out.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
							sendBroadcast(out);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.action.EXPAND".equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist inputPlaylist = Audio219891_PlaylistManager.playlist;
				Playlist playlist = null;
				if (inputPlaylist != null)
				{
					// Load the item resources, then build the expanded playlist from them.
					int filesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					// Each of the four ids must name a string-array resource. The default 0 names
					// none, and getStringArray throws Resources.NotFoundException for it.
					int titlesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResId = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					// Empty filename gives false. A missing filename (null) still reads the extra,
					// and savePlaylist then rejects it with ERROR_SAVING.
					boolean saveAfterExpanding = (! "".equals(filename)) ? intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false) : false;
					
					if (cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id); // Input Playlist.
					}
					else if (inputPlaylist != null)
					{
						Resources resources = getResources();
						if (resources != null)
						{
							// Kept in the field so CANCEL or onDestroy can call cancel() while
							// tracks are being added or the playlist is built.
							playlistExpander = new Playlist.PlaylistBuilder(inputPlaylist.id, inputPlaylist.title);
							if (playlistExpander != null)
							{
								String[] relFilePaths = resources.getStringArray(filesResId);
								String[] itemTitles = resources.getStringArray(titlesResId);
								String[] itemDescriptions = resources.getStringArray(descriptionsResId);
								String[] trackTypes = resources.getStringArray(trackTypesResId);

								// Populate the container with the input playlist info.
								playlistExpander.title = inputPlaylist.title;
								playlistExpander.author = inputPlaylist.author;
								playlistExpander.description = inputPlaylist.description;
								playlistExpander.category = inputPlaylist.category;

								playlist = playlistExpander.addTracks(relFilePaths, itemTitles, itemDescriptions, trackTypes).build();
							}
						}
					}

					// The cancel check comes before the result check, so a cancelled build reports
					// CANCELLED_EXPANDING even if build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, inputPlaylist.id); // Input Playlist.
					}
					else if (playlist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						// Broadcast the playlist.
						if (playlist != null)
						{
							Intent out = new Intent();
							out.setAction("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							out.addCategory(Intent.CATEGORY_DEFAULT);
							Audio219891_PlaylistManager.playlist = playlist;
							// Success sends the new playlist's id, while the failure broadcasts
							// carry the input playlist's id.
							out.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(out);
						}
						
						// The save runs after the EXPANDED broadcast, so status then moves on to
						// SAVING and then SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
						{
							savePlaylist(playlist, filename);
						}
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, inputPlaylist.id); // Input Playlist.
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.action.SAVE".equals(action))
			{
				// Saves the static playlist. If it is null, savePlaylist turns this into
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(playlist, intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME"));
			}
			else if ("com.valneren.audiobible.holybible.hyby.Audio219891.PlaylistManager.action.CANCEL".equals(action))
			{
				// Handled in the onStartCommand method.
			}
		}
	}
	
}
