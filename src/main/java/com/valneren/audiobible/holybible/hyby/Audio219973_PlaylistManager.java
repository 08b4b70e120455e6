/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a broadcast. A CANCEL request is caught in onStartCommand before it
 * is queued, and it marks the flags and the active loader or builder that the worker checks. The
 * static currentPlaylist is the shared result: LOAD and EXPAND replace it on success, and SAVE
 * writes it out. Each status change goes through setStatus, which also stores it in private
 * preferences, so the static getStatus and isX helpers can read it from any context.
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
 * PlaylistManager supports loading and saving playlists in a separate thread
 * (instead of in the main UI thread).
 */
public class Audio219973_PlaylistManager extends IntentService {

	/*
	 * ---------- Member fields ------------------------------------------------
	 */

	private static Playlist currentPlaylist = null;

	/**
	 * Written by onStartCommand on the main thread and read by the worker thread, hence volatile;
	 * nothing in this class sets it back to false.
	 */
	private volatile boolean cancelled = false;

	/**
	 * In-memory copy of the last status passed to setStatus; broadcastError and the
	 * PLAYLIST_NOT_LOADED broadcast send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Holds whichever PlaylistFile is in use, whether for loading or for saving, so that
	 * onStartCommand and onDestroy can mark it cancelled.
	 */
	private volatile Playlist.PlaylistFile playlistLoader;

	/**
	 * Builder from the most recent EXPAND request, kept so that a CANCEL or onDestroy can stop it.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	/**
	 * getStatus and setStatus both use this preference file, so the stored status outlives this
	 * service instance.
	 */
	private static final String PLAYLIST_MANAGER_PREFS_KEY = "com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager";

	private static final String PLAYLIST_MANAGER_PREFS_STATUS_KEY = "STATUS";

	/*
	 * ---------- Constructor --------------------------------------------------
	 */

	public Audio219973_PlaylistManager() {
		// IntentService uses this name for its worker thread.
		super("Audio219973_PlaylistManager");
	}

	/*
	 * ---------- Methods ------------------------------------------------------
	 */

	static Playlist getCurrentPlaylist() {
		// Null until a LOAD or EXPAND succeeds or setCurrentPlaylist is called.
		return currentPlaylist;
	}

