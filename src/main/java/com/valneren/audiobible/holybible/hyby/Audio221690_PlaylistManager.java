package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio221690_PlaylistManager extends IntentService {

	/** The in-memory currently loaded, expanded and ready to play playlist. */
	private static Playlist currentPlaylist;

	/** The current loaded playlist manager status. */
	volatile private PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/** The playlist loader. */
	private volatile Playlist.PlaylistFile store;

	/** The playlist builder. */
	private volatile Playlist.PlaylistBuilder expander;

	/** True if operation has been cancelled */
	private volatile boolean cancelled;

	/**
	 * IntentService needs a public no-argument constructor; the name passed up labels the worker
	 * thread.
	 */
	public Audio221690_PlaylistManager() {
		super("Audio221690_PlaylistManager");
	}

	/**
	 * @return The in-memory currently loaded, expanded and ready to play
	 *         playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Gets the playlist manager's status.
	 * 
	 * @param context
	 *            The context to use.
	 * @return the stored status, or UNKNOWN if none is stored.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		// Status lives in shared preferences rather than only in the field, so static callers can
		// read it without a service instance.
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				"com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager", 0);
		if (prefs != null && prefs.contains("STATUS")) {
			// valueOf throws on any string that is not a constant name; only setStatus writes this
			// key, always with name(), so the round trip holds.
			status = PlaylistStatus.valueOf(prefs.getString("STATUS",
					PlaylistStatus.UNKNOWN.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist currentPlaylist) {
		Audio221690_PlaylistManager.currentPlaylist = currentPlaylist;
	}

	/**
	 * Tells if the playlist manager is currently expanding.
	 * 
	 * @param context
	 *            The context to use.
	 * @return true if the playlist manager is currently expanding.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells if the playlist manager is currently loading or expanding.
	 * 
	 * @param context
	 *            The context to use.
	 * @return true if the playlist manager is currently loading or expanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	/**
	 * Tells if the playlist manager is currently saving or expanding.
	 * 
	 * @param context
	 *            The context to use.
	 * @return true if the playlist manager is currently saving or expanding.
	 */
	static boolean isSavingOrExpanding(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// Release loader and expander if needed
		if ((status != PlaylistStatus.SAVING) && (store != null)
				&& (store.isPending() || store.isRunning())) {
			store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A restarted service can be handed a null intent; it is ignored.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before the filename is checked, so isLoadingOrExpanding is true
				// for the whole request.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillis = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, MAX_AGE_MILLISECS);
				// A missing or empty filename fails at once; broadcastError leaves out the
				// filename extra when it is null.
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					final Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loading and wins over any result, including a
					// loaded playlist.
					if (cancelled
							|| (store != null && store.isCancelled())
							|| (expander != null && expander
									.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (playlist == null) {
						// broadcast an error
						Intent resultIntent = new Intent();
						resultIntent.setAction(ACTION_BROADCAST_PLAYLIST_NOT_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The status here is whatever loadPlaylist last set (STALE, NOT_FOUND or
						// ERROR_LOADING), so receivers learn why nothing loaded.
						resultIntent.putExtra(EXTRA_STATUS,
								status.name());
						resultIntent.putExtra(
								EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					} else if (playlist != null) {
						// broadcast the currently loaded playlist
						Intent resultIntent = new Intent();
						resultIntent
								.setAction(ACTION_BROADCAST_PLAYLIST_LOADED);
						resultIntent.addCategory(Intent.CATEGORY_DEFAULT);
						// The static playlist is replaced before the broadcast so receivers
						// calling getCurrentPlaylist see the new one.
						currentPlaylist = playlist;
						resultIntent.putExtra(
								EXTRA_FILENAME, filename);
						sendBroadcast(resultIntent);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion starts from the playlist set by an earlier load; with none loaded it
				// fails with ERROR_EXPANDING.
				final Playlist playlist = currentPlaylist;
				if (playlist == null) {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				} else {
					final String playlistId = playlist.id;
					// Each missing resource id defaults to 0, which names no resource, so callers
					// must supply all four arrays.
					final int filesResId = intent
							.getIntExtra(
									EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent
							.getIntExtra(
									EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(
									EXTRA_DESCRIPTIONS_RES_ID,
									0);
					final int trackTypesResId = intent
							.getIntExtra(
									EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a null filename still sets this flag;
					// savePlaylist then reports ERROR_SAVING.
					final boolean saveAfterExpand = (!"".equals(filename) && intent
							.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,
									false));
					Playlist newPlaylist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlist.id);
					} else if (playlist != null) {
						Resources resources = getResources();
						if (resources != null) {
							// The builder is kept in a field so onStartCommand and onDestroy can
							// cancel it while it builds.
							expander = new Playlist.PlaylistBuilder(playlist.id,
									playlist.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);
								Playlist.PlaylistBuilder builder = expander;
								builder.title = playlist.title;
								builder.author = playlist.author;
								builder.description = playlist.description;
								builder.category = playlist.category;
								newPlaylist = builder
										.addTracks(files, titles, descriptions,
												trackTypes).build();
							}
						}
					}
					// check again for cancellation
					if (expander != null && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist == null) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					} else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// send a broadcast that expansion has finished
						Intent expandedIntent = new Intent();
						expandedIntent
								.setAction(ACTION_BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
								newPlaylist.id);
						sendBroadcast(expandedIntent);
						// check for saving the expanded playlist
						if (saveAfterExpand) {
							savePlaylist(newPlaylist, filename);
						}
					}
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(getCurrentPlaylist(), intent
						.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	/**
	 * onStartCommand runs on the main thread while onHandleIntent runs on the worker, so a CANCEL
	 * takes effect here instead of waiting behind queued work.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				// The flag is never reset, so later LOAD or EXPAND intents handled by this
				// instance also end as cancelled.
				cancelled = true;
				if (store != null) {
					store.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		// The CANCEL intent is still queued, but onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}

	/**
	 * Loads a playlist file
	 * 
	 * @param filename
	 *            The playlist file.
	 * @param maxAgeMillis
	 *            The maximum age of the file, or 0 or less for no limit.
	 * @return The loaded playlist or null if not loaded
	 */
	private Playlist loadPlaylist(String filename, final long maxAgeMillis) {
		Playlist playlist = null;
		store = new Playlist.PlaylistFile();
		if (store != null) {
			try {
				// Age is measured from the time of the request, before the file is opened.
				final long now = System.currentTimeMillis();
				store.load(this, filename);
				if (!store.isCancelled() && !store.hasFailed()) {
					final long age = now - store.timestamp;
					// check for the last modified time
					if (maxAgeMillis > 0L && (age < 0 || age > maxAgeMillis)) {
						// the cached file is considered stale
						setStatus(PlaylistStatus.STALE);
					} else {
						// the cached file is under the max age limit
						playlist = store.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename falls through to the ERROR_SAVING broadcast
		// below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			store = new Playlist.PlaylistFile(playlist);
			if (store == null) {
				return;
			}
			try {
				store.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				// send a broadcast that saving has finished
				Intent saveIntent = new Intent();
				saveIntent.setAction(ACTION_BROADCAST_PLAYLIST_SAVED);
				saveIntent.addCategory(Intent.CATEGORY_DEFAULT);
				saveIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(saveIntent);
				// Returning here skips the error tail shared by the rejection and failure paths.
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Sets the playlist manager's status.
	 * 
	 * @param status
	 *            The status to set.
	 */
	private void setStatus(PlaylistStatus status) {
		// The field is set first because broadcastError reads it for the status extra.
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				"com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager", 0);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so getStatus from another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	/**
	 * Broadcasts a playlist manager error.
	 * 
	 * @param filename
	 *            The name of the playlist file to load or to save.
	 * @param playlistId
	 *            The playlist identifier.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(ACTION_BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Callers must call setStatus before this so the extra carries the matching failure
		// status.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/** Action to cancel a runnable operation */
	public static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.action.CANCEL";

	/** Action to load a playlist file */
	public static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.action.LOAD";

	/** Action to save an expanded playlist to a file */
	public static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.action.SAVE";

	/** Action to expand a playlist from resources string arrays */
	public static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.action.EXPAND";

	/** Broadcast action when a playlist is loaded successfully */
	public static final String ACTION_BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_LOADED";

	/** Broadcast action when a playlist could not be loaded */
	public static final String ACTION_BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	/** Broadcast action when a playlist is expanded successfully */
	public static final String ACTION_BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	/** Broadcast action when a playlist is saved successfully */
	public static final String ACTION_BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.PLAYLIST_SAVED";

	/** Broadcast action when a playlist manager error is triggered */
	public static final String ACTION_BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio221690.PlaylistManager.broadcast.ERROR";

	/** Extra for the playlist file name to load or save */
	public static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";

	/** Extra for playlist files strings array resource id */
	public static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";

	/** Extra for playlist titles strings array resource id */
	public static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";

	/** Extra for playlist description strings array resource id */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";

	/** Extra for playlist track types strings array resource id */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Extra for saving the file after expanding a playlist from resources
	 * strings array.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/** Extra for the broadcasted playlist manager status */
	public static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";

	/** Extra for the playlist identifier */
	public static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";

	/** Extra for the playlist maximum age in milliseconds */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";

	/** Default cached file stale check to one day */
	public static final long MAX_AGE_MILLISECS = 86400000L;
}
