/*
 * Runs playlist load, expand and save requests one at a time on a background worker thread and
 * reports each outcome through broadcasts. LOAD reads a file and keeps the playlist only if it is
 * fresh enough. EXPAND rebuilds the current playlist with tracks taken from string-array
 * resources, and SAVE writes the current playlist to a file. The resulting playlist lives in a
 * static field shared by all instances. Every status change is also written to SharedPreferences,
 * so static helpers can check progress from any context. A CANCEL intent is caught before it is
 * queued and flags the running loader or builder through volatile fields.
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
 * This IntentService loads/expands/saves a {@link Playlist} in a new thread.
 */
public class Audio221691_PlaylistManager extends IntentService {
	/**
	 * Shared by the static accessors and the worker thread. It is replaced only by a successful
	 * load or expand, or by setCurrentPlaylist, so a failed request leaves the previous playlist
	 * in place.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because onStartCommand and onDestroy read and cancel these on the main thread while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder builder;
	/**
	 * Set only by a CANCEL intent and never cleared, so every later LOAD or EXPAND handled by this
	 * instance reports a cancellation.
	 */
	private volatile boolean cancelled;
	/**
	 * In-memory copy of the last status, which setStatus also persists. broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast read it, so it must be set before they run.
	 */
	private volatile PlaylistStatus status;

