/*
 * Runs playlist load, expand and save jobs one at a time on the IntentService worker thread,
 * choosing the job by the intent action and reporting each outcome as a broadcast. Each step's
 * status goes into a volatile field and is also written to SharedPreferences, so other components
 * can query it through the static readStatus helpers. The playlist is held in a static field
 * across service instances. LOAD fills it, EXPAND replaces it with a copy rebuilt from
 * string-array resources, and SAVE writes it to a file. CANCEL is handled in onStartCommand, which
 * can flag the loader or builder that is currently running.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio219918_PlaylistManager extends IntentService {
	
	/**
	 * SharedPreferences file and key that hold the current status as an enum constant name.
	 */
	private static final String PREFS_NAME = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager";
	private static final String PREFS_ITEM_STATUS = "STATUS";
	
	/**
	 * Every outgoing broadcast also adds CATEGORY_DEFAULT, so receivers must filter on that
	 * category.
	 */
	public static final String PLAYLIST_SAVED_BROADCAST = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_SAVED";
	public static final String PLAYLIST_LOADED_BROADCAST = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_LOADED";
	public static final String PLAYLIST_NOT_LOADED_BROADCAST = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	public static final String PLAYLIST_EXPANDED_BROADCAST = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	public static final String PLAYLIST_ERROR_BROADCAST = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.broadcast.ERROR";
	
	public static final String STATUS_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";
	public static final String FILENAME_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
	public static final String PLAYLIST_ID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
	
	public static final String PLAYLIST_LOAD = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.action.LOAD";
	public static final String PLAYLIST_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.action.EXPAND";
	public static final String PLAYLIST_SAVE = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.action.SAVE";
	public static final String PLAYLIST_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio219918.PlaylistManager.action.CANCEL";
	
	/**
	 * These extras carry string-array resource ids for EXPAND; a missing id reads as 0.
	 */
	private static final String FILES_RESID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
	private static final String TITLES_RESID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
	private static final String DESCRIPTIONS_RESID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String TRACK_TYPES_RESID_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	private static final String SAVE_AFTER_EXPAND_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String MAX_AGE_MILLISECS_EXTRA = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000 ms, one day; this fits in an int before being widened to
	 * long.
	 */
	public static final long DEFAULT_MAX_AGE_MILLISECS = 24 * 60 * 60 * 1000;
	
	/**
	 * Written on the main thread by onStartCommand and read on the worker thread, hence volatile;
	 * once set to true it stays true for this service instance.
	 */
	private volatile boolean cancelled;
	private volatile Playlist.PlaylistFile playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
	/**
	 * Static so the playlist outlives a single service instance and is reachable from the static
	 * accessors below.
	 */
	private static Playlist loadedPlaylist;
	
	public Audio219918_PlaylistManager() {
		super("Audio219918_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	/**
	 * While the status is SAVING, the current file loader is left running; otherwise a pending or
	 * running loader is marked CANCELLED, and a pending or running builder is cancelled.
	 */
	@Override
	public void onDestroy() {
		if (status != PlaylistStatus.SAVING && playlistLoader != null) {
			if (playlistLoader.isPending() || playlistLoader.isRunning()) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			if (playlistExpander.isRunning() || playlistExpander.isPending()) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored; Enum.valueOf throws IllegalArgumentException if the
	 * stored text is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		final PlaylistStatus DEFAULT = PlaylistStatus.UNKNOWN;
		PlaylistStatus status = DEFAULT;
		
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, 0);
		if (settings != null && settings.contains(PREFS_ITEM_STATUS)) {
			status = PlaylistStatus.valueOf(settings.getString(PREFS_ITEM_STATUS, DEFAULT.name()));
		}
		
		return status;
	}
	
	/**
	 * Updates the field before persisting it, so broadcastError sees the new value; commit writes
	 * synchronously on the calling worker thread.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, 0);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString(PREFS_ITEM_STATUS, status.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Returns a playlist only when the load succeeds and is fresh enough; every other outcome
	 * returns null with a status saying why. If the loader was cancelled, the status is left
	 * unchanged so the caller can report CANCELLED_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, long maxAge) {
		Playlist playlist = null;
		
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				// Current time, captured before loading starts, used to age the loaded timestamp.
				long dateModified = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long elapsed = dateModified - playlistLoader.timestamp;
					// Example: timestamp 1,000 and now 5,000 give elapsed 4,000, which is within
					// the 86,400,000 default, so the result is FRESH; a maxAge of 0 or less skips
					// the check, and a timestamp in the future (negative elapsed) counts as STALE.
					if (maxAge <= 0 || (elapsed >= 0 && elapsed <= maxAge)) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
					else {
						setStatus(PlaylistStatus.STALE);
					}
				}
				else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch (FileNotFoundException e) {
				// since there is no persisted playlist, there will be no modified date - return a null
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e) {
				// unable to load - return a null
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename gives ERROR_SAVING plus an error broadcast;
	 * success gives SAVED plus PLAYLIST_SAVED; an IOException gives ERROR_SAVING plus an error
	 * broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		else {
			setStatus(PlaylistStatus.SAVING);
			
			// Replacing the loader field means onDestroy and CANCEL act on the file object doing
			// the save, and onDestroy skips it while the status is SAVING.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(PLAYLIST_SAVED_BROADCAST);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(FILENAME_EXTRA, filename);
					sendBroadcast(broadcastIntent);
					return;		// short-out before failure status is set
				}
				catch (IOException e) {
					e.printStackTrace();
				}
			}
			else {
				return;
			}
			setStatus(PlaylistStatus.ERROR_SAVING);
		}
		broadcastError(filename, null);
	}

	/**
	 * The STATUS_EXTRA value is whatever status was last set, so callers set the failure status
	 * before calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(PLAYLIST_ERROR_BROADCAST);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(STATUS_EXTRA, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(FILENAME_EXTRA, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(PLAYLIST_ID_EXTRA, playlistId);
		}
		sendBroadcast(broadcastIntent);
	}

	/**
	 * Runs on the single worker thread, so jobs never overlap; CANCEL can only take effect through
	 * onStartCommand.
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(FILENAME_EXTRA);
				final long maxAge = intent.getLongExtra(MAX_AGE_MILLISECS_EXTRA, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist playlist = loadPlaylist(filename, maxAge);
					// Cancellation is checked before the null result, so a cancelled load reports
					// CANCELLED_LOADING instead of NOT_LOADED.
					if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
							|| (playlistExpander != null && playlistExpander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
					else if (playlist == null) {
						Intent notLoadedIntent = new Intent();
						notLoadedIntent.setAction(PLAYLIST_NOT_LOADED_BROADCAST);
						notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						notLoadedIntent.putExtra(STATUS_EXTRA, status.name());
						notLoadedIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(notLoadedIntent);
					}
					else if (playlist != null) {
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(PLAYLIST_LOADED_BROADCAST);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The playlist goes into the static field rather than the intent;
						// receivers get only the filename and read the playlist through
						// getLoadedPlaylist.
						loadedPlaylist = playlist;
						loadedIntent.putExtra(FILENAME_EXTRA, filename);
						sendBroadcast(loadedIntent);
					}
				}
				else {
					// Reached when the filename extra is null or empty.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			}
			else if (PLAYLIST_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works only on a playlist that a prior LOAD or setLoadedPlaylist stored.
				Playlist playlist = loadedPlaylist;
				Playlist newPlaylist = null;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
				else {
					String playlistId = playlist.id;
					// All four ids must be supplied, because Resources.getStringArray(0) throws
					// Resources.NotFoundException.
					final int filesResId = intent.getIntExtra(FILES_RESID_EXTRA, 0);
					final int titlesResId = intent.getIntExtra(TITLES_RESID_EXTRA, 0);
					final int descriptionsResId = intent.getIntExtra(DESCRIPTIONS_RESID_EXTRA, 0);
					final int trackTypesResId = intent.getIntExtra(TRACK_TYPES_RESID_EXTRA, 0);
					final String filename = intent.getStringExtra(FILENAME_EXTRA);
					// A null filename passes this test because "".equals(null) is false; the later
					// save then ends in ERROR_SAVING.
					final boolean saveAfterExpanding = (!"".equals(filename) && intent.getBooleanExtra(SAVE_AFTER_EXPAND_EXTRA, false));
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					}
					else if (playlist != null){
						Resources resources = getResources();
						if (resources != null) {
							// The builder is stored in the field before use so onStartCommand or
							// onDestroy can cancel it mid-build; the title, description, author
							// and category are copied from the source playlist.
							playlistExpander = new Playlist.PlaylistBuilder(playlist.id, playlist.name);
							if (playlistExpander != null) {
								String[] files = resources.getStringArray(filesResId);
								String[] names = resources.getStringArray(titlesResId);
								String[] descriptions = resources.getStringArray(descriptionsResId);
								String[] types = resources.getStringArray(trackTypesResId);
								playlistExpander.title = playlist.title;
								playlistExpander.description = playlist.description;
								playlistExpander.author = playlist.author;
								playlistExpander.category = playlist.category;
								newPlaylist = playlistExpander.addTracks(files, names, descriptions, types).build();
							}
						}
					}
					// A cancelled builder takes priority over any partial result.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(PLAYLIST_EXPANDED_BROADCAST);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// Replacing the static playlist means a later SAVE writes the expanded
							// version.
							loadedPlaylist = newPlaylist;
							expandedIntent.putExtra(PLAYLIST_ID_EXTRA, newPlaylist.id);
							sendBroadcast(expandedIntent);
						}
						// Saving happens after the EXPANDED broadcast, so receivers see EXPANDED
						// before SAVED or the save error.
						if (saveAfterExpanding) {
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
			}
			else if (PLAYLIST_SAVE.equals(action)) {
				// With no loaded playlist, savePlaylist switches this to ERROR_SAVING and
				// broadcasts an error.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(loadedPlaylist, intent.getStringExtra(FILENAME_EXTRA));
			}
			else if (PLAYLIST_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}
	
	/**
	 * Runs on the main thread before the intent is queued, so a CANCEL reaches a job already
	 * running on the worker thread. The CANCEL intent is still passed to super, queued, and
	 * ignored by onHandleIntent. stopSelf leads to onDestroy, which repeats the cancellation.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (PLAYLIST_CANCEL.equals(action)) {
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	/**
	 * Lets other code supply the playlist for EXPAND or SAVE without a LOAD.
	 */
	static void setLoadedPlaylist(Playlist playlist) {
		Audio219918_PlaylistManager.loadedPlaylist = playlist;
	}
	
	static Playlist getLoadedPlaylist() {
		return loadedPlaylist;
	}
	
	/**
	 * These checks read the persisted status, so callers need only a context, not a running
	 * service instance.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}
	
	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}
}
