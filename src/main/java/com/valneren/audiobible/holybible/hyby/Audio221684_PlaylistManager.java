/*
 * Runs playlist load, expand and save requests on its worker thread, one intent at a time, and
 * reports each outcome with a broadcast. A successful load or expansion replaces the static
 * currentPlaylist, which receivers then read through getCurrentPlaylist. Expanding and saving work
 * on that same shared playlist, so expansion fails unless a load has succeeded first. Every step
 * records a PlaylistStatus both in the status field and in shared preferences, so other components
 * can query progress through readStatus without a service instance. Cancel requests are acted on
 * in onStartCommand; they flag the running loader or builder, and onHandleIntent checks those
 * flags once the work returns.
 */
package com.valneren.audiobible.holybible.hyby;

import android.app.AlarmManager;
import android.app.IntentService;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio221684_PlaylistManager extends IntentService {
	// === Constants ===
	public static final String ACTION_LOAD = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.action.LOAD";
	public static final String ACTION_SAVE = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.action.SAVE";

	public static final String ACTION_EXPAND = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.action.EXPAND";

	public static final String ACTION_CANCEL = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.action.CANCEL";

	public static final String BROADCAST_PLAYLIST_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_LOADED";

	public static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";

	public static final String BROADCAST_PLAYLIST_EXPANDED = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_EXPANDED";

	public static final String BROADCAST_PLAYLIST_SAVED = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.PLAYLIST_SAVED";

	public static final String BROADCAST_ERROR = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager.broadcast.ERROR";

	public static final String EXTRA_FILENAME = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILENAME";
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.MAX_AGE_MILLISECS";
	public static final String EXTRA_PLAYLIST_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.PLAYLIST_ID";
	public static final String EXTRA_STATUS = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.STATUS";

	/**
	 * Ids of the string arrays read during expansion; an absent extra defaults to 0.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.FILES_RES_ID";
	public static final String EXTRA_TITLES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TITLES_RES_ID";
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.TRACK_TYPES_RES_ID";

	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.valneren.audiobible.holybible.hyby.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	/**
	 * Preference file and key that hold the name of the last status set, shared with readStatus.
	 */
	public static final String APP_PREFERENCEFILE_NAME = "com.valneren.audiobible.holybible.hyby.Audio221684.PlaylistManager";

	public static final String APP_PREFERENCE_STATUS = "STATUS";

	// === Variables ===
	private static Playlist currentPlaylist;

	/**
	 * Last status passed to setStatus; it is sent as EXTRA_STATUS in error and not-loaded
	 * broadcasts, so it must be set before those are sent.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	/**
	 * Set to true by a cancel request in onStartCommand, which runs on a different thread from
	 * onHandleIntent, hence volatile.
	 */
	private volatile boolean cancelled;

	/**
	 * Loader or saver of the current operation; onStartCommand and onDestroy mark it cancelled
	 * from outside the worker thread.
	 */
	private volatile Playlist.PlaylistFile playlistFile;

	/**
	 * Builder used by the most recent expansion; it stays in this field after that expansion ends
	 * and is cancelled from outside the worker thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;

	// === Overriden Methods ===

	public Audio221684_PlaylistManager() {
		// Name given to the worker thread.
		super("Audio221684_PlaylistManager");
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// A null intent is ignored.
		if (intent != null) {
			final String action = intent.getAction();

			if (ACTION_LOAD.equals(action)) {
				{

					// LOADING is stored first so isLoadingOrExpanding reports it for the whole
					// load.
					setStatus(PlaylistStatus.LOADING);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// Defaults to one day (86,400,000 ms); a value of 0 or less turns off the age
					// check in loadPlaylist.
					long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
							AlarmManager.INTERVAL_DAY);
					// A null or empty filename ends the load with ERROR_LOADING; the error
					// broadcast then carries no filename when it was null.
					if (filename == null || "".equals(filename)) {
						setStatus(PlaylistStatus.ERROR_LOADING);
						broadcastError(filename, null);
					}
					else {
						Playlist playlist = loadPlaylist(filename, maxAgeMillis);

						// Cancellation is checked after loadPlaylist returns because a cancel can
						// arrive mid-load, and it wins over a loaded playlist, which is then
						// dropped and currentPlaylist is left unchanged.
						if (cancelled || playlistFile != null &&
								(playlistFile.isCancelled())
								|| playlistExpander != null &&
								playlistExpander.isCancelled()) {
							// Loading cancelled
							setStatus(PlaylistStatus.CANCELLED_LOADING);
							broadcastError(filename, null);
						}
						else if (playlist != null) {
							// Playlist loaded
							if (playlist != null) {
								Intent loadedIntent = new Intent();
								loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Only the filename travels in the broadcast; receivers read the
								// playlist itself from the static field.
								currentPlaylist = playlist;
								loadedIntent.putExtra(EXTRA_FILENAME, filename);
								sendBroadcast(loadedIntent);
							}
						}
						else {
							// Playlist could not be loaded
							Intent notLoadedIntent = new Intent();
							// The status sent tells receivers why the load failed, for example
							// STALE, NOT_FOUND or ERROR_LOADING as set in loadPlaylist.
							notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
							sendBroadcast(notLoadedIntent);
						}
					}
				}
			}
			else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);

				Playlist newPlaylist = null;
				// This local shadows the static field for the rest of this branch.
				Playlist currentPlaylist = Audio221684_PlaylistManager.getCurrentPlaylist();
				String playlistId = null;

				if (currentPlaylist != null) {
					playlistId = currentPlaylist.id;

					// Get the extras from the intent
					int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

					String filename = intent.getStringExtra(EXTRA_FILENAME);
					boolean saveAfterExpanding = false;
					// A null filename passes this test, but savePlaylist then rejects it and
					// broadcasts ERROR_SAVING.
					if (!"".equals(filename)) {
						saveAfterExpanding = intent.getBooleanExtra(
								EXTRA_SAVE_AFTER_EXPANDING, false);
					}

					// Check if cancelled
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, currentPlaylist.id);
					}
					else if (currentPlaylist != null) {
						// Expand the current playlist
						Resources resources = getResources();
						if (resources != null) {
							// Make the current playlist the base for the new playlist
							playlistExpander = new Playlist.PlaylistBuilder(currentPlaylist.id,
									currentPlaylist.title);
							if (playlistExpander != null) {

								String[] filesArray = resources.getStringArray(filesResId);
								String[] titlesArray = resources.getStringArray(titlesResId);
								String[] descriptionsArray =
										resources.getStringArray(descriptionsResId);
								String[] tracktypesArray = resources.getStringArray(trackTypesResId);

								playlistExpander.description = currentPlaylist.description;
								playlistExpander.author = currentPlaylist.author;
								playlistExpander.title = currentPlaylist.title;
								playlistExpander.category = currentPlaylist.category;
								newPlaylist = playlistExpander.addTracks(filesArray, titlesArray,
										descriptionsArray, tracktypesArray).build();
							}
						}
					}
					// A second check is needed because onStartCommand can call cancel() on this
					// builder while the tracks are being added.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						// Again check if cancelled
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else if (newPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						if (newPlaylist != null) {
							Intent expandedIntent = new Intent();
							expandedIntent
									.setAction(BROADCAST_PLAYLIST_EXPANDED);
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The current playlist is replaced before the broadcast, so receivers
							// that read it see the expanded version.
							Audio221684_PlaylistManager.setCurrentPlaylist(newPlaylist);
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID,
									newPlaylist.id);
							sendBroadcast(expandedIntent);
						}

						// Save expanded playlist
						if (saveAfterExpanding) {
							// The save runs after the EXPANDED broadcast, so receivers get a SAVED
							// or error broadcast afterwards and the status moves on to SAVING.
							savePlaylist(newPlaylist, filename);
						}
					}
					else {
						// Error expanding playlist
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				}
				else {
					// Error expanding playlist
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					// With no loaded playlist there is neither a filename nor an id to report.
					broadcastError(null, null);
				}
			}
			else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);

				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Saves whatever playlist is current; a null one ends in ERROR_SAVING.
				savePlaylist(Audio221684_PlaylistManager.getCurrentPlaylist(), filename);
			}
			else if (ACTION_CANCEL.equals(action)) {
				/* Handled in onStartCommand() */
			}
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// This runs on the main thread before the intent is queued, so a cancel reaches the loader
		// or builder while the worker is still busy. The intent is still passed to super, which is
		// why onHandleIntent has an empty branch for it.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (playlistFile != null) {
				playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
			}
			if (playlistExpander != null) {
				playlistExpander.cancel();
			}
			stopSelf();
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// A pending or running load is cancelled on destroy, but not while saving, so a save in
		// progress is not cut short.
		if (status != PlaylistStatus.SAVING && playlistFile != null &&
				(playlistFile.isPending() || playlistFile.isRunning())) {
			playlistFile.state = Playlist.PlaylistFile.LoaderState.CANCELLED;
		}
		if (playlistExpander != null &&
				(playlistExpander.isPending()
						|| playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}

	// === Non-Overriden Methods ===

	/**
	 * @return the currentPlaylist
	 */
	static Playlist getCurrentPlaylist() {
		// Static, so it is shared by every instance of this service and by code in this package.
		return Audio221684_PlaylistManager.currentPlaylist;
	}

	/**
	 * @param aCurrentPlaylist
	 *           the currentPlaylist to set
	 */
	static void setCurrentPlaylist(Playlist aCurrentPlaylist) {
		Audio221684_PlaylistManager.currentPlaylist = aCurrentPlaylist;
	}

	/**
	 * Loads the playlist from the given file unless it is older than maxAgeMillis.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		// Returns null when the load is cancelled, fails, is stale, or the file is missing; in
		// every case except cancellation, the reason is stored as the status.
		Playlist playlist = null;

		playlistFile = new Playlist.PlaylistFile();
		if (playlistFile == null) {
			return playlist;
		}

		try {
			// The time is taken before loading so that the time spent reading the file does not
			// count toward the file's age.
			long currentTimeMillis = System.currentTimeMillis();

			playlistFile.load(this, filename);
			if (playlistFile.isCancelled()
					|| playlistFile.hasFailed()) {
				// A cancelled load is reported by the caller; a failed load is stored here.
				if (playlistFile.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			else {
				// For example, with a max age of 86,400,000 ms and a file saved 90,000,000 ms ago,
				// the age exceeds the limit and the file is STALE. A negative age, meaning a
				// timestamp in the future, is also treated as stale.
				long ageMillis = currentTimeMillis - playlistFile.timestamp;
				if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
					setStatus(PlaylistStatus.STALE);
				}
				else {
					// Load the playlist
					playlist = playlistFile.toPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
				}
			}
		} catch (FileNotFoundException ex) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException ex) {
			// Any other I/O error is logged and reported as ERROR_LOADING.
			ex.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}

		return playlist;
	}

	/**
	 * Saves the playlist to the given file and broadcasts the result.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		// A null playlist or a null or empty filename skips the save and goes straight to the
		// ERROR_SAVING broadcast below.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);

			// Replacing the field lets onDestroy see the saver, which it then leaves alone because
			// the status is SAVING.
			playlistFile = new Playlist.PlaylistFile(playlist);
			if (playlistFile == null) {
				return;
			}

			try {
				playlistFile.save(this, filename);
				setStatus(PlaylistStatus.SAVED);

				Intent savedIntent = new Intent();
				savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra(EXTRA_FILENAME, filename);
				sendBroadcast(savedIntent);
				// Returning here skips the error tail, which is reached only after a rejected
				// argument or an IOException.
				return;
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Keeps the status in memory and stores it in the shared preferences.
	 */
	private void setStatus(PlaylistStatus aStatus) {
		status = aStatus;
		SharedPreferences appPrefs =
				getSharedPreferences(APP_PREFERENCEFILE_NAME, MODE_PRIVATE);
		if (appPrefs != null) {
			SharedPreferences.Editor prefsEditor = appPrefs.edit();
			if (prefsEditor != null) {
				prefsEditor.putString(APP_PREFERENCE_STATUS,
						aStatus.name());
				// commit() writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				prefsEditor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Carries the status most recently set, so callers set it before calling this method.
		errorIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		sendBroadcast(errorIntent);
	}

	/**
	 * Reads the stored preference, so the answer may come from an earlier run of the service.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = readStatus(contextWrapper);
		return localStatus == PlaylistStatus.LOADING
				|| localStatus == PlaylistStatus.EXPANDING;
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = readStatus(contextWrapper);
		return localStatus == PlaylistStatus.SAVING
				|| localStatus == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the last stored status from the shared preferences.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus localStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences appPrefs =
				contextWrapper.getSharedPreferences(APP_PREFERENCEFILE_NAME, MODE_PRIVATE);
		if (appPrefs != null
				&& appPrefs.contains(APP_PREFERENCE_STATUS)) {
			// The stored string is a name written by setStatus; valueOf throws for any string that
			// is not a PlaylistStatus name.
			localStatus = PlaylistStatus.valueOf(appPrefs.
					getString(APP_PREFERENCE_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return localStatus;
	}
}
