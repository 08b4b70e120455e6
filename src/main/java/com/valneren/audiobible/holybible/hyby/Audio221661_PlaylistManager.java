/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome with a broadcast in the default category. Progress is recorded by
 * setStatus, both in a volatile field and in shared preferences, so other components can query it
 * through the static getStatus, isLoading, isSaving and isExpanding helpers. A successful load or
 * expand becomes the static current playlist, which later expand and save requests read. Cancel
 * requests are handled in onStartCommand on the main thread, which flags the loader or builder
 * that is in progress.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

// an intent service that manages background expanding / loading / saving of playlists 
public class Audio221661_PlaylistManager extends IntentService {

	/**
	 * Static, so it outlives each service instance; it is set by a successful load or expand or by
	 * setCurrentPlaylist, and read by EXPAND and SAVE.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * The loader and builder fields are volatile because onStartCommand and onDestroy run on the
	 * main thread while onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Only onStartCommand sets this, and nothing here clears it, so later load and expand requests
	 * handled by this instance also end as cancelled.
	 */
	private volatile boolean cancelled;
	
	private static final String
	SHARED_PREF_FILE = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager",
	PREF_STATUS = "STATUS";
	
	public static final String
	BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_LOADED",
	BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED",
	BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_EXPANDED",
	BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.PLAYLIST_SAVED",
	BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.broadcast.ERROR";
	
	public static final String
	ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.action.LOAD",
	ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.action.EXPAND",
	ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.action.SAVE",
	ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221661.PlaylistManager.action.CANCEL";
	
	public static final String
	EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
	EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
	EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID",
	EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS",
	EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID",
	EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID",
	EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID",
	EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
	EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * 24 * 60 * 60 * 1000 = 86,400,000, which is within int range, so the multiplication does not
	 * overflow before it is widened to long.
	 */
	public static final long MILLISECS_PER_DAY = 24 * 60 * 60 * 1000;
	public static final long DEFAULT_MAX_AGE_MILLISECS = MILLISECS_PER_DAY;
	
	public Audio221661_PlaylistManager() {
		super("Audio221661_PlaylistManager");
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * Returns a playlist only when it was read fully and is fresh; otherwise it returns null and
	 * the status says why. For example, with a max age of 86,400,000 and a file timestamp two days
	 * old, age is 172,800,000, which exceeds the max, so the status is STALE. A timestamp in the
	 * future gives a negative age and is also STALE.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		
		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The time is taken before the read, so the time spent reading is not counted as
				// part of the playlist's age.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				// A failed read that throws nothing ends as ERROR_LOADING. A cancelled read sets
				// no status here and null is returned.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					// a non-positive max age accepts a playlist of any age
					if ((maxAgeMillis <= 0) || ((age >= 0) && (age <= maxAgeMillis))) {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return playlist;
	}
	
	/**
	 * Reads the persisted status, so it works from any context without a reference to the service;
	 * it returns UNKNOWN if no status has been stored yet.
	 */
	static PlaylistStatus getStatus(ContextWrapper c) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences mgrPrefs = c.getSharedPreferences(SHARED_PREF_FILE, 0);
		if (mgrPrefs != null) {
			if (mgrPrefs.contains(PREF_STATUS))
				status = PlaylistStatus.valueOf(mgrPrefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the write and ends as ERROR_SAVING with an
	 * error broadcast; only a write that completes without an IOException ends as SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;
		
		if ((playlist != null) &&
			(filename != null) && !filename.equals("")) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		
		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			Intent broadcast = new Intent();
			broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
			broadcast.addCategory(Intent.CATEGORY_DEFAULT);
			broadcast.putExtra(EXTRA_FILENAME, filename);
			sendBroadcast(broadcast);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * commit() writes synchronously, so the stored value is already in place when the broadcast
	 * that follows is received, and a receiver calling getStatus sees it.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences mgrPrefs = getSharedPreferences(SHARED_PREF_FILE, 0);
		if (mgrPrefs != null) {
			Editor mgrPrefsEdit = mgrPrefs.edit();
			if (mgrPrefsEdit != null) {
				mgrPrefsEdit.putString(PREF_STATUS, status.name());
				mgrPrefsEdit.commit();
			}
		}
	}
	
	/**
	 * The broadcast carries the current status name, so callers set the failure status before
	 * calling this.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_FILENAME, filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		sendBroadcast(broadcast);
	}
	
	static boolean isExpanding(ContextWrapper c) {
		return (getStatus(c) == PlaylistStatus.EXPANDING);
	}
	
	/**
	 * An EXPANDING status makes both isLoading and isSaving return true.
	 */
	static boolean isLoading(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper c) {
		PlaylistStatus status = getStatus(c);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	
	@Override
	public void onDestroy() {
		// A save in progress is left to finish; a pending or running load and an unfinished
		// expansion are cancelled.
		if ((status != PlaylistStatus.SAVING) &&
			(loader != null) &&
			(loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		
		if ((expander != null) &&
			(expander.isPending() || expander.isRunning()))
			expander.cancel();
		
		super.onDestroy();
	}
	
	@Override
	// handle incoming intents
	protected void onHandleIntent(Intent intent) {
		Playlist playlist;
		String filename;
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// If the extra is absent, a playlist older than one day is treated as stale.
				long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (!(filename == null) &&
					!filename.equals("")) {
					playlist = loadPlaylist(filename, maxAgeMillis);
					// This catches cancellation through the flag or through the loader state, both
					// of which onStartCommand may set during the read.
					if (cancelled ||
						((loader != null) && loader.isCancelled()) ||
						((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist != null) {
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(broadcast);
						}
					} else {
						Intent broadcast = new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is STALE, NOT_FOUND or ERROR_LOADING.
						broadcast.putExtra(EXTRA_STATUS, status.name());
						broadcast.putExtra(EXTRA_FILENAME, filename);
						sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// Rebuilds the current playlist with tracks from four string-array resources whose
				// ids arrive as extras, keeping its id, title, author, description and category.
				setStatus(PlaylistStatus.EXPANDING);
				
				String playlistId;
				playlist = currentPlaylist;
				if (playlist != null) {
					playlistId = playlist.id;
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this check because "".equals(null) is false. If the
					// save flag is set, savePlaylist then rejects the null filename and reports
					// ERROR_SAVING.
					boolean saveAfterExpanding =
						!"".equals(filename)
						&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
						playlist = null;
					} else if (playlist != null) {
						Resources r = getResources();
						if (r != null) {
							expander = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
							if (expander != null) {
								String[] files = r.getStringArray(filesResId);
								String[] titles = r.getStringArray(titlesResId);
								String[] descriptions = r.getStringArray(descriptionsResId);
								String[] trackTypes = r.getStringArray(trackTypesResId);
								expander.title = playlist.title;
								expander.author = playlist.author;
								expander.description = playlist.description;
								expander.category = playlist.category;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							} else
								playlist = null;
						} else
							playlist = null;
					}
					
					// Cancellation during addTracks or build is seen only here, after building
					// returns.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = playlist;
							broadcast.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							sendBroadcast(broadcast);
						}
						
						// The save runs after the EXPANDED broadcast, so the status then moves on
						// to SAVING and then to SAVED or ERROR_SAVING.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				filename = intent.getStringExtra(EXTRA_FILENAME);
				// With no current playlist, this ends as ERROR_SAVING.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * Runs on the main thread, so a cancel takes effect at once instead of waiting behind the
	 * request in progress. The intent is still passed to super, which queues it, and
	 * onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null) &&
			ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			if (expander != null)
				expander.cancel();
			stopSelf();
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
	
}
