package com.valneren.audiobible.holybible.hyby;

import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Load, save, or expand a playlist in the background as a service.
 * <p>
 * To use, start the service with load, expand, save, or cancel intents.
 */
public class Audio221677_PlaylistManager extends IntentService {
	/**
	 * Name of the shared preferences used by this class, also the prefix of
	 * its actions and broadcasts.
	 */
	private static final String PREF_PACKAGE = "com.valneren.audiobible.holybible.hyby.Audio221677.PlaylistManager";
	/** Pref key holding the status of the manager. */
	private static final String PREF_PACKAGE_STATUS = "STATUS";
	/** Prefix of the intent extras. */
	private static final String EXTRA_PACKAGE = "com.valneren.audiobible.holybible.hyby.PlaylistManager";

	/** Action identifier for the load intent. */
	public static final String ACTION_LOAD = PREF_PACKAGE + ".action." + "LOAD";
	/** Action identifier for the expand intent. */
	public static final String ACTION_EXPAND = PREF_PACKAGE + ".action."
			+ "EXPAND";
	/** Action identifier for the save intent. */
	public static final String ACTION_SAVE = PREF_PACKAGE + ".action." + "SAVE";
	/**
	 * Cancel is acted on in onStartCommand on the main thread, so it can reach work already
	 * running on the worker thread.
	 */
	public static final String ACTION_CANCEL = PREF_PACKAGE + ".action."
			+ "CANCEL";

	/** Intent extra to specify the name of the playlist file to load or save. */
	public static final String EXTRA_FILENAME = EXTRA_PACKAGE + "." + "extra."
			+ "FILENAME";

	/**
	 * Carried by expand and error broadcasts to name the playlist they concern.
	 */
	public static final String EXTRA_PLAYLIST_ID = EXTRA_PACKAGE + "."
			+ "extra." + "PLAYLIST_ID";

	/**
	 * A long; the load defaults to one day when this is absent, and a value of zero or less turns
	 * off the staleness check.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PACKAGE + "."
			+ "extra." + "MAX_AGE_MILLISECS";

	/** Intent extra to specify the status of the service. */
	public static final String EXTRA_STATUS = EXTRA_PACKAGE + "." + "extra."
			+ "STATUS";

	/**
	 * These four ids name string array resources. Expanding reads all four, and an id of 0 has no
	 * array behind it, so each must be supplied.
	 */
	public static final String EXTRA_FILES_RES_ID = EXTRA_PACKAGE + "."
			+ "extra." + "FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = EXTRA_PACKAGE + "."
			+ "extra." + "TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PACKAGE + "."
			+ "extra." + "DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PACKAGE + "."
			+ "extra." + "TRACK_TYPES_RES_ID";
	/**
	 * Intent extra to specify that the playlist should be saved after
	 * expanding.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PACKAGE + "."
			+ "extra." + "SAVE_AFTER_EXPANDING";

	/** Broadcast intent to report playlist load success. */
	public static final String BROADCAST_PLAYLIST_LOADED = PREF_PACKAGE + "."
			+ "broadcast." + "PLAYLIST_LOADED";
	/** Broadcast intent to report playlist load failure. */
	public static final String BROADCAST_PLAYLIST_NOT_LOADED = PREF_PACKAGE
			+ "." + "broadcast." + "PLAYLIST_NOT_LOADED";
	/** Broadcast intent to report playlist expand success. */
	public static final String BROADCAST_PLAYLIST_EXPANDED = PREF_PACKAGE + "."
			+ "broadcast." + "PLAYLIST_EXPANDED";

	/** Broadcast intent to report playlist save success. */
	public static final String BROADCAST_PLAYLIST_SAVED = PREF_PACKAGE + "."
			+ "broadcast." + "PLAYLIST_SAVED";

	/**
	 * Carries the status at the time of failure, plus the file name or playlist id when known.
	 */
	public static final String BROADCAST_ERROR = PREF_PACKAGE + "."
			+ "broadcast." + "ERROR";

	/**
	 * Static so every instance of the service and callers outside it share one playlist. Only
	 * successful loads and expands replace it.
	 */
	private static Playlist currentPlaylist = null;

	/**
	 * Set on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Both are replaced per request and read from other threads by cancel and onDestroy.
	 */
	private volatile Playlist.PlaylistFile loader;
	private volatile Playlist.PlaylistBuilder expander;