	/**
	 * Returns null unless the file loads, is not cancelled or failed, and is fresh enough. If the
	 * loader is cancelled, the status is left as LOADING; if it fails without throwing, the
	 * status is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// The time is taken before load runs, so the age is measured from when the request began.
		// With the default limit of 86400000 ms (24 h), a file stamped 25 h earlier is STALE. A
		// timestamp in the future gives a negative age, which is also STALE. A limit of 0 or less
		// accepts any age.
		Playlist playlist = null;
		playlistLoader = new Playlist.PlaylistFile();
		if (playlistLoader != null) {
			try {
				long now = System.currentTimeMillis();
				// FileNotFoundException extends IOException, so its catch clause must come first
				// to map it to NOT_FOUND rather than ERROR_LOADING.
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					/*
					 * Make sure it's not too stale (i.e. 24+ hours old by
					 * default; can be modified via the MAX_AGE_MILLISECS extra).
					 */
					if ((maxAgeMillis <= 0) || (((now - playlistLoader.timestamp) <= maxAgeMillis) && ((now - playlistLoader.timestamp) >= 0))) {
						playlist = playlistLoader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						/*
						 * Too old.
						 */
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		} /* else: could not create a PlaylistFile object */
		return playlist;
	}

	/**
	 * Returns UNKNOWN when no status has been stored yet; setStatus stores only enum names, so
	 * valueOf receives a valid name.
	 */
	static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if ((prefs != null)
				&& (prefs.contains(PLAYLIST_MANAGER_PREFS_STATUS_KEY))) {
			status = PlaylistStatus.valueOf(prefs.getString(
					PLAYLIST_MANAGER_PREFS_STATUS_KEY, PlaylistStatus.UNKNOWN
							.name()));
		}
		return status;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A null playlist (for example, SAVE sent before anything was loaded) or a missing filename
	 * ends in ERROR_SAVING without touching the file.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			// Replaces the loader reference, so a CANCEL arriving during the save reaches this
			// saver rather than the last loader.
			playlistLoader = new Playlist.PlaylistFile(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(this, filename);
					// SAVED and the PLAYLIST_SAVED broadcast happen only when save returns without
					// throwing.
					setStatus(PlaylistStatus.SAVED);
					Intent intent = new Intent();
					intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.broadcast.PLAYLIST_SAVED");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
					sendBroadcast(intent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * commit writes synchronously, so a getStatus call made after this returns sees the new value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		SharedPreferences prefs = getSharedPreferences(
				PLAYLIST_MANAGER_PREFS_KEY, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PLAYLIST_MANAGER_PREFS_STATUS_KEY,
						status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Sends the current status field, so each caller calls setStatus with the error status first.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS", status.name());
		if (filename != null) {
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
		}
		if (playlistId != null) {
			intent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID", playlistId);
		}
		sendBroadcast(intent);
	}

	/**
	 * These helpers read the stored status rather than a service field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
	}

	/*
	 * ---------- Overriding methods of IntentService --------------------------
	 */

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// While status is SAVING, the loader reference holds the saver, and it is not marked
		// cancelled here.
		if ((status != PlaylistStatus.SAVING)
				&& (playlistLoader != null)
				&& (playlistLoader.isPending() || playlistLoader
						.isRunning())) {
			playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null)
				&& (playlistExpander.isPending() || playlistExpander
						.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// IntentService delivers intents here one at a time on its worker thread, in the order
		// they were started.
		if (intent != null) {
			final String action = intent.getAction();
			if ("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.action.LOAD".equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
				// The default of 86400000 ms is 24 hours.
				long maxAgeMillis = intent.getLongExtra(
						"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS",
						86400000L);
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				} else {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// A cancel may have come during the load through the flag, the loader state or
					// the builder; any one of them turns the result into CANCELLED_LOADING.
					if (!cancelled
							&& ((playlistLoader == null) || !playlistLoader
									.isCancelled())
							&& ((playlistExpander == null) || !playlistExpander
									.isCancelled())) {
						if (playlist != null) {
							if (playlist != null) {
								Intent completedIntent = new Intent();
								completedIntent
										.setAction("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.broadcast.PLAYLIST_LOADED");
								completedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								// Set before the broadcast, so receivers can read the new playlist
								// through getCurrentPlaylist. The status stays FRESH, as set by
								// loadPlaylist.
								currentPlaylist = playlist;
								completedIntent.putExtra(
										"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME", filename);
								sendBroadcast(completedIntent);
							}
						} else {
							Intent failedIntent = new Intent();
							failedIntent
									.setAction("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
							failedIntent
									.addCategory(Intent.CATEGORY_DEFAULT);
							// Carries whatever loadPlaylist left: STALE, NOT_FOUND or
							// ERROR_LOADING.
							failedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS",
									status.name());
							failedIntent.putExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME",
									filename);
							sendBroadcast(failedIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.action.EXPAND".equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
					// Captured before expansion so that error broadcasts name the source playlist
					// even if currentPlaylist changes.
					String previousPlaylistId = sourcePlaylist.id;
					// A missing extra yields 0, which is passed unchanged to getStringArray.
					int fileArrayResId = intent.getIntExtra(
							"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID", 0);
					int titlesArrayResId = intent.getIntExtra(
							"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID", 0);
					int descriptionsArrayResId = intent.getIntExtra(
							"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
					int trackTypesArrayResId = intent.getIntExtra(
							"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
					String filename = intent
							.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME");
					// A null filename passes this test, so with SAVE_AFTER_EXPANDING true,
					// savePlaylist then reports ERROR_SAVING.
					boolean save = !"".equals(filename)
							&& intent.getBooleanExtra(
									"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
									false);
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,
								sourcePlaylist.id);
					} else if (sourcePlaylist != null) {
						Resources res = getResources();
						if (res != null) {
							// The new playlist keeps the source id and name; the four resource
							// arrays supply its tracks.
							playlistExpander = new Playlist.PlaylistBuilder(
									sourcePlaylist.id,
									sourcePlaylist.name);
							if (playlistExpander != null) {
								String[] files = res
										.getStringArray(fileArrayResId);
								String[] titles = res
										.getStringArray(titlesArrayResId);
								String[] descriptions = res
										.getStringArray(descriptionsArrayResId);
								String[] trackTypes = res
										.getStringArray(trackTypesArrayResId);
								/*
								 * Carry over the metadata of the original
								 * playlist.
								 */
								playlistExpander.title = sourcePlaylist.title;
								playlistExpander.description = sourcePlaylist.description;
								playlistExpander.author = sourcePlaylist.author;
								playlistExpander.category = sourcePlaylist.category;
								playlist = playlistExpander.addTracks(files, titles,
										descriptions, trackTypes).build();
							} /*
							 * else: no playlist builder (shouldn't happen)
							 */
						} /* else: no resources (shouldn't happen) */
					}
					// Checked after build, because a CANCEL can mark the builder cancelled while
					// tracks are being added.
					if ((playlistExpander != null) && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, previousPlaylistId);
					} else {
						if (playlist != null) {
							// If save is requested, savePlaylist then moves the status on from
							// EXPANDED to SAVING and then SAVED or ERROR_SAVING.
							setStatus(PlaylistStatus.EXPANDED);
							if (playlist != null) {
								Intent completedIntent = new Intent();
								completedIntent
										.setAction("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
								completedIntent
										.addCategory(Intent.CATEGORY_DEFAULT);
								currentPlaylist = playlist;
								completedIntent.putExtra(
										"com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID",
										playlist.id);
								sendBroadcast(completedIntent);
							}
							if (save) {
								savePlaylist(playlist, filename);
							}
						} else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, previousPlaylistId);
						}
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.action.SAVE".equals(action)) {
				// savePlaylist sets SAVING again after its own checks, or ERROR_SAVING if
				// currentPlaylist is null or the filename is missing or empty.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
						intent.getStringExtra("com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME"));
			} else if ("com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.action.CANCEL".equals(action)) {
				/*
				 * Cancellation is handled in onStartCommand.
				 */
			}
		}
	}

	/**
	 * Runs on the main thread as soon as the intent arrives, so a CANCEL takes effect while the
	 * worker is still busy with an earlier request.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if ((intent != null)
				&& "com.valneren.audiobible.holybible.hyby.Audio219973.PlaylistManager.action.CANCEL"
						.equals(intent.getAction())) {
			cancelled = true;
			if (playlistLoader != null) {
				playlistLoader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			} /* else: playlistLoader is not defined-- very early cancel */
			if (playlistExpander != null) {
				playlistExpander.cancel();
			} /* else: playlistExpander is not defined-- very early cancel */
			stopSelf();
		}
		// The CANCEL intent is still queued through super; onHandleIntent then ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
