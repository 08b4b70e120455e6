/*
 * An IntentService that loads, expands and saves one shared playlist, kept in a static field, and
 * reports each outcome by broadcast. onHandleIntent works on the service's worker thread and
 * branches on the action. LOAD reads a file through Playlist.PlaylistFile and rejects it as stale
 * past a maximum age. EXPAND rebuilds the current playlist with tracks from four string-array
 * resources and can then save it. SAVE writes the current playlist to a file. Each step records
 * its status through setStatus, which also commits it to private SharedPreferences so the static
 * helpers can read it from any context; CANCEL is handled earlier, in onStartCommand, so it can
 * reach work already under way.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219953_PlaylistManager extends IntentService
{
	/**
	 * Set only through setStatus. It is volatile because onDestroy and onStartCommand run on the
	 * main thread while onHandleIntent runs on the worker thread.
	 */
	private volatile PlaylistStatus			status			= PlaylistStatus.UNKNOWN;

	/**
	 * Static, so every service instance shares it and getCurrentPlaylist can return it. A
	 * successful load or expand replaces it, and SAVE writes whatever it holds.
	 */
	private static Playlist					currentPlaylist;
	/**
	 * Holds the last PlaylistFile made for either a load or a save; it is volatile so a cancel on
	 * the main thread sees the object the worker created.
	 */
	private volatile Playlist.PlaylistFile	loader;
	private volatile Playlist.PlaylistBuilder	expander;
	/**
	 * Set only by a CANCEL in onStartCommand, and nothing here resets it, so it lasts for the life
	 * of this service instance.
	 */
	private volatile boolean				cancelled;

	private final static String				STATUS_KEY		= "STATUS";

	public static final String				ACTION_LOAD		= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.action.LOAD";
	public static final String				ACTION_EXPAND	= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.action.EXPAND";
	public static final String				ACTION_SAVE		= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.action.SAVE";
	public static final String				ACTION_CANCEL	= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.action.CANCEL";

	/**
	 * Every broadcast carries CATEGORY_DEFAULT. LOADED and SAVED carry EXTRA_FILENAME, EXPANDED
	 * carries EXTRA_PLAYLIST_ID, and ERROR carries EXTRA_STATUS plus whichever of the filename or
	 * id is known.
	 */
	public static final String				BROADCAST_LOADED			= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String				BROADCAST_EXPANDED			= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String				BROADCAST_SAVED				= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String				BROADCAST_ERROR				= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.ERROR";
	public static final String				BROADCAST_NOT_LOADED		= "com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String				EXTRA_STATUS			= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
	public static final String				EXTRA_FILENAME			= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
	public static final String				EXTRA_PLAYLIST_ID		= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
	/**
	 * A long in milliseconds. LOAD uses one day when it is absent, and a value of 0 or less turns
	 * the age check off.
	 */
	public static final String				EXTRA_MAX_AGE			= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String				EXTRA_FILES_RES_ID		= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
	public static final String				EXTRA_TITLES_RES_ID		= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
	public static final String				EXTRA_DESCRIPTIONS_RES_ID		= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String				EXTRA_TRACK_TYPES_RES_ID		= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	public static final String				EXTRA_SAVE_AFTER_EXPANDING	= "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	public Audio219953_PlaylistManager()
	{
		super("Audio219953_PlaylistManager");
	}

	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	/**
	 * Returns null when the file is stale, missing or unreadable, or when the loader is cancelled
	 * or failed. In the cancelled case no status is set, so the status stays as the caller left
	 * it; a failure sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis)
	{
		Playlist newPlaylist = null;
		// The loader is stored in the field before loading starts, so onStartCommand or onDestroy
		// can flag it while load runs.
		loader = new Playlist.PlaylistFile();

		if(loader != null) try
		{
			// Captured before the read, so the time spent loading does not add to the file's age.
			long now = System.currentTimeMillis();

			loader.load(this, filename);

			if(!loader.isCancelled() && !loader.hasFailed())
			{
				long fileAge = now - loader.timestamp;

				// With the one-day default of 86,400,000 ms, a file stamped 90,000,000 ms before
				// now is STALE. A timestamp in the future gives a negative age and is also STALE.
				if(maxAgeMillis > 0 &&
					(fileAge < 0 || fileAge > maxAgeMillis))
					setStatus(PlaylistStatus.STALE);
				else
				{
					newPlaylist = loader.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
			else if(!loader.isCancelled())
				setStatus(PlaylistStatus.ERROR_LOADING);
		}
		catch(FileNotFoundException e)
		{
			setStatus(PlaylistStatus.NOT_FOUND);
		}
		catch(IOException e)
		{
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return newPlaylist;
	}

	/**
	 * Reads the persisted status rather than the field, so callers without the service instance
	 * still see it; it is UNKNOWN when the key is absent. Only setStatus writes the key, using an
	 * enum name(), so valueOf gets a known constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper m)
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = m.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager", MODE_PRIVATE);

		if(prefs != null && prefs.contains(STATUS_KEY))
			status = PlaylistStatus.valueOf(prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name()));

		return status;
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}

	/**
	 * Needs a non-null playlist and a non-empty filename; otherwise it sets ERROR_SAVING and
	 * broadcasts an error. While the status is SAVING, onDestroy does not cancel the loader, so a
	 * save in progress is left to finish.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist != null &&
				filename != null &&
				!"".equals(filename))
		{
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);

			if(loader == null)
				return;

			try
			{
				loader.save(this, filename);
			}
			catch(IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}

			setStatus(PlaylistStatus.SAVED);

			Intent intent = new Intent();
			intent.setAction(BROADCAST_SAVED);
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(intent);
		}
		else
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	/**
	 * commit() writes synchronously, so the stored status is already current when the broadcast
	 * that follows is sent.
	 */
	private void setStatus(PlaylistStatus s)
	{
		status = s;

		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio219953.PlaylistManager", MODE_PRIVATE);

		if(prefs != null)
		{
			SharedPreferences.Editor settings = prefs.edit();

			if(settings != null)
			{
				settings.putString(STATUS_KEY, status.name());
				settings.commit();
			}
		}
	}

	/**
	 * Reports the current status field, so callers set the status before calling this.
	 */
	private void broadcastError(String filename, String playlistId)
	{
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			intent.putExtra(EXTRA_FILENAME, filename);

		if(playlistId != null)
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper m)
	{
		return readStatus(m) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper m)
	{
		PlaylistStatus status = readStatus(m);

		return status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper m)
	{
		PlaylistStatus status = readStatus(m);

		return status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	/**
	 * Flags the loader and the expander when they are running or pending. The loader is skipped
	 * while saving.
	 */
	@Override
	public void onDestroy()
	{
		if(status != PlaylistStatus.SAVING &&
				loader != null &&
				(loader.isRunning() || loader.isPending()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		if(expander != null &&
				(expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_LOAD.equals(action))
			{
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// 24 * 60 * 60 * 1000 = 86,400,000, which fits in an int before it widens to long.
				final long MILLIS_PER_DAY = 24 * 60 * 60 * 1000;
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE, MILLIS_PER_DAY); // Default to 1 day.
				Playlist playlist = null;

				if(filename != null &&
					!"".equals(filename))
				{
					playlist = loadPlaylist(filename, maxAgeMillis);

					// A result counts only if nothing was cancelled: not the service, the loader
					// or the expander. Otherwise CANCELLED_LOADING replaces whatever status
					// loadPlaylist left.
					if(!cancelled &&
							(loader == null || !loader.isCancelled())&&
							(expander == null || !expander.isCancelled()))
					{
						if(playlist != null)
						{
							if(playlist != null)
							{
								Intent iPlaylistLoaded = new Intent();
								iPlaylistLoaded.setAction(Audio219953_PlaylistManager.BROADCAST_LOADED);
								iPlaylistLoaded.addCategory(Intent.CATEGORY_DEFAULT);
								// The static field is replaced before the broadcast, so receivers
								// that call getCurrentPlaylist get the new playlist.
								Audio219953_PlaylistManager.currentPlaylist = playlist;
								iPlaylistLoaded.putExtra(Audio219953_PlaylistManager.EXTRA_FILENAME, filename);
								sendBroadcast(iPlaylistLoaded);
							}
						}
						else
						{
							Intent intentPlaylistNotLoaded = new Intent();
							intentPlaylistNotLoaded.setAction(BROADCAST_NOT_LOADED);
							intentPlaylistNotLoaded.addCategory(Intent.CATEGORY_DEFAULT);
							// The status left by loadPlaylist: STALE, NOT_FOUND or ERROR_LOADING,
							// which includes a loader that failed.
							intentPlaylistNotLoaded.putExtra(EXTRA_STATUS, status.name());
							intentPlaylistNotLoaded.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(intentPlaylistNotLoaded);
						}
					}
					else
					{
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
				else
				{
					// A missing or empty filename means no load is attempted.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}

			}
			else if(ACTION_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				Playlist newPlaylist = null;

				// A local snapshot of the static field, so the source stays the same for the whole
				// build even if the field changes.
				Playlist builderSource = currentPlaylist;

				if(builderSource != null)
				{
					String newPlaylistId = builderSource.id;

					// All four resource IDs must be supplied. 0 is never a valid resource ID, and
					// getStringArray throws Resources.NotFoundException for one that does not
					// exist.
					int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// True when the flag is set and the filename is not "". A null filename also
					// passes this test; savePlaylist then sets ERROR_SAVING.
					boolean saveAfterExpanding = false != (!"".equals(filename) &&
														intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, builderSource.id);
					}
					else
					{
						Resources resources = null;

						if(builderSource != null &&
								(resources = getResources()) != null)
						{
							// The builder keeps the source's id and name and copies author,
							// description, title and category. Only the tracks come from the
							// resource arrays.
							expander = new Playlist.PlaylistBuilder(builderSource.id, builderSource.name);

							if(expander != null)
							{
								String[] fileLocations = resources.getStringArray(filesRes);
								String[] tracks = resources.getStringArray(titlesRes);
								String[] descriptions = resources.getStringArray(descriptionsRes);
								String[] trackTypes = resources.getStringArray(trackTypesRes);

								Playlist.PlaylistBuilder builder = expander;
								builder.author = builderSource.author;
								builder.description = builderSource.description;
								builder.title = builderSource.title;
								builder.category = builderSource.category;
								newPlaylist = builder.addTracks(fileLocations, tracks, descriptions, trackTypes).build();
							}
						}
					}

					// A cancelled expander wins over a built playlist, so a cancel that arrives
					// after build() still reports CANCELLED_EXPANDING.
					if(expander != null && expander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError((String) null, newPlaylistId);
					}
					else if(newPlaylist != null)
					{
						setStatus(PlaylistStatus.EXPANDED);

						if(newPlaylist != null)
						{
							Intent iPlaylistExpanded = new Intent();
							iPlaylistExpanded.setAction(BROADCAST_EXPANDED);
							iPlaylistExpanded.addCategory(Intent.CATEGORY_DEFAULT);
							Audio219953_PlaylistManager.currentPlaylist = newPlaylist;
							iPlaylistExpanded.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
							sendBroadcast(iPlaylistExpanded);
						}

						// The save runs after the EXPANDED broadcast, so the status goes from
						// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
						if(saveAfterExpanding)
							savePlaylist(newPlaylist, filename);
					}
					else
					{
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError((String) null, newPlaylistId);
					}
				}
				else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError((String) null, (String) null);
				}
			}
			else if(ACTION_SAVE.equals(action))
			{
				// Saves the static playlist. If nothing is loaded it is null, which gives
				// ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// Handled by onStartCommand.
			}
		}
	}

	/**
	 * IntentService calls this on the main thread for each start, before the intent is queued. So
	 * CANCEL reaches a load or expand in progress instead of waiting behind it. super still queues
	 * the intent, which onHandleIntent ignores, and stopSelf leads to onDestroy, which cancels
	 * again.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			final String action = intent.getAction();

			if(ACTION_CANCEL.equals(action))
			{
				cancelled = true;

				if(loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

				if(expander != null)
					expander.cancel();

				stopSelf();
			}
		}

		return super.onStartCommand(intent, flags, startId);
	}
}