	/**
	 * Mirrors the value last written to prefs by setStatus; broadcastError reports it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audio221677_PlaylistManager() {
		// The name is given to the worker thread that runs onHandleIntent.
		super("Audio221677_PlaylistManager");
	}

	/**
	 * Get the currently loaded playlist object, if any.
	 * 
	 * @return playlist, if a valid one is loaded
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Is the manager currently expanding the playlist?
	 */
	static boolean isExpanding(ContextWrapper context) {
		boolean result = false;

		// Read from prefs rather than the instance field, so this works from any context while the
		// service runs elsewhere.
		PlaylistStatus status = readStatus(context);
		if (status == PlaylistStatus.EXPANDING)
			result = true;

		return (result);
	}

	/**
	 * Is the manager currently loading a playlist, or expanding one?
	 */
	static boolean isLoading(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING))
			result = true;

		return (result);
	}

	/**
	 * Is the manager currently saving a playlist, or expanding one?
	 */
	static boolean isSaving(ContextWrapper context) {
		boolean result = false;

		PlaylistStatus status = readStatus(context);
		if ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING))
			result = true;

		return (result);
	}

	/**
	 * Load a playlist from a file
	 * 
	 * @param fileName
	 *            file to load
	 * @param maxAgeMillisecs
	 *            files older than this are treated as stale, if positive
	 * @return playlist object if successful
	 */
	private Playlist loadPlaylist(String fileName, long maxAgeMillisecs) {
		Playlist playlist = null;

		loader = new Playlist.PlaylistFile();
		if (loader != null) {
			try {
				// The age is measured from before the file is read. For example, with the one-day
				// default of 86400000 ms, a file changed 90000000 ms ago is STALE. A modification
				// time later than now gives a negative age, which is also STALE.
				long now = System.currentTimeMillis();

				loader.load(this, fileName);

				// A stale, missing or failed load leaves playlist null. The caller then sends
				// NOT_LOADED with this status as the reason.
				if (!loader.isCancelled() && !loader.hasFailed()) {
					long age = now - loader.timestamp;
					if ((maxAgeMillisecs > 0)
							&& ((age < 0) || (age > maxAgeMillisecs)))
						setStatus(PlaylistStatus.STALE);
					else {
						playlist = loader.toPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (!loader.isCancelled())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} catch (FileNotFoundException fnfe) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException ioe) {
				ioe.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}

		return (playlist);
	}

	/**
	 * Returns UNKNOWN when nothing has been stored yet. A stored value must be a PlaylistStatus
	 * name for valueOf to accept it.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;

		SharedPreferences prefs = context.getSharedPreferences(PREF_PACKAGE,
				MODE_PRIVATE);
		if ((prefs != null) && prefs.contains(PREF_PACKAGE_STATUS))
			status = PlaylistStatus.valueOf(prefs.getString(PREF_PACKAGE_STATUS,
					PlaylistStatus.UNKNOWN.name()));

		return (status);
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * Save a playlist to a file
	 * 
	 * @param playlist
	 *            playlist to save
	 * @param fileName
	 *            filename to save to
	 */
	private void savePlaylist(Playlist playlist, String fileName) {
		// A null playlist, or a null or empty file name, goes straight to ERROR_SAVING and an
		// error broadcast.
		if ((playlist != null) && (fileName != null) && !"".equals(fileName)) {
			setStatus(PlaylistStatus.SAVING);

			loader = new Playlist.PlaylistFile(playlist);
			if (loader == null)
				return;

			try {
				loader.save(this, fileName);
				setStatus(PlaylistStatus.SAVED);

				// broadcast that the playlist was successfully saved
				Intent broadcast = new Intent();
				broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_FILENAME, fileName);
				sendBroadcast(broadcast);

				// Returning here skips the error status and broadcast below.
				return;
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}

	/**
	 * Record the status of the playlist manager in saved prefs, where other
	 * contexts can read it.
	 * 
	 * @param status
	 *            new status
	 */
	private void setStatus(PlaylistStatus status) {
		// Set before the prefs write so broadcastError on this thread reports the same status.
		this.status = status;

		SharedPreferences prefs = getSharedPreferences(PREF_PACKAGE,
				MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PACKAGE_STATUS, status.name());
				// commit writes synchronously, so other contexts calling readStatus see the new
				// value as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String fileName, String playlistId) {
		Intent broadcast = new Intent();

		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);

		broadcast.putExtra(EXTRA_STATUS, status.name());
		if (fileName != null)
			broadcast.putExtra(EXTRA_FILENAME, fileName);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PLAYLIST_ID, playlistId);

		sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	public void onDestroy() {
		// A save in progress is left to finish; only loads are marked cancelled.
		if ((status != PlaylistStatus.SAVING) && (loader != null)
				&& (loader.isPending() || loader.isRunning()))
			loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

		if ((expander != null)
				&& (expander.isRunning() || expander.isPending()))
			expander.cancel();

		super.onDestroy();
	}

	/**
	 * Handles load, expand, and save requests on the worker thread.
	 * 
	 * @param intent
	 *            The Intent to be handled
	 */
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				// Set before the file name is checked, so isLoading is true for the whole request.
				setStatus(PlaylistStatus.LOADING);

				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				long maxAgeMillisecs = intent.getLongExtra(
						EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				if ((fileName == null) || "".equals(fileName)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(fileName, null);
				} else {
					Playlist playlist = loadPlaylist(fileName, maxAgeMillisecs);

					// if no one has cancelled the loader or expander, then we
					// can send out notifications. otherwise, set the status
					boolean broadcastLoaded = !cancelled
							&& ((loader == null) || !loader.isCancelled())
							&& ((expander == null) || !expander.isCancelled());
					if (broadcastLoaded) {
						if (playlist != null) {
							// assign the new playlist to the static current
							// object, and broadcast the news that we've loaded a
							// new one.
							if (playlist != null) {
								// broadcast that the playlist loaded
								Intent broadcast = new Intent();
								broadcast
										.setAction(BROADCAST_PLAYLIST_LOADED);
								broadcast.addCategory(Intent.CATEGORY_DEFAULT);
								// The current playlist is replaced before sending, so receivers
								// calling getCurrentPlaylist get the new one.
								setCurrentPlaylist(playlist);
								broadcast.putExtra(EXTRA_FILENAME, fileName);
								sendBroadcast(broadcast);
							}
						} else {
							// broadcast that we failed to load
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// STALE, NOT_FOUND or ERROR_LOADING tells receivers why nothing was
							// loaded.
							broadcast.putExtra(EXTRA_STATUS, status.name());
							broadcast.putExtra(EXTRA_FILENAME, fileName);
							sendBroadcast(broadcast);
						}
					} else {
						// Even a load that succeeded is discarded once any cancel has been seen.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(fileName, null);
					}
				}
			} else if (ACTION_EXPAND.equals(action)) {
				// EXPANDING makes both isLoading and isSaving report true.
				setStatus(PlaylistStatus.EXPANDING);

				Playlist playlist = null;
				Playlist current = Audio221677_PlaylistManager.getCurrentPlaylist();
				if (current != null) {
					String playlistId = current.id;

					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(
							EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(
							EXTRA_TRACK_TYPES_RES_ID, 0);
					String fileName = intent
							.getStringExtra(EXTRA_FILENAME);
					// A null file name still passes the empty-string test here. savePlaylist then
					// rejects it with ERROR_SAVING.
					boolean save = !"".equals(fileName)
							&& intent.getBooleanExtra(
									EXTRA_SAVE_AFTER_EXPANDING,
									false);

					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, current.id);
					} else if (current != null) {
						Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistBuilder(
									current.id, current.name);
							if (expander != null) {
								String[] files = resources
										.getStringArray(filesResId);
								String[] titles = resources
										.getStringArray(titlesResId);
								String[] descriptions = resources
										.getStringArray(descriptionsResId);
								String[] trackTypes = resources
										.getStringArray(trackTypesResId);

								expander.description = current.description;
								expander.title = current.title;
								expander.author = current.author;
								expander.category = current.category;

								playlist = expander.addTracks(files, titles,
										descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation is checked first, so a playlist built after a cancel is not
					// published.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						if (playlist != null) {
							// broadcast that the playlist expanded
							Intent broadcast = new Intent();
							broadcast
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, as with
							// loading.
							setCurrentPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,
									playlist.id);
							sendBroadcast(broadcast);
						}

						// The save runs after the EXPANDED broadcast, so the status moves on from
						// EXPANDED to SAVING.
						if (save)
							savePlaylist(playlist, fileName);
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// Without a loaded playlist there is nothing to expand, so the error carries
					// no id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				// Saves whatever playlist is current, whichever request produced it.
				setStatus(PlaylistStatus.SAVING);

				Playlist current = Audio221677_PlaylistManager.getCurrentPlaylist();
				String fileName = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(current, fileName);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancel requests are handled in onStartCommand()
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// handle cancel requests here; all other actions are handled by
		// onHandleIntent()
		if ((intent != null)
				&& (ACTION_CANCEL.equals(intent.getAction()))) {
			// Setting this flag stops a later load from broadcasting success, even if the loader
			// finished first.
			cancelled = true;

			if (loader != null)
				loader.state = Playlist.PlaylistFile.LoaderState.CANCELLED;

			if (expander != null)
				expander.cancel();

			// onDestroy then cancels whatever loader or expander is still active.
			stopSelf();
		}

		// The cancel intent is still passed on and queued; onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
}