	public Audio221691_PlaylistManager() {
		super("Audio221691_PlaylistManager");
		this.status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Returns the current Playlist controlled by this PlaylistManager.
	 *
	 * @return the current Playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Returns the playlist only when the file loads fully and its timestamp is within maxAgeMsecs
	 * of the start time. Otherwise it returns null and leaves the reason in the status: STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancelled load sets no status here.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMsecs) {
		Playlist loadedPlaylist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// Taken before the load, so the time the read takes does not count toward the
				// file's age.
				long currentTime = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long ageMsecs = currentTime - loader.timestamp;
					// A maxAgeMsecs of zero or less turns the age check off. With the default of
					// 86400000 ms, a file saved 25 hours earlier gives ageMsecs 90000000, which is
					// over the limit and yields STALE. A timestamp later than now gives a negative
					// age and is also treated as stale.
					if (maxAgeMsecs <= 0 || (ageMsecs >= 0 && ageMsecs <= maxAgeMsecs)) {
						loadedPlaylist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else
						setStatus(PlaylistStatus.STALE);
				} else if (loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				// FileNotFoundException is caught before the wider IOException, so a missing file
				// is reported as NOT_FOUND rather than as a load error.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return loadedPlaylist;
	}

	/**
	 * Lets callers without a service instance see the status last stored by setStatus, and returns
	 * UNKNOWN when nothing has been stored yet. The stored text is converted with valueOf, so it
	 * has to match a constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		// Read the last status stored in the SharedPreferences
		SharedPreferences prefs = context.getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			if (prefs.contains("STATUS"))
				status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}

		return status;
	}

	/**
	 * Sets the current Playlist controlled by this PlaylistManager.
	 *
	 * @param playlist
	 * the Playlist to make current.
	 */
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Saves only a non-null playlist with a non-empty filename. On success it sets SAVED and
	 * broadcasts PLAYLIST_SAVED with the filename. Rejected input or an IOException falls through
	 * to ERROR_SAVING and an error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;
			try {
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent broadcast = new Intent();
				broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
				sendBroadcast(broadcast);

				// Returning here keeps the success path from reaching the error status below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * commit writes synchronously on the worker thread, so the stored status is in place before
	 * the matching broadcast goes out.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;

		SharedPreferences prefs = getSharedPreferences("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status as the error reason, so callers set the status first. The filename
	 * and playlistID are added only when they are non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcast = new Intent();
		broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		if (filename != null)
			broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		if (playlistID != null)
			broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistID);
		sendBroadcast(broadcast);
	}

	static boolean isExpanding(ContextWrapper context) {
		return (readStatus(context) == PlaylistStatus.EXPANDING);
	}

	/**
	 * Both isLoading and isSaving also return true while the status is EXPANDING.
	 */
	static boolean isLoading(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
	}

	static boolean isSaving(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While saving, the loader is left alone so the file write can finish. Otherwise a pending
		// or running load is marked cancelled.
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning())
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
		}
		if (builder != null) {
			if (builder.isPending() || builder.isRunning())
				builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Runs on the worker thread, one intent at a time, in arrival order.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);

				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// Defaults to 86400000 ms (24 hours) when the extra is absent.
				long maxAgeMsecs = intent.getLongExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);

				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist loadedPlaylist = loadPlaylist(filename, maxAgeMsecs);
					// Cancellation is checked after loading returns, so a load stopped by CANCEL
					// reports CANCELLED_LOADING and any playlist it produced is dropped.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} else if (loadedPlaylist != null) {

						// Send a broadcast indicating the currentPlaylist
						// has been reloaded/updated.
						if (loadedPlaylist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_LOADED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Updates the singleton currentPlaylist
							currentPlaylist = loadedPlaylist;

							broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);

							sendBroadcast(broadcast);
						}
					} else {
						// A null result without cancellation, such as STALE or NOT_FOUND, goes out
						// as PLAYLIST_NOT_LOADED carrying the status set by loadPlaylist.
						Intent broadcast = new Intent();
						broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
						broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
						sendBroadcast(broadcast);
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.EXPAND".equals(action)) {
				Playlist playlist = null;
				setStatus(PlaylistStatus.EXPANDING);

				// Takes a snapshot of the shared playlist to use as the source. If there is no
				// current playlist, the request ends with ERROR_EXPANDING.
				final Playlist copyFrom = currentPlaylist;
				if (copyFrom != null) {
					String playlistID = copyFrom.id;
					// Each resource id defaults to 0 when its extra is absent.
					int filesResID = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesResID = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descsResID = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesResID = intent.getIntExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					// An empty filename turns saving off. A missing filename still reads the flag,
					// and savePlaylist then rejects the null name with ERROR_SAVING.
					boolean saveAfterExpanding = "".equals(filename) ? false : intent.getBooleanExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, copyFrom.id);
					} else {
						if (copyFrom != null) {
							Resources resources = getResources();
							if (resources != null) {
								// The new playlist keeps the source's id and name and copies its
								// author, description, title and category. Its tracks come from
								// the four string arrays.
								builder = new Playlist.PlaylistBuilder(copyFrom.id, copyFrom.name);

								if (builder != null) {
									String[] files = resources.getStringArray(filesResID);
									String[] titles = resources.getStringArray(titlesResID);
									String[] descriptions = resources.getStringArray(descsResID);
									String[] trackTypes = resources.getStringArray(trackTypesResID);

									builder.author = copyFrom.author;
									builder.description = copyFrom.description;
									builder.title = copyFrom.title;
									builder.category = copyFrom.category;
									playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
								}
							}
						}
					}

					// A builder cancelled from the main thread during the build takes priority
					// over any playlist it returned.
					if (builder != null && builder.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistID);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// Send a broadcast indicating the
						// currentPlaylist has been expanded
						if (playlist != null) {
							Intent broadcast = new Intent();
							broadcast.setAction("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);

							// Updates the singleton currentPlaylist
							currentPlaylist = playlist;

							broadcast.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
							sendBroadcast(broadcast);
						}

						// The save runs after the expanded broadcast, so listeners see
						// PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
						if (saveAfterExpanding)
							savePlaylist(playlist, filename);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistID);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.SAVE".equals(action)) {
				// SAVING is recorded before the filename is checked, and savePlaylist replaces it
				// with SAVED or ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				final Playlist toSave = currentPlaylist;
				String filename = intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				savePlaylist(toSave, filename);
			} else if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.CANCEL".equals(action)) {
				// Cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			// Runs on the main thread when the intent arrives, before it is queued. This lets
			// CANCEL flag the loader or builder the worker is using at that moment.
			if ("com.valneren.audiobible.holybible.hyby.Audio221691.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
				cancelled = true;
				if (loader != null)
					loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
				if (builder != null)
					builder.cancel();
				stopSelf();
			}
		}
		// The CANCEL intent is still queued by the superclass, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
